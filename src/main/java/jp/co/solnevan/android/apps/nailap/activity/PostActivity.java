/*
 * Lets the user tag and title a nail photo and post it, or change the tags and title of an already
 * posted nail passed in the "nail" extra. For a new post the cached "pre" image is decoded,
 * optionally framed, and uploaded at once under a per-session upload key. The tags go later in a
 * separate request carrying the same key, and the two server replies are matched up through the
 * uploadInProgress, uploadDone and tagsPending flags. Tag choices come from the master content
 * provider through managed single-choice dialogs. A reply carrying a post path leads to an
 * optional local save, Twitter and Facebook cross-posting and navigation to the user's page.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.Switch;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.social.ApiException;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookLink;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

import calvizo.core.net.InstallationId;

/**
 * Serves as the reply callback for the tag request sent by submitPost (deliverResult below) and as
 * the action bar listener whose post button also calls submitPost.
 */
public final class PostActivity extends BetterActivity implements
        HttpRequestTask.ResponseCallback<String>, ActionBar.OnActionButtonClickListener {
    
    /**
     * Zero-length typed array passed to toArray so the list of labels becomes a CharSequence[] of
     * the right size for the choice dialog.
     */
    private static final CharSequence[] EMPTY_ITEMS = new CharSequence[0];
    
    /**
     * Columns read by getThanksText; only the japanese or english column is actually read there.
     */
    private static final String[] PROJECTION = { "_id",
            "code", "type", "japanese",
            "english" };
    
    /**
     * Chooses the japanese or english master column in every lookup; kept in the saved state so a
     * recreated activity shows labels in the same language.
     */
    boolean isJapanese;
    
    /**
     * Shows the local preview bitmap for a new post, or the image URL of an existing nail.
     */
    WebImageView thumbnail;
    /**
     * Each tag view shows the chosen label as its text and holds the chosen master code as its
     * tag; a null or empty tag means nothing is chosen, and submitPost and deliverResult read only
     * the tags.
     */
    TextView countText, colorText, designText, areaText,
            seasonText, tasteText, partsText, operatorText, gelTypeText,
            situationText;
    /**
     * Title input; its length is shown by updateCounter and capped at 80 characters by
     * isTitleValid.
     */
    EditText messageEdit;
    private Button postButton;
    private ProgressDialog progressDialog;
    View background;
    private Nail nail;
    /**
     * extendedLayout is true when the master table has a situation row with code "1", which shows
     * the situation and gel type buttons; fromFrame marks that frameBitmap holds a framed copy;
     * submitting blocks a second tag request until deliverResult runs.
     */
    private boolean extendedLayout, fromFrame, submitting;
    /**
     * sourceBitmap is decoded from the cached "pre" file and frameBitmap is its 300x300 framed
     * version; both are recycled in onDestroy.
     */
    private Bitmap sourceBitmap, frameBitmap;
    
    private ActionBar actionBar;
    
    /**
     * Multipart field name under which submitPost sends the UTF-8 bytes of the title.
     */
    private final String titleKey = "title";
    
    /**
     * Frameless dialog used by showProgress when it has no message text, for example while an edit
     * is sent.
     */
    private Dialog loadingDialog;
    
    /**
     * Draft store for a new post: tag codes keyed by their master type and the title under
     * "title", written as the user edits and read back by restoreTemporaryTags.
     */
    private NamedPreferences photoStore;
    
    /**
     * Number of tag fields the layout offers, 5 or 7; getThanksText compares the count of fields
     * actually sent against it.
     */
    private int itemCount;
    
    // アップロード処理が進行中
    private boolean uploadInProgress;
    
    // アップロード処理が完了済み
    private boolean uploadDone;
    
    // タグ送信が完了して画像アップロードの完了待ち
    private boolean tagsPending;
    
    /**
     * Pause in milliseconds before each retry of the image upload.
     */
    private final int timeoutMs = 5000;
    
    /**
     * With the post-increment check in retryUpload this allows three retries, so at most four
     * upload attempts per key: counts 0, 1 and 2 retry, and 3 gives up.
     */
    private final int maxRetries = 3;
    
    /**
     * Reset to 0 only by initUploadKey.
     */
    private int retryCount;
    
    /**
     * Ties the image upload to the later tag request on the server; both requests send it as
     * "upload_key".
     */
    private String uploadKey;
    
    /**
     * Taken from the first "trend_contribute" master row; trendTagType is turned into the internal
     * type key ("01_color", "02_design", "03_taste") that updateTagView expects.
     */
    private String trendTitle, trendImageUrl, trendTagType, trendCode;
    /**
     * Mirrors the state of the trend switch.
     */
    public boolean trendChecked;
    
    /**
     * マスタデータを読み出して選択ダイアログを作成する．
     */
    private Dialog createChoiceDialog(int titleResId, final String type,
            final TextView target) {
        // Rows of the given master type come back in display_order, so the dialog lists them in
        // that order.
        Cursor cursor = getContentResolver().query(MasterTable.CONTENT_URI,
                new String[] { "code", "japanese",
                        "english" }, "type = ?",
                new String[] { type }, "display_order");
        final int count = cursor.getCount();
        final ArrayList<String> codes = new ArrayList<String>(count), labels = new ArrayList<String>(
                count);
        // Entry 0 is a "none" choice with a null code, so picking it clears the view's tag; entry
        // n+1 holds cursor row n.
        codes.add(null);
        labels.add(getString(R.string.none));
        try {
            final int codeId = cursor.getColumnIndex("code");
            final int labelId = isJapanese ? cursor
                    .getColumnIndex("japanese") : cursor
                    .getColumnIndex("english");
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(codeId));
                labels.add(cursor.getString(labelId));
            }
        } finally {
            cursor.close();
        }
        
        // The checked entry is found by the label the view currently shows; when nothing matches
        // indexOf gives -1 and no entry is checked. The activity caches managed dialogs, so this
        // query runs once per dialog id.
        return new AlertDialog.Builder(this).setTitle(titleResId)
                .setSingleChoiceItems(labels.toArray(EMPTY_ITEMS),
                        labels.indexOf(target.getText()),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String label = labels.get(which), code = codes
                                    .get(which);
                            target.setText(label);
                            target.setTag(code);
                            // Only a new post keeps the choice in the draft store; for an edit the
                            // view tag alone carries it until submitPost.
                            if (nail == null)
                                photoStore.putString2(type, code);
                            
                            dialog.dismiss();
                        }
                        }).create();
    }
    
    /**
     * Returns the progress message shown while tags are sent, picked by how many fields were
     * filled in. A count of at least itemCount takes the last "thanks" row, a smaller positive
     * count the first row, and 0 gives null. With 7 fields and 7 filled the last row is used; with
     * 3 filled the first row. A null result makes showProgress use the frameless dialog, and an
     * empty cursor also gives null.
     */
    private String getThanksText(int itemCount) {
        Cursor cursor = getContentResolver().query(MasterTable.CONTENT_URI,
                PROJECTION, "type = ?",
                new String[] { "thanks" }, "display_order");
        try {
            boolean move = false;
            // itemChecked can reach 9, because area and operator are counted too, so the
            // comparison uses >= and any count at or above the field total picks the last row.
            if (itemCount >= this.itemCount)
                move = cursor.moveToLast();
            else if (itemCount > 0)
                move = cursor.moveToFirst();
            return move ? cursor
                    .getString(cursor
                            .getColumnIndex(isJapanese ? "japanese"
                                    : "english")) : null;
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Returns the label of the first row matching both type and code, or the localized "none" text
     * when no row matches. onCreate compares the result with that text to tell a missing row from
     * a real label.
     */
    private String lookupName(String tagType, String tagCode) {
        Cursor cursor = getContentResolver().query(
                MasterTable.CONTENT_URI,
                new String[] { "japanese", "english" },
                "type = ? AND code = ?",
                new String[] { tagType, tagCode }, null);
        try {
            int dataIndex = isJapanese ? cursor
                    .getColumnIndex("japanese") : cursor
                    .getColumnIndex("english");
            if (cursor.moveToNext())
                return cursor.getString(dataIndex);
        } finally {
            cursor.close();
        }
        return getString(R.string.none);
    }
    
    /**
     * Applies a trend selection to one tag field: it sets the label and code, and swaps the button
     * background for the "select" variant. Passing unselected=false disables the button so the
     * trend value can't be changed while the switch is on; true re-enables it with the plain
     * background. Types with no branch here, such as area, operator or a null type, change
     * nothing.
     */
    private void updateTagView(final String type, final String label,
            final String code, boolean unselected) {
        int r2 = 0;
        LinearLayout layout = null;
        // タグ、画面で選択した項目名によって変更する
        if ("03_taste".equals(type)) {
            tasteText.setText(label);
            tasteText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_taste);
            // Taste sits at the bottom of the group in the compact layout but in the middle when
            // situation and gel type are shown, matching the background onCreate gives btn_taste.
            if (extendedLayout) {
                r2 = unselected ? R.drawable.roundrect_center_background
                        : R.drawable.roundrect_center_select_background;
            } else {
                r2 = unselected ? R.drawable.roundrect_bottom_background
                        : R.drawable.roundrect_bottom_select_background;
            }
        } else if ("01_color".equals(type)) {
            colorText.setText(label);
            colorText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_color);
            r2 = unselected ? R.drawable.roundrect_top_background
                    : R.drawable.roundrect_top_select_background;
            
        } else if ("02_design".equals(type)) {
            designText.setText(label);
            designText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_design);
            r2 = unselected ? R.drawable.roundrect_center_background
                    : R.drawable.roundrect_center_select_background;
            
        } else if ("situation".equals(type)) {
            situationText.setText(label);
            situationText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_situation);
            r2 = unselected ? R.drawable.roundrect_center_background
                    : R.drawable.roundrect_center_select_background;
            
        } else if ("gel_type".equals(type)) {
            gelTypeText.setText(label);
            gelTypeText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_geltype);
            r2 = unselected ? R.drawable.roundrect_bottom_background
                    : R.drawable.roundrect_bottom_select_background;
        } else if ("season".equals(type)) {
            seasonText.setText(label);
            seasonText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_season);
            r2 = unselected ? R.drawable.roundrect_top_background
                    : R.drawable.roundrect_top_select_background;
        } else if ("parts".equals(type)) {
            partsText.setText(label);
            partsText.setTag(code);
            layout = (LinearLayout) findViewById(R.id.btn_parts);
            r2 = unselected ? R.drawable.roundrect_bottom_background
                    : R.drawable.roundrect_bottom_select_background;
        }
        
        if (layout != null) {
            layout.setEnabled(unselected);
            if (r2 != 0) {
                layout.setBackgroundResource(r2);
            }
        }
    }
    
    /**
     * Turns each line break into one space. "\r\n" is listed first so a Windows break becomes one
     * space rather than two: "a\r\nb" gives "a b".
     */
    private static String flattenNewlines(String text) {
        return text.replaceAll("\r\n|\r|\n", " ");
    }
    
    /**
     * Fallback label lookup that matches on the tag_type column instead of type. It first maps the
     * internal keys to their tag_type names, the reverse of the mapping in showTrendCard. Other
     * types pass through unchanged, and when no row matches it returns the "none" text.
     */
    private String lookupTagName(String type, String code) {
        if ("01_color".equals(type))
            type = "color";
        else if ("02_design".equals(type))
            type = "design";
        else if ("03_taste".equals(type))
            type = "category";
        
        Cursor cursor = getContentResolver().query(
                MasterTable.CONTENT_URI,
                new String[] { "japanese", "english" },
                "tag_type = ? AND code = ?",
                new String[] { type, code }, null);
        try {
            int dataIndex = isJapanese ? cursor
                    .getColumnIndex("japanese") : cursor
                    .getColumnIndex("english");
            if (cursor.moveToNext())
                return cursor.getString(dataIndex);
        } finally {
            cursor.close();
        }
        return getString(R.string.none);
    }
    
    /**
     * Builds frameBitmap by drawing the source scaled into 300x300 and then drawing the frame
     * resource stretched over the same area. The frame is decoded in two passes: first only its
     * bounds, then its pixels with a sample size.
     */
    private void drawFrameOverlay(int drawableId) {
        // テクスチャを貼るための Paint インスタンスを生成
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        // 描画先 Bitmap を作成
        frameBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        
        // Canvas インスタンスを 生成
        // 引数には描画先 Bitmap を渡す
        Canvas canvas = new Canvas(frameBitmap);
        
        // canvas にテクスチャを貼る
        canvas.drawBitmap(
                sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap
                        .getHeight()),
                new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
                paint
                );
        
        int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableId, options);
        // The sample size is the integer width ratio, lowered to the height ratio when that is
        // smaller. A 450x300 frame over a 100x100 source gives 450/100=4 and 300/100=3, so
        // inSampleSize is 3. When only the height exceeds, scale starts at 0 and stays 0, and the
        // frame is decoded at full size.
        if (options.outWidth > w || options.outHeight > h) {
            int scale = 0;
            if (options.outWidth > w) {
                scale = options.outWidth / w;
            }
            if (options.outHeight > h) {
                int scaley = options.outHeight / h;
                if (scale > scaley) {
                    scale = scaley;
                }
            }
            if (scale != 0) {
                options.inDither = true;
                options.inSampleSize = scale;
            }
        }
        options.inJustDecodeBounds = false;
        Bitmap overlay = BitmapFactory.decodeResource(getResources(),
                drawableId, options);
        // フレーム画像を上に重ねる
        canvas.drawBitmap(
                overlay,
                new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
                paint
                );
        // The overlay is needed only to draw into frameBitmap, so its memory is released right
        // away.
        overlay.recycle();
    }
    
    /**
     * A non-null message uses a ProgressDialog and null uses the custom layout dialog. Each dialog
     * is built only while its field is null and then reused, so the message is fixed when the
     * dialog is first made; dismissProgress nulls the fields so the next call builds one with the
     * new text. Locks on the activity, as dismissProgress does.
     */
    private void showProgress(CharSequence message) {
        synchronized (this) {
            if (message != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(message.toString());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    
                }
                progressDialog.show();
            } else {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(this,
                            R.style.Theme_CustomProgressDialog);
                    loadingDialog.setContentView(R.layout.custom_progress);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    
                }
                loadingDialog.show();
            }
        }
    }
    
    private boolean isTitleValid(String message) {
        // An empty title is allowed. An 81-character title shows dialog 8 and returns false, the
        // same 80 limit updateCounter shows.
        if (!TextUtils.isEmpty(message) && message.length() > 80) {
            showDialog(8);
            return false;
        }
        return true;
    }
    
    /**
     * Runs after the server returns a post path: it optionally saves the shown image, cross-posts,
     * then clears the draft file and opens "mypage". The image is saved only when the preference
     * is on and external storage is mounted; the framed version is chosen when there is one, and
     * save errors are ignored. Network posting happens off the UI thread, and navigation waits in
     * onPostExecute until posting is over.
     */
    private void shareAndFinish(final String path) {
        final AppPreferences prefs = new AppPreferences(
                getApplicationContext());
        if (prefs.isNailPhotoSave()) {
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                
                try {
                    new com.sybevia.android.media.ImageSaver(this).setFormat(Bitmap.CompressFormat.JPEG)
                            .save(fromFrame ? frameBitmap : sourceBitmap);
                } catch (IOException e) {
                    // 保存失敗
                }
            }
        }
        
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                SocialConnections connections = SocialConnections
                        .getInstance(getApplicationContext());
                final String message = flattenNewlines(messageEdit.getText()
                        .toString()), urlString = "http://"
                        + ApiRequestFactory
                                .getServerHost(getApplicationContext())
                        + "/" + path;
                final String twitterName = prefs.getTwitterUserName(), facebookName = prefs
                        .getFacebookUserName();
                
                // Twitterへ投稿
                StringBuffer tmessage = new StringBuffer();
                // The same text (title or no-title message, the link and a hashtag) is used for
                // both Twitter and Facebook.
                if (TextUtils.isEmpty(message)) {
                    tmessage.append(getString(R.string.tweet_message_no_title));
                } else {
                    tmessage.append(getString(R.string.tweet_message, message));
                }
                tmessage.append(' ').append(urlString).append(' ')
                        .append("#nailap");
                
                // Twitter is posted to only when connected, a user name is stored and the user's
                // posting preference is on. The screen is tracked even when the status update
                // failed.
                if (connections.isTwitterConnected()
                        && !TextUtils.isEmpty(twitterName)
                        && prefs.isUserNailPost()) {
                    try {
                        connections.getTwitterApi().timelineOperations()
                                .updateStatus(tmessage.toString());
                    } catch (ApiException e) {
                        // 投稿に失敗しても処理を続ける
                    } catch (RestClientException e) {
                        // 投稿に失敗しても処理を続ける
                    } catch (NoSuchMethodError e) {
                        // 投稿に失敗しても処理を続ける
                    }
                    
                    // ANALYTICS TWEET
                    AnalyticsTracker tmpTracker = AnalyticsTracker
                            .getInstance(getApplicationContext());
                    tmpTracker.trackScreen("action_tweet_nail");
                }
                
                // FBへ投稿
                if (connections.isFacebookConnected()
                        && !TextUtils.isEmpty(facebookName)
                        && prefs.isUserNailPostFacebook()) {
                    try {
                        FacebookLink link = new FacebookLink(urlString, null,
                                "www.photoapp.example", facebookName
                                        + "'s nail photo on nailap");
                        Facebook facebook = (Facebook) connections
                                .getFacebookConnection().getApi();
                        facebook.feedOperations().postLink(
                                tmessage.toString(), link);
                    } catch (ApiException e) {
                        // 投稿に失敗しても処理を続ける
                    } catch (RestClientException e) {
                        // 投稿に失敗しても処理を続ける
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                // Nothing happens if the activity is already finishing, so the progress stays as
                // it is and no navigation occurs.
                if (!isFinishing()) {
                    File cacheImg = new File(getCacheDir(), "draft");
                    if (cacheImg.exists() && cacheImg.isFile()
                            && !cacheImg.isHidden()) {
                        cacheImg.delete();
                    }
                    
                    dismissProgress();
                    AppNavigator.getInstance(PostActivity.this).launchMain(
                            "mypage", "my", false);
                }
            }
        }.execute();
    }
    
    /**
     * Refills the tag views and the title from the draft store when the activity was opened with
     * the TEMPORARY extra. Missing or empty codes leave the view untouched. Labels are looked up
     * by type only. Setting the title fires the TextWatcher, which writes the same flattened text
     * back to the draft.
     */
    private void restoreTemporaryTags() {
        final String colorCode = photoStore.getString("01_color");
        if (!TextUtils.isEmpty(colorCode)) {
            colorText.setText(lookupName("01_color", colorCode));
            colorText.setTag(colorCode);
        }
        final String designCode = photoStore.getString("02_design");
        if (!TextUtils.isEmpty(designCode)) {
            designText.setText(lookupName("02_design", designCode));
            designText.setTag(designCode);
        }
        final String tasteCode = photoStore.getString("03_taste");
        if (!TextUtils.isEmpty(tasteCode)) {
            tasteText.setText(lookupName("03_taste", tasteCode));
            tasteText.setTag(tasteCode);
        }
        final String situationCode = photoStore.getString("situation");
        if (!TextUtils.isEmpty(situationCode)) {
            situationText.setText(lookupName("situation", situationCode));
            situationText.setTag(situationCode);
        }
        final String geltypeCode = photoStore.getString("gel_type");
        if (!TextUtils.isEmpty(geltypeCode)) {
            gelTypeText.setText(lookupName("gel_type", geltypeCode));
            gelTypeText.setTag(geltypeCode);
        }
        final String seasonCode = photoStore.getString("season");
        if (!TextUtils.isEmpty(seasonCode)) {
            seasonText.setText(lookupName("season", seasonCode));
            seasonText.setTag(seasonCode);
        }
        final String partsCode = photoStore.getString("parts");
        if (!TextUtils.isEmpty(partsCode)) {
            partsText.setText(lookupName("parts", partsCode));
            partsText.setTag(partsCode);
        }
        final String operatorCode = photoStore.getString("operator");
        if (!TextUtils.isEmpty(operatorCode)) {
            operatorText.setText(lookupName("operator", operatorCode));
            operatorText.setTag(operatorCode);
        }
        final String titleString = photoStore.getString("title");
        if (!TextUtils.isEmpty(titleString)) {
            messageEdit.setText(titleString);
        }
    }
    
    /**
     * Must run before uploadImage, since both the image and the tag request carry this key.
     * Installation id "abc" at 12,345,678 ms gives "abc_12345". It also clears the retry count and
     * all three upload flags.
     */
    private void initUploadKey() {
        uploadKey = InstallationId.getInstallationId(this) + "_"
                + String.valueOf(System.currentTimeMillis() / 1000);
        retryCount = 0;
        uploadInProgress = false;
        uploadDone = false;
        tagsPending = false;
    }
    
    /**
     * Sends the key and the cached "pre" file to "/nail/upload_nail". In the reply, "NG" or a
     * failed response leads to a retry unless tags are already waiting. "OK" marks the image done,
     * or ends the flow with dialog 9 if tags were waiting. Any other body is taken as the post
     * path and handed to shareAndFinish.
     */
    private void uploadImage() {
        uploadInProgress = true;
        final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add("upload_key", uploadKey);
        params.add("file", new FileSystemResource(new File(getCacheDir(), "pre")));
        
        new ApiRequestFactory(this).newPostRequest("/nail/upload_nail", params,
                String.class).setCallback(new HttpRequestTask.ResponseCallback<String>() {
            
            @Override
            public void deliverResult(ResponseEntity<String> response) {
                // Cleared on every reply and set again only by the branches that count the image
                // as stored.
                uploadDone = false;
                // Replies that arrive after the activity starts finishing are dropped and leave
                // the flags unchanged.
                if (!PostActivity.this.isFinishing()) {
                    if (response != null
                            && response.getStatusCode() == HttpStatus.OK
                            && response.getBody() != null) {
                        final String result = response.getBody();
                        
                        if (result.equals("NG")) {
                            // With the tags already answered there is no later reply to wait for,
                            // so a rejected image ends the flow with the error dialog instead of
                            // retrying.
                            if (tagsPending) {
                                showDialog(9);
                                dismissProgress();
                                uploadInProgress = false;
                            } else {
                                retryUpload();
                            }
                        } else if (result.equals("OK")) {
                            if (tagsPending) {
                                showDialog(9);
                                dismissProgress();
                                tagsPending = false;
                                uploadInProgress = false;
                            } else
                                uploadDone = true;
                            uploadInProgress = false;
                        } else {
                            uploadDone = true;
                            uploadInProgress = false;
                            shareAndFinish(result);
                        }
                    } else {
                        retryUpload();
                    }
                }
            }
        }).execute();
    }
    
    /**
     * Retries the image upload after timeoutMs on a background thread, restarting only if the
     * activity is not finishing. After the last retry it gives up: the in-progress flag is
     * cleared, and if tags were waiting the error dialog ends the flow. retryCount is not reset
     * here, so an upload that submitPost restarts after giving up gets no further retries.
     */
    private void retryUpload() {
        
        // retry
        if (retryCount++ < maxRetries) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SystemClock.sleep(timeoutMs);
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    if (!PostActivity.this.isFinishing()) {
                        uploadImage();
                    }
                }
            }.execute();
            
        } else {
            uploadInProgress = false;
            if (tagsPending) {
                showDialog(9);
                dismissProgress();
                tagsPending = false;
            }
        }
        
    }
    
    /**
     * Follows the app's Twitter account named in resources while a progress message is shown.
     * Follow failures are ignored, and the post is submitted afterwards either way. It is reached
     * from the "ok" button of dialog 10.
     */
    void followTwitterAccount() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final Twitter twitter = SocialConnections.getInstance(
                            getApplicationContext()).getTwitterApi();
                    final String name = getString(R.string.nailap_twitter_username);
                    twitter.friendOperations().follow(name);
                } catch (ApiException e) {
                    // フォローに失敗しても投稿を続ける
                } catch (RestClientException e) {
                    // フォローに失敗しても投稿を続ける
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                dismissProgress();
                submitPost();
            }
            
            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.login_follow));
            }
        }.execute();
    }
    
    /**
     * Shows "length/80" and turns red past the limit; 85 characters shows "85/80" in red.
     */
    void updateCounter(CharSequence s) {
        final int length = s.length();
        countText.setTextColor(length > 80 ? Color.RED : Color
                .parseColor("#4C566C"));
        countText.setText(String.valueOf(length) + "/"
                + String.valueOf(80));
    }
    
    @Override
    public void deliverResult(ResponseEntity<String> response) {
        // Cleared before anything else so the user can submit again after any reply, including
        // errors.
        submitting = false;
        
        if (!isFinishing()) {
            // A new post must combine this reply with the state of the image upload; an edit only
            // needs a successful response.
            if (nail == null) {
                if (response != null
                        && response.getStatusCode() == HttpStatus.OK
                        && response.getBody() != null) {
                    final String result = response.getBody();
                    if (result.equals("NG")) {
                        showDialog(9);
                        dismissProgress();
                    } else if (result.equals("OK")) {
                        if (uploadDone) {
                            showDialog(9);
                            dismissProgress();
                            uploadDone = false;
                        } else if (!uploadInProgress) {
                            // The image upload has already failed for good (retries spent), so
                            // no image reply will come to end the flow.
                            showDialog(9);
                            dismissProgress();
                        } else {
                            tagsPending = true;
                        }
                    } else {
                        // A body other than "OK" or "NG" is the post path. tagsPending is set so a
                        // later image reply doesn't start a second share.
                        tagsPending = true;
                        shareAndFinish(result);
                    }
                } else {
                    showDialog(9);
                    dismissProgress();
                }
            } else {
                if (response != null
                        && response.getStatusCode() == HttpStatus.OK
                        && response.getBody() != null) {
                    
                    // Copies the sent tag codes into the nail so the page opened next shows them;
                    // an empty tag is stored as "0", the same value submitPost sends for a cleared
                    // field.
                    final String colorTag = (String) colorText.getTag();
                    nail.color = TextUtils.isEmpty(colorTag) ? "0"
                            : colorTag;
                    final String designTag = (String) designText.getTag();
                    nail.design = TextUtils.isEmpty(designTag) ? "0"
                            : designTag;
                    final String tasteTag = (String) tasteText.getTag();
                    nail.category = TextUtils.isEmpty(tasteTag) ? "0"
                            : tasteTag;
                    final String situationTag = (String) situationText.getTag();
                    nail.situation = TextUtils.isEmpty(situationTag) ? "0"
                            : situationTag;
                    final String geltypeTag = (String) gelTypeText.getTag();
                    nail.gel_type = TextUtils.isEmpty(geltypeTag) ? "0"
                            : geltypeTag;
                    final String seasonTag = (String) seasonText.getTag();
                    nail.season = TextUtils.isEmpty(seasonTag) ? "0"
                            : seasonTag;
                    final String partsTag = (String) partsText.getTag();
                    nail.parts = TextUtils.isEmpty(partsTag) ? "0"
                            : partsTag;
                    final String operatorTag = (String) operatorText.getTag();
                    nail.operator = TextUtils.isEmpty(operatorTag) ? "0"
                            : operatorTag;
                    
                    dismissProgress();
                    AppNavigator.getInstance(PostActivity.this).openPage(
                            "mypage", "my", "update", nail);
                    
                } else {
                    showDialog(9);
                    dismissProgress();
                }
            }
            // ANALYTICS UPLOAD
            AnalyticsTracker tracker = AnalyticsTracker
                    .getInstance(getApplicationContext());
            tracker.trackEvent("Action", "Upload", "TagConditionView", 1);
        }
    }
    
    /**
     * Shows the trend card once, for the first "trend_contribute" row in display_order. The row's
     * tag_type is mapped to an internal key, where color, design and category become "01_color",
     * "02_design" and "03_taste" and other values stay as they are. The card is hidden when there
     * are no rows. Its switch starts unchecked and applies or clears the trend tag through
     * updateTagView; the switch does not write to the draft store.
     */
    public void showTrendCard() {
        LinearLayout trendLayout = (LinearLayout) findViewById(R.id.trend_layout);
        if (!trendLayout.isShown()) {
            Cursor cur = getContentResolver()
                    .query(MasterTable.CONTENT_URI, new String[] {
                            "_id", "code",
                            "tag_type", "japanese",
                            "english", "icon_ja",
                            "icon_en" },
                            "type = ?",
                            new String[] { "trend_contribute" },
                            "display_order");
            int count = 0;
            if (cur != null) {
                try {
                    count = cur.getCount();
                    int tagColumn = cur.getColumnIndex("tag_type");
                    int codeColumn = cur.getColumnIndex("code");
                    int labelId = 0;
                    int urlId = 0;
                    if (isJapanese) {
                        labelId = cur.getColumnIndex("japanese");
                        urlId = cur.getColumnIndex("icon_ja");
                    } else {
                        labelId = cur.getColumnIndex("english");
                        urlId = cur.getColumnIndex("icon_en");
                    }
                    
                    if (cur.moveToNext()) {
                        trendTitle = cur.getString(labelId);
                        trendImageUrl = cur.getString(urlId);
                        trendTagType = cur.getString(tagColumn);
                        if (trendTagType.equals("color")) {
                            trendTagType = "01_color";
                        } else if (trendTagType.equals("design")) {
                            trendTagType = "02_design";
                        } else if (trendTagType.equals("category")) {
                            trendTagType = "03_taste";
                        }
                        trendCode = cur.getString(codeColumn);
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
            if (count > 0) {
                trendLayout.setVisibility(View.VISIBLE);
                WebImageView tuzureImage = (WebImageView) trendLayout
                        .findViewById(R.id.trend_thumbnail);
                tuzureImage.setImageUrl(trendImageUrl);
                
                ((TextView) trendLayout.findViewById(R.id.trend_tag))
                        .setText(getString(R.string.trend_tag, trendTitle));
                ((TextView) trendLayout.findViewById(R.id.trend_title))
                        .setText(trendTitle);
                Switch trendSwitch = (Switch) trendLayout.findViewById(R.id.trend_switch);
                trendSwitch.setChecked(false);
                trendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        trendChecked = isChecked;
                        // Turning the switch on with a title and code fills that tag field and
                        // locks its button. Turning it off resets the field to "none" with a null
                        // code, and a null trendTagType makes that reset a no-op.
                        if (trendChecked && trendTagType != null) {
                            
                            if (!TextUtils.isEmpty(trendTitle)
                                    && !TextUtils.isEmpty(trendCode)) {
                                String tag = trendCode;
                                String name = trendTitle;
                                updateTagView(trendTagType, name, tag, false);
                            }
                            
                        } else {
                            updateTagView(trendTagType,
                                    getString(R.string.none), null, true);
                        }
                    }
                });
            } else {
                trendChecked = false;
                trendLayout.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Dismisses and forgets both dialogs so the next showProgress builds fresh ones. It does
     * nothing once the activity is finishing.
     */
    void dismissProgress() {
        if (!isFinishing()) {
            synchronized (this) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }
    }
    
    /**
     * Sends the title and tags. The steps only run when no tag request is in flight, the title is
     * valid and an account exists; without an account the login screen opens instead. For a new
     * post the request goes to "/nail/upload_tags" with the upload key and photo analytics; for an
     * edit it goes to "/nail/alteration" with the nail id. The reply comes back to deliverResult.
     */
    void submitPost() {
        if (!submitting) {
            if (isTitleValid(messageEdit.getText().toString())) {
                if (SocialConnections.getInstance(getApplicationContext())
                        .hasAccount()) {
                    submitting = true;
                    // Starts the image upload again when none is running and none has succeeded,
                    // for example after the retries have been spent.
                    if (nail == null && !uploadInProgress && !uploadDone)
                        uploadImage();
                    
                    final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
                    final String path;
                    if (nail == null) {
                        path = "/nail/upload_tags";
                        params.add("upload_key", uploadKey);
                        
                        // ANALYTICS PHOTO BRIGHTNESS
                        boolean bIsChanged = getIntent().getBooleanExtra(
                                "BRIGHTNESS", false);
                        AnalyticsTracker
                                .getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Brightness",
                                        "TagConditionView;"
                                                + (bIsChanged ? "ON" : "OFF"),
                                        1);
                        
                        // ANALYTICS PHOTO SATURATION
                        boolean sIsChanged = getIntent().getBooleanExtra(
                                "SATURATION", false);
                        AnalyticsTracker
                                .getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Saturation",
                                        "TagConditionView;"
                                                + (sIsChanged ? "ON" : "OFF"),
                                        1);
                        
                        // ANALYTICS FRAME
                        boolean fIsChanged = getIntent().getBooleanExtra(
                                "FRAME", false);
                        AnalyticsTracker
                                .getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Frame",
                                        "TagConditionView;"
                                                + (fIsChanged ? "ON" : "OFF"),
                                        1);
                        
                        // ANALYTICS FRAME NUMBER
                        int frameNumber = getIntent().getIntExtra(
                                "FRAMENUM", 0);
                        AnalyticsTracker
                                .getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "FrameNumber",
                                        "TagConditionView;" + frameNumber, 1);
                        
                        // The frame number is sent as two digits: 3 becomes "03" and 12 stays
                        // "12".
                        params.add("frame_id",
                                String.format("%02d", Integer.valueOf(frameNumber)));
                        params.add("image_size", String.valueOf(512));
                        
                    } else {
                        params.add("id", nail.id);
                        path = "/nail/alteration";
                    }
                    
                    String str = flattenNewlines(messageEdit.getText()
                            .toString());
                    if (!TextUtils.isEmpty(str)) {
                        try {
                            // The title goes as UTF-8 bytes after its line breaks are flattened;
                            // an empty title is not sent at all.
                            params.add(titleKey,
                                    str.getBytes("utf-8"));
                            
                            // ANALYTICS UPLOAD INPUT TITLE
                            AnalyticsTracker tracker = AnalyticsTracker
                                    .getInstance(getApplicationContext());
                            tracker.trackEvent("UploadInput", "Title",
                                    "TagConditionView;" + str, 1);
                            
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    }
                    
                    // Counts the fields sent. For a new post it picks the thanks text; an edit
                    // passes 0 to getThanksText.
                    int itemChecked = 0;
                    
                    final String colorTag = (String) colorText.getTag();
                    if (!TextUtils.isEmpty(colorTag)) {
                        params.add("color", colorTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Color",
                                        "TagConditionView;" + colorTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.color)) {
                        params.add("color", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Color",
                                        "TagConditionView;"
                                                + "0", 1);
                    }
                    
                    final String designTag = (String) designText.getTag();
                    if (!TextUtils.isEmpty(designTag)) {
                        params.add("design", designTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Design",
                                        "TagConditionView;" + designTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.design)) {
                        params.add("design", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Design",
                                        "TagConditionView;"
                                                + "0", 1);
                    }
                    
                    final String tasteTag = (String) tasteText.getTag();
                    if (!TextUtils.isEmpty(tasteTag)) {
                        params.add("category", tasteTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Taste",
                                        "TagConditionView;" + tasteTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.category)) {
                        params.add("category", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Taste",
                                        "TagConditionView;"
                                                + "0", 1);
                    }
                    
                    final String situationTag = (String) situationText
                            .getTag();
                    if (!TextUtils.isEmpty(situationTag)) {
                        params.add("situation", situationTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Situation",
                                        "TagConditionView;" + situationTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.situation)) {
                        params.add("situation", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Situation",
                                        "TagConditionView;"
                                                + "0", 1);
                    }
                    
                    final String geltypeTag = (String) gelTypeText.getTag();
                    if (!TextUtils.isEmpty(geltypeTag)) {
                        params.add("gel_type", geltypeTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Type",
                                        "TagConditionView;" + geltypeTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.gel_type)) {
                        params.add("gel_type", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Type",
                                        "TagConditionView;"
                                                + "0", 1);
                    }
                    
                    final String areaTag = (String) areaText.getTag();
                    if (!TextUtils.isEmpty(areaTag)) {
                        params.add("areacategory", areaTag);
                        itemChecked++;
                    }
                    
                    final String seasonTag = (String) seasonText.getTag();
                    if (!TextUtils.isEmpty(seasonTag)) {
                        params.add("season", seasonTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Season",
                                        "TagConditionView;" + seasonTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.season)) {
                        params.add("season", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Season",
                                        "TagConditionView;" + "0", 1);
                    }
                    
                    final String partsTag = (String) partsText.getTag();
                    if (!TextUtils.isEmpty(partsTag)) {
                        params.add("parts", partsTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Parts",
                                        "TagConditionView;" + partsTag, 1);
                    } else if (nail != null
                            && !TextUtils.isEmpty(nail.parts)) {
                        params.add("parts", "0");
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent(
                                        "UploadInput",
                                        "Parts",
                                        "TagConditionView;" + "0", 1);
                    }
                    
                    final String operatorTag = (String) operatorText.getTag();
                    if (!TextUtils.isEmpty(operatorTag)) {
                        params.add("operator", operatorTag);
                        itemChecked++;
                        AnalyticsTracker.getInstance(getApplicationContext())
                                .trackEvent("UploadInput", "Operator",
                                        "TagConditionView;" + operatorTag, 1);
                    }
                    
                    // Language and country of the device locale go only with new posts, each
                    // skipped when empty.
                    if (nail == null) {
                        final String language = Locale.getDefault().getLanguage();
                        if (!TextUtils.isEmpty(language))
                            params.add("language", language);
                        
                        final String locale = Locale.getDefault().getCountry();
                        if (!TextUtils.isEmpty(locale))
                            params.add("locale", locale);
                    }
                    
                    final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    // Edits always get the frameless loading dialog, because a count of 0 makes
                    // getThanksText return null.
                    showProgress(getThanksText(nail != null ? 0
                            : itemChecked));
                    // Cleared just before sending so only this request's reply can set it.
                    tagsPending = false;
                    
                    new ApiRequestFactory(this).newPostRequest(path, params,
                            String.class).setCallback(this).execute();
                    
                    // ANALYTICS UPLOAD
                    AnalyticsTracker tracker = AnalyticsTracker
                            .getInstance(getApplicationContext());
                    tracker.trackScreen("action_upload");
                    
                    // ANALYTICS UPLOAD
                    tracker.trackEvent("Action", "Upload", "TagConditionView",
                            1);
                    
                } else {
                    AppNavigator.getInstance(PostActivity.this).openLogin();
                }
            }
        }
    }
    
    @Override
    public void onActionButtonClick(View v) {
        final int id = v.getId();
        if (id == R.id.actionbar_back)
            finish();
        else if (v.equals(postButton))
            submitPost();
    }
    
    /**
     * For request code 100, once an account exists and the stored main account is "TW" with
     * Twitter connected, dialog 10 offers to follow and then submits. For "FB" with Facebook
     * connected, dialog 11 submits. The result code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                final AppPreferences prefs = new AppPreferences(
                        getApplicationContext());
                final String token = prefs.getMainAccount();
                if (SocialConnections
                        .getInstance(getApplicationContext()).hasAccount()
                        && !TextUtils.isEmpty(token)) {
                    if (SocialConnections
                            .getInstance(getApplicationContext())
                            .isTwitterConnected() && token.equals("TW")) {
                        // ANALYTICS LOGIN TWITTER
                        AnalyticsTracker tracker = AnalyticsTracker
                                .getInstance(PostActivity.this);
                        tracker.trackScreen("action_login");
                        
                        // ANALYTICS LOGIN EVENT TWITTER
                        tracker = AnalyticsTracker.getInstance(this);
                        tracker.trackEvent("Action", "LoginFinish",
                                "RegistViewController;twitter", 1);
                        
                        showDialog(10);
                    } else if (SocialConnections.getInstance(
                            getApplicationContext()).isFacebookConnected()
                            && token.equals("FB")) {
                        
                        // ANALYTICS LOGIN FACEBOOK
                        AnalyticsTracker tracker = AnalyticsTracker
                                .getInstance(PostActivity.this);
                        tracker.trackScreen("action_login");
                        
                        // ANALYTICS LOGIN EVENT FACEBOOK
                        tracker = AnalyticsTracker.getInstance(this);
                        tracker.trackEvent("Action", "LoginFinish",
                                "RegistViewController;facebook", 1);
                        
                        showDialog(11);
                    }
                }
                break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        photoStore = new NamedPreferences(this, "photodata");
        
        // A recreated activity keeps the language it chose first instead of asking the locale
        // again.
        if (savedInstanceState != null) {
            isJapanese = savedInstanceState.getBoolean("isJapanese");
        } else {
            isJapanese = LocaleUtil.isJapanese();
        }
        
        // A missing "nail" extra means a new post; every later branch on nail == null depends on
        // this.
        nail = getIntent().getParcelableExtra("nail");
        
        // 新規投稿
        if (nail == null) {
            // プレビュー用の画像を読み込む
            sourceBitmap = BitmapFactory.decodeFile(new File(getCacheDir(),
                    "pre").getAbsolutePath());
            
            // A new post can't go on without the preview image, so a failed decode stops creation
            // with an exception.
            if (sourceBitmap == null) {
                throw new IllegalStateException();
            }
            
            // A non-zero FRAME_RES_ID is the drawable of a frame to composite over the photo.
            final int frame = getIntent().getIntExtra("FRAME_RES_ID", 0);
            if (frame != 0) {
                fromFrame = true;
                drawFrameOverlay(frame);
                
                if (frameBitmap == null) {
                    throw new IllegalStateException();
                }
            }
        }
        
        // The upload starts before the layout is built, so the image transfers while the user
        // picks tags.
        initUploadKey();
        if (nail == null)
            uploadImage();
        
        setContentView(R.layout.activity_post);
        
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getTitle());
        final int actionButtonTitle = nail == null ? R.string.upload
                : R.string.update;
        postButton = actionBar.addTextButton(getString(actionButtonTitle));
        actionBar.setBackButtonEnabled(true);
        actionBar.setActionButtonListener(this);
        
        background = findViewById(R.id.background);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });
        
        thumbnail = (WebImageView) findViewById(android.R.id.icon);
        if (nail == null) {
            thumbnail.setImageBitmap(fromFrame ? frameBitmap : sourceBitmap);
        } else {
            thumbnail.setImageUrl(nail.img);
            
            findViewById(android.R.id.text1).setVisibility(View.INVISIBLE);
        }
        
        final String noneText = getString(R.string.none);
        
        // Probes for a situation row with code "1"; a real label means the master data supports
        // situation and gel type. Those two buttons are then shown and itemCount rises from 5 to
        // 7.
        extendedLayout = !noneText
                .equals(lookupName("situation", String.valueOf("1")));
        // 選択できるタグ項目の数
        itemCount = 5;
        if (extendedLayout)
            itemCount += 2;
        
        colorText = (TextView) findViewById(R.id.txt_color);
        // For an edit, each label is looked up by type first and by tag_type when that finds
        // nothing; the nail's code goes into the tag unchanged even when neither lookup matches.
        if (nail != null) {
            String label = lookupName("01_color", nail.color);
            if (noneText.equals(label))
                label = lookupTagName("01_color", nail.color);
            colorText.setText(label);
            colorText.setTag(nail.color);
        }
        
        designText = (TextView) findViewById(R.id.txt_design);
        if (nail != null) {
            String label = lookupName("02_design", nail.design);
            if (noneText.equals(label))
                label = lookupTagName("02_design", nail.design);
            designText.setText(label);
            designText.setTag(nail.design);
        }
        
        tasteText = (TextView) findViewById(R.id.txt_taste);
        if (extendedLayout) {
            findViewById(R.id.btn_taste).setBackgroundResource(
                    R.drawable.roundrect_center_background);
        }
        if (nail != null) {
            String label = lookupName("03_taste", nail.category);
            if (noneText.equals(label))
                label = lookupTagName("03_taste", nail.category);
            tasteText.setText(label);
            tasteText.setTag(nail.category);
        }
        
        situationText = (TextView) findViewById(R.id.txt_situation);
        if (extendedLayout) {
            findViewById(R.id.btn_situation).setVisibility(View.VISIBLE);
        }
        if (nail != null) {
            String label = lookupName("situation", nail.situation);
            if (noneText.equals(label))
                label = lookupTagName("situation", nail.situation);
            situationText.setText(label);
            situationText.setTag(nail.situation);
        }
        gelTypeText = (TextView) findViewById(R.id.txt_geltype);
        if (extendedLayout) {
            findViewById(R.id.btn_geltype).setVisibility(View.VISIBLE);
        }
        if (nail != null) {
            String label = lookupName("gel_type", nail.gel_type);
            if (noneText.equals(label))
                label = lookupTagName("gel_type", nail.gel_type);
            gelTypeText.setText(label);
            gelTypeText.setTag(nail.gel_type);
        }
        
        areaText = (TextView) findViewById(R.id.txt_area);
        
        seasonText = (TextView) findViewById(R.id.txt_season);
        if (nail != null) {
            String label = lookupName("season", nail.season);
            if (noneText.equals(label))
                label = lookupTagName("season", nail.season);
            seasonText.setText(label);
            seasonText.setTag(nail.season);
        }
        
        partsText = (TextView) findViewById(R.id.txt_parts);
        if (nail != null) {
            String label = lookupName("parts", nail.parts);
            if (noneText.equals(label))
                label = lookupTagName("parts", nail.parts);
            partsText.setText(label);
            partsText.setTag(nail.parts);
        }
        
        operatorText = (TextView) findViewById(R.id.txt_operator);
        if (nail != null) {
            operatorText.setText(lookupName("operator", nail.operator));
            operatorText.setTag(nail.operator);
        }
        
        // Each button opens its managed choice dialog by id: 1 color, 2 design, 5 taste, 13
        // situation, 12 gel type, 3 area, 4 season, 6 parts, 7 operator.
        findViewById(R.id.btn_color).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(1);
                    }
                });
        findViewById(R.id.btn_design).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(2);
                    }
                });
        findViewById(R.id.btn_taste).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(5);
                    }
                });
        findViewById(R.id.btn_situation).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(13);
                    }
                });
        findViewById(R.id.btn_geltype).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(12);
                    }
                });
        findViewById(R.id.btn_area).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(3);
                    }
                });
        findViewById(R.id.btn_season).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(4);
                    }
                });
        findViewById(R.id.btn_parts).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(6);
                    }
                });
        findViewById(R.id.btn_operator).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(7);
                    }
                });
        
        countText = (TextView) findViewById(R.id.count);
        
        messageEdit = (EditText) findViewById(R.id.message);
        if (nail != null) {
            messageEdit.setText(nail.title);
        }
        
        // Every edit updates the counter and keeps a flattened copy of the title in the nail for
        // edits, or in the draft store for new posts.
        updateCounter(messageEdit.getText().toString());
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                updateCounter(s);
                if (nail != null) {
                    nail.title = flattenNewlines(s.toString());
                } else {
                    photoStore.putString2("title",
                            flattenNewlines(s.toString()));
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        // The draft is restored after the TextWatcher is registered, so the restored title is
        // written back to the draft and the counter.
        if (getIntent().getBooleanExtra("TEMPORARY", false)) {
            restoreTemporaryTags();
        }
        
        // A second button in the layout submits the same way as the action bar button and shares
        // its label.
        Button b1 =(Button)findViewById(android.R.id.button1);
        b1.setText(actionButtonTitle);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });
        
        // The trend card applies only to new posts.
        if (nail == null) {
            showTrendCard();
        }
        
    }
    
    /**
     * Builds managed dialogs. The activity calls this only the first time an id is shown and
     * reuses the result after that, so the message dialogs call removeDialog on OK to be rebuilt
     * next time. The soft keyboard is hidden before any dialog appears.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        
        final Dialog dialog;
        switch (id) {
            case 1: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToColor", "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.color, "01_color",
                        colorText);
                break;
            }
            case 2: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToDesign", "TagConditionView",
                        1);
                
                dialog = createChoiceDialog(R.string.design, "02_design",
                        designText);
                break;
            }
            // Japanese users choose from "area_category" rows and others from "country" rows; both
            // write into areaText, which submitPost sends as "areacategory".
            case 3:
                // ANALYTICS PHOTOTAGBUTTON
                if (isJapanese) {
                    AnalyticsTracker tracker = AnalyticsTracker
                            .getInstance(getApplicationContext());
                    tracker.trackEvent("PageFlow", "ToAreaStyle",
                            "TagConditionView", 1);
                    
                    dialog = createChoiceDialog(R.string.area, "area_category",
                            areaText);
                    
                } else {
                    AnalyticsTracker tracker = AnalyticsTracker
                            .getInstance(getApplicationContext());
                    tracker.trackEvent("PageFlow", "ToCountry",
                            "TagConditionView", 1);
                    
                    dialog = createChoiceDialog(R.string.area, "country",
                            areaText);
                }
                break;
            case 4: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToSeason",
                        "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.season, "season",
                        seasonText);
                break;
            }
            case 5: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToTaste",
                        "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.taste, "03_taste",
                        tasteText);
                break;
            }
            case 6: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToParts",
                        "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.parts, "parts",
                        partsText);
                break;
            }
            case 7: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToOperator",
                        "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.operator, "operator",
                        operatorText);
                break;
            }
            case 8: {
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.comment_over_flow)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(id);
                                    }
                                })
                        .create();
                break;
            }
            case 9: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error_upload_title)
                        .setMessage(R.string.error_upload_message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(id);
                                    }
                                })
                        .create();
                break;
            }
            // Both buttons and cancelling end in submitPost. The button labelled with the cancel
            // text submits at once, while the one labelled OK follows the account first and
            // submits from followTwitterAccount.
            case 10: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_complete_dialog_title)
                        .setMessage(R.string.tw_login_complete_dialog_message)
                        .setPositiveButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        submitPost();
                                        
                                        removeDialog(id);
                                    }
                                })
                        .setNegativeButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        followTwitterAccount();
                                        
                                        removeDialog(id);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                submitPost();
                                
                                removeDialog(id);
                            }
                        })
                        .create();
                break;
            }
            // Shown after a Facebook login. OK or cancel both go on to submitPost.
            case 11: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_complete_dialog_title)
                        .setMessage(R.string.fb_login_complete_dialog_message)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        submitPost();
                                        
                                        removeDialog(id);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                submitPost();
                                
                                removeDialog(id);
                            }
                        })
                        .create();
                break;
            }
            case 12: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToType", "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.geltype, "gel_type",
                        gelTypeText);
                break;
            }
            case 13: {
                // ANALYTICS PHOTOTAGBUTTON
                AnalyticsTracker tracker = AnalyticsTracker
                        .getInstance(getApplicationContext());
                tracker.trackEvent("PageFlow", "ToSituation",
                        "TagConditionView", 1);
                
                dialog = createChoiceDialog(R.string.situation, "situation",
                        situationText);
                break;
            }
            default:
                // Any id not handled above is rejected.
                throw new IllegalArgumentException();
        }
        return dialog;
    }
    
    @Override
    protected void onDestroy() {
        // Clears the thumbnail's image URL before the bitmaps it may display are recycled.
        thumbnail.setImageUrl(null);
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        
        // The "pre" file is deleted only when truly finishing. A recreation for a configuration
        // change keeps it, because the new instance's onCreate decodes it again and throws if it
        // is missing.
        if (isFinishing()) {
            File cacheImg = new File(getCacheDir(), "pre");
            if (cacheImg.exists() && cacheImg.isFile() && !cacheImg.isHidden()) {
                cacheImg.delete();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // ANALYTICS PHOTOTAGEVENT
        AnalyticsTracker tracker = AnalyticsTracker
                .getInstance(getApplicationContext());
        tracker.trackScreen("TagConditionView");
        
        // A new post can't continue without the cached photo, so the screen closes when the file
        // is gone.
        if (nail == null) {
            final File file = new File(getCacheDir(), "pre");
            if (!file.exists() || !file.isFile() || file.isHidden()) {
                finish();
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the label language stays the same across recreation.
        outState.putBoolean("isJapanese", isJapanese);
    }
}
