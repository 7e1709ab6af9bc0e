/*
 * Shows a user's profile fetched from the server and, when the viewer's stored user id matches the
 * user_id in the launching intent, lets the viewer edit it in place and post the changes back.
 * onCreate reads the target id and account from the intent, sets up the action bar and calls
 * loadProfile, whose callback hands the parsed Profile to showProfile for read-only display.
 * Pressing the edit button copies profile into originalProfile and calls setEditMode(true), which
 * swaps the text views for edit fields whose watchers write straight into profile. Pressing it
 * again checks the comment length and calls uploadChanges, while back or cancel restores profile
 * from originalProfile. Each network call shows the shared loading dialog before it starts and
 * hides it in its callback.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.model.Profile;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ProfileActivity extends BetterActivity implements ActionBar.OnActionButtonClickListener {

    /**
     * Ids passed to showDialog and turned into dialogs by onCreateDialog; an id without a case
     * there makes onCreateDialog throw IllegalArgumentException.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_LINK = 1;
    private static final int DIALOG_DELETE_USERINFO = 2;
    private static final int DIALOG_COMMENT_OVER_FLOW = 3;
    /**
     * Request code matched in onActivityResult for a prefecture picked on another screen; the
     * result is read from a "prefecture" string extra.
     */
    private static final int SALON_PREFECTURE_REQUEST = 109;
    /**
     * Character limit for the free comment (pr). updateCharCount turns the counter red above it
     * and isCommentValid refuses to upload above it, so 160 characters pass and 161 do not.
     */
    private static final int MAXIMUM_NUMBER = 160;
    /**
     * Screen name sent with the onResume screen view and with every analytics event on this
     * screen; it is set once in onCreate.
     */
    private String pageName;
    private AppPreferences userSession;
    private ActionBar actionBar;
    private WebImageView userIcon;
    private TextView usernameView;
    private EditText descriptionText;
    private TextView countView;
    private ImageView nailistButton;

    /**
     * Both are assigned only in the onCreate branch for the viewer's own profile and stay null
     * otherwise; the edit and cancel flow relies on them.
     */
    private Button backButton;
    private Button editButton;

    /**
     * Live profile. The edit watchers, the nailist toggle and the prefecture result all write into
     * this object, and uploadChanges sends its fields.
     */
    private Profile profile; // API - Profileから取得
    /**
     * Snapshot filled when editing begins. uploadChanges compares against it to pick which
     * analytics events to send, and handleBack copies it back to discard edits. It is only
     * allocated for the viewer's own profile.
     */
    private Profile originalProfile; // 編集前と編集後の比較用

    /**
     * True from entering edit mode until a successful upload or a cancel; it decides what the edit
     * button and the back key do.
     */
    private boolean editing; // 編集モード判別

    /**
     * progressDialog is used when showProgress gets a title and loadingDialog when it gets null;
     * hideProgress dismisses and clears both.
     */
    private ProgressDialog progressDialog;
    private Dialog loadingDialog;

    /**
     * 編集モード切り替え
     */
    private void setEditMode(boolean enable) {
        // In edit mode (enable true) each read-only view is hidden and its edit field shown, and
        // the reverse when false. Both are refilled from profile on every switch, so either mode
        // always shows the current values.
        editing = enable;
        editButton.setText(editing ? R.string.submit : R.string.edit);

        // Nailistアイコン表示/非表示
        ((ImageView) findViewById(R.id.nailmark)).setVisibility(profile.nailist == 1 ? View.VISIBLE : View.GONE);
        // The nailist toggle icon is visible only while editing, while the nail mark beside the
        // name follows the stored flag in both modes.
        final ImageView nailistIcon = (ImageView) findViewById(R.id.nailist);
        nailistIcon.setImageResource(profile.nailist == 1 ? R.drawable.btn_nailist_on : R.drawable.btn_nailist_off);
        nailistIcon.setVisibility(editing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.profile_notice)).setVisibility(editing ? View.VISIBLE : View.GONE);

        // サロン名
        setTextOrHide(enable, R.id.salon_name_text, profile.salon);

        // 都道府県
        setTextOrHide(enable, R.id.salon_prefecture_text, profile.prefecture);

        // サロンの住所
        setTextOrHide(enable, R.id.salon_address_text, profile.address);

        // 場所が分かりづらい場合
        setTextOrHide(enable, R.id.salon_place_text, profile.place);

        // サロンの担当者名
        setTextOrHide(enable, R.id.salon_contact_name_text, profile.charge);

        // サロンのURL
        setUnderlinedTextOrHide(enable, R.id.salon_url_text, profile.url);

        // 一言
        descriptionText = (EditText) findViewById(R.id.descritpion_text);
        descriptionText.setText(profile.pr);
        // The comment display view is hidden during editing; the descritpion_edit field below
        // takes its place.
        descriptionText.setVisibility(enable ? View.GONE : View.VISIBLE);

        // 文字数カウンター
        countView = (TextView)findViewById(R.id.count);
        countView.setVisibility(editing ? View.VISIBLE : View.GONE);
        // The counter starts from the current text, so an existing comment of 170 characters shows
        // a red "170/160" as soon as editing begins.
        EditText edit = setEditTextOrHide(enable, R.id.descritpion_edit, profile.pr);
        updateCharCount(edit.getText().toString());

        // Each watcher copies the typed text into profile on every change, so profile already
        // holds the field contents when the user submits and needs no read-back.
        edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The counter is updated first, then the text is stored in profile.pr, which
            // isCommentValid checks on submit.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCount(s);
                profile.pr = s.toString();
            }
        });

        // サロン名
        setEditTextOrHide(enable, R.id.salon_name_edit, profile.salon).addTextChangedListener(
            new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    profile.salon = s.toString();
                }
            });

        // 都道府県
        setEditTextOrHide(enable, R.id.salon_prefecture_edit, profile.prefecture);
        // The prefecture edit field gets no watcher; its value changes only through the list
        // screen opened from this view, whose answer arrives in onActivityResult.
        TextView prefectureView = (TextView) findViewById(R.id.salon_prefecture_select);
        prefectureView.setVisibility(enable ? View.VISIBLE : View.GONE);
        prefectureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppNavigator
                    .getInstance(ProfileActivity.this)
                    .openPrefectureList();

            }
        });

        // サロンの住所
        setEditTextOrHide(enable, R.id.salon_address_edit, profile.address).addTextChangedListener(
            new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    profile.address = s.toString();
                }
            });

        // 場所が分かりづらい場合
        setEditTextOrHide(enable, R.id.salon_place_edit, profile.place).addTextChangedListener(
            new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    profile.place = s.toString();
                }

            });

        // サロンの担当者名
        setEditTextOrHide(enable, R.id.salon_contact_name_edit, profile.charge).addTextChangedListener(
            new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    profile.charge = s.toString();
                }

            });

        // サロンのURL
        setEditTextOrHide(enable, R.id.salon_url_edit, profile.url).addTextChangedListener(
            new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    profile.url = s.toString();
                }

            });
    }

    /**
     * Fills an edit field, with an empty string for null, and makes it visible when the flag is
     * true and gone when false, the opposite of setTextOrHide. It returns the field so callers can
     * attach a watcher.
     */
    private EditText setEditTextOrHide(boolean hide, int viewId, String str) {
        final EditText text = (EditText) findViewById(viewId);
        text.setText(str == null ? "" : str);
        text.setVisibility(hide ? View.VISIBLE : View.GONE);
        return text;
    }

    /**
     * Fills a read-only view, with an empty string for null, and hides it when the flag is true,
     * so the display views vanish in edit mode.
     */
    private TextView setTextOrHide(boolean hide, int viewId, String str) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(str != null ? str : "");
        textView.setVisibility(hide ? View.GONE : View.VISIBLE);
        return textView;
    }

    /**
     * Shows the text with one underline span over its whole length so it looks like a link; null
     * is treated as empty. It returns the view so showProfile can attach the link click listener.
     */
    private TextView setUnderlinedText(int viewId, String str) {
        final TextView textView = (TextView) findViewById(viewId);
        if (str == null) str = "";
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(str);
        UnderlineSpan span = new UnderlineSpan();
        spannable.setSpan(span, 0, str.length(), spannable.getSpanFlags(span));
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        return textView;
    }
    /**
     * Same underlining as setUnderlinedText, plus hiding the view when the flag is true, as
     * setTextOrHide does.
     */
    private void setUnderlinedTextOrHide(boolean hide, int viewId, String str) {
        final TextView textView = (TextView) findViewById(viewId);
        if (str == null) str = "";
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(str);
        UnderlineSpan span = new UnderlineSpan();
        spannable.setSpan(span, 0, str.length(), spannable.getSpanFlags(span));
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        textView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Null or empty comments pass. A non-empty comment longer than MAXIMUM_NUMBER shows the
     * overflow dialog and returns false, which stops the upload in onActionButtonClick.
     */
    private boolean isCommentValid(String comment) {
        if (!TextUtils.isEmpty(comment)) {
            if (comment.length() > MAXIMUM_NUMBER) {
                showDialog(DIALOG_COMMENT_OVER_FLOW);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the length as "n/160", red once it passes the limit and the normal color otherwise;
     * 12 characters give "12/160", 161 give a red "161/160".
     */
    private void updateCharCount(CharSequence s) {
        int length = s.length();
        countView.setTextColor(length > MAXIMUM_NUMBER ? Color.RED : Color.parseColor("#4C566C"));
        countView.setText(String.valueOf(length) + "/" + String.valueOf(MAXIMUM_NUMBER));
    }

    /**
     * プロフィールの編集完了時に変更箇所をサーバに送信する。
     */
    private void uploadChanges() {
        // 更新情報をアクセス解析に送信
        if (originalProfile.nailist != profile.nailist) {
            // One "UploadInput" event is sent per field that differs from the snapshot.
            // TextUtils.equals counts two nulls as equal, so a field left null sends nothing, and
            // the nailist event carries ON or OFF.
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "nailist",
                    pageName + ";" + (profile.nailist == 1 ? "ON" : "OFF"),
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.salon, profile.salon)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "salon",
                    pageName + ";" + profile.salon,
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.address, profile.address)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "address",
                    pageName + ";" + profile.address,
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.url, profile.url)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "url",
                    pageName + ";" + profile.url,
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.pr, profile.pr)) {
            // The comment text itself is not sent to analytics, only whether it is now empty (OFF)
            // or not (ON).
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "pr",
                    pageName + ";" + (TextUtils.isEmpty(profile.pr) ? "OFF" : "ON"),
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.charge, profile.charge)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "charge",
                    pageName + ";" + profile.charge,
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.prefecture, profile.prefecture)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "prefecture",
                    pageName + ";" + profile.prefecture,
                    1
                );
        }
        if (!TextUtils.equals(originalProfile.place, profile.place)) {
            AnalyticsTracker
                .getInstance(this)
                .trackEvent(
                    "UploadInput",
                    "place",
                    pageName + ";" + profile.place,
                    1
                );
        }

        // サーバーにプロフィール変更を送信
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // Every field is sent whether changed or not, including phone and e_mail, which this
        // screen never edits but carries over from the loaded profile; the sender is the stored
        // user id.
        params.add("sender", userSession.getNailapUserId());
        params.add("nailist", String.valueOf(profile.nailist));
        params.add("salon", profile.salon);
        params.add("address", profile.address);
        params.add("url", profile.url);
        params.add("pr", profile.pr);
        params.add("prefecture", profile.prefecture);
        params.add("place", profile.place);
        params.add("charge", profile.charge);
        params.add("phone", profile.phone);
        params.add("e_mail", profile.e_mail);
        // The loading dialog stays up until the callback calls hideProgress.
        showLoading();
        new ApiRequestFactory(this)
            .newPostRequest("/profile/edit", params, String.class)
            .setCallback(new HttpRequestTask.ResponseCallback<String>() {
                public void deliverResult(ResponseEntity<String> result) {
                    hideProgress();
                    // Once the dialog is hidden, nothing more is done if the activity is already
                    // finishing, so no dialog opens on a closing screen.
                    if (isFinishing()) return;

                    // A missing response, a status other than 200 or an empty body is shown as a
                    // network error.
                    if (result == null || result.getStatusCode() != HttpStatus.OK
                        || result.getBody() == null) {
                        showDialog(DIALOG_ERROR);
                        return;
                    }
                    // Only the exact body "OK" counts as success: the screen leaves edit mode
                    // showing the new values and the cancel button turns back into a back button.
                    // Any other body shows the error dialog and leaves the user in edit mode with
                    // the edits kept.
                    if ("OK".equals(result.getBody())) {
                        setEditMode(false);
                        backButton.setBackgroundResource(R.drawable.btn_back);
                        backButton.setText(R.string.back);
                    } else {
                        showDialog(DIALOG_ERROR);
                    }
                }
            })
            .execute(new String[0]);
    }

    /**
     * Stores the loaded profile as the live one and fills the read-only views; the edit fields are
     * filled later by setEditMode.
     */
    private void showProfile(final Profile newProfile) {

        profile = newProfile;

        // Nailistアイコン
        nailistButton = (ImageView) findViewById(R.id.nailist);
        nailistButton.setImageResource(newProfile.nailist == 1 ? R.drawable.btn_nailist_on
            : R.drawable.btn_nailist_off);
        // The toggle icon is visible only in edit mode (see setEditMode), so these clicks change
        // the flag only during an edit.
        nailistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the flag between 0 and 1; any value other than 0 becomes 0. The icon and
                // nail mark are then redrawn to match.
                profile.nailist = profile.nailist == 0 ? 1 : 0;
                nailistButton.setImageResource(newProfile.nailist == 1 ? R.drawable.btn_nailist_on
                    : R.drawable.btn_nailist_off);
                ((ImageView) findViewById(R.id.nailmark)).setVisibility(newProfile.nailist == 1 ? View.VISIBLE : View.GONE);
            }
        });

        // 一言
        descriptionText = (EditText) findViewById(R.id.descritpion_text);
        descriptionText.setText(newProfile.pr);

        // サロン
        setViewText(R.id.salon_name_text, newProfile.salon);

        // 都道府県
        setViewText(R.id.salon_prefecture_text, newProfile.prefecture);

        // 住所
        setViewText(R.id.salon_address_text, newProfile.address);

        // 場所が分かりづらい場合
        setViewText(R.id.salon_place_text, newProfile.place);

        // サロンの担当者
        setViewText(R.id.salon_contact_name_text, newProfile.charge);

        // URL
        setUnderlinedText(R.id.salon_url_text, newProfile.url).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current profile.url rather than the loaded value and does nothing
                    // when it is empty; otherwise the link dialog asks before opening a browser.
                    if (!TextUtils.isEmpty(profile.url)) {
                        showDialog(DIALOG_LINK);
                    }
                }
            });

        ((ImageView) findViewById(R.id.nailmark)).setVisibility(newProfile.nailist == 1 ? View.VISIBLE : View.GONE);

    }

    /**
     * Null and empty both show as an empty string.
     */
    private void setViewText(int viewId, String str) {
        ((TextView) findViewById(viewId)).setText(TextUtils.isEmpty(str) ? "" : str);
    }

    /**
     * プロフィールを取得する。
     */
    private void loadProfile(String targetUserId, String targetUserAccount) {
        // The server is asked by user id when one was passed, otherwise by account name with
        // account_type "TW"; the response is parsed into a Profile either way.
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        if (!TextUtils.isEmpty(targetUserId)) {
            params.add("target", targetUserId);
        } else {
            params.add("target", targetUserAccount);
            params.add("account_type", "TW");
        }
        showLoading();
        new ApiRequestFactory(this)
            .newPostRequest("/profile_v2", params, Profile.class)
            .setCallback(new HttpRequestTask.ResponseCallback<Profile>() {
                public void deliverResult(ResponseEntity<Profile> result) {
                    hideProgress();
                    if (isFinishing()) return;

                    if (result == null || result.getStatusCode() != HttpStatus.OK
                        || result.getBody() == null) {
                        showDialog(DIALOG_ERROR);
                        return;
                    }
                    final Profile profile = result.getBody();
                    // A 200 response whose profile has no account_type means the user no longer
                    // exists: the deleted-user dialog is shown and the views stay empty.
                    if (TextUtils.isEmpty(profile.account_type)) {
                        // ユーザーが存在しない場合に表示
                        showDialog(DIALOG_DELETE_USERINFO);
                    } else {
                        showProfile(profile);
                    }
                }
            })
            .execute(new String[0]);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.solnevan.android.apps.nailap.ui.ActionBar.OnActionButtonClickListener#onActionButtonClick
     * (android.view.View)
     */
    @Override
    public void onActionButtonClick(View v) {
        // The action-bar back button goes through handleBack like the hardware back key, so while
        // editing it cancels the edit instead of closing the screen.
        if (v.getId() == R.id.actionbar_back) {
            handleBack();
        } else if (v.equals(editButton)) {
            // In edit mode the edit button acts as submit. The upload starts only when the comment
            // is within the limit; otherwise the overflow dialog is showing and editing continues.
            if (editing) {
                if (isCommentValid(profile.pr)) {
                    AnalyticsTracker
                        .getInstance(this)
                        .trackEvent(
                            "Action",
                            "ProfileUpdate",
                            pageName,
                            1
                        );
                    uploadChanges();
                }
            } else if (profile != null) {
                // 編集前の状態をバックアップに保存する
                originalProfile.nailist = profile.nailist;
                // Each field is copied one by one into the snapshot, so later edits to profile
                // leave it unchanged. profile stays null until loading succeeds, which is why
                // entering edit mode needs it non-null.
                originalProfile.salon = profile.salon;
                originalProfile.address = profile.address;
                originalProfile.url = profile.url;
                originalProfile.pr = profile.pr;
                originalProfile.prefecture = profile.prefecture;
                originalProfile.place = profile.place;
                originalProfile.charge = profile.charge;
                originalProfile.phone = profile.phone;
                originalProfile.e_mail = profile.e_mail;

                // アクセス解析に送信
                AnalyticsTracker
                    .getInstance(this)
                    .trackEvent(
                        "Action",
                        "ProfileEdit",
                        pageName,
                        1
                    );

                // The snapshot is filled before switching modes, so it holds the values from
                // before any edit.
                setEditMode(true);

                // While editing, the back button becomes a cancel button; handleBack and a
                // successful upload switch it back.
                backButton.setBackgroundResource(R.drawable.btn_action);
                backButton.setText(R.string.edit_cancel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the prefecture request is handled. A cancelled result or a missing extra leaves the
        // prefecture as it was; otherwise the value goes into profile and into the visible edit
        // field, which has no watcher to do this.
        switch (requestCode) {
            case SALON_PREFECTURE_REQUEST:
                if (resultCode == RESULT_OK) {
                    String rtnString = data.getStringExtra("prefecture");
                    if (rtnString != null) {
                        profile.prefecture = rtnString;
                        setEditTextOrHide(true, R.id.salon_prefecture_edit, profile.prefecture);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session supplies the viewer's own user id, which decides below whether this is the
        // viewer's own profile.
        userSession = new AppPreferences(getApplicationContext());
        setContentView(R.layout.activity_profile);
        // ユーザーIDとユーザーアカウント名を受け取る
        Intent intent = getIntent();
        final String userId = intent.getStringExtra("user_id");
        final String userAccount = intent.getStringExtra("user_account");

        // アクションバー設定
        actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setBackButtonEnabled(true);
        actionBar.setTitle(getTitle());
        actionBar.setActionButtonListener(this);

        editing = false;
        String myId = userSession.getNailapUserId();
        if (!TextUtils.isEmpty(myId)) {
            // Only when the stored id equals the requested user_id does the screen get an edit
            // button, a back-button handle and a snapshot object. For anyone else these stay null
            // and onActionButtonClick never matches the edit button.
            if (myId.equals(userId)) {
                originalProfile = new Profile();

                backButton = actionBar.getBackButton();
                editButton = actionBar.addTextButton(getString(R.string.edit));
            }

            // The analytics screen name comes from the same id comparison; with no stored id the
            // second name is used.
            pageName = (userSession.getNailapUserId().equals(userId)) ? "MyNailViewController2"
                : "MyProfileViewController";
        } else {
            pageName = "MyProfileViewController";
        }
        // ユーザーアイコン
        userIcon = (WebImageView)findViewById(android.R.id.icon);
        userIcon.setImageUserAccount(userId, userAccount, null, false);
        // ユーザーアカウント名
        usernameView = (TextView)findViewById(R.id.username);
        usernameView.setText(userAccount);

        // Outside a Japanese locale the whole prefecture row is hidden, in both modes.
        if (!LocaleUtil.isJapanese()) {
            // 都道府県本国以外は削除
            LinearLayout prefectureLayout = (LinearLayout) findViewById(R.id.salon_prefecture_layout);
            prefectureLayout.setVisibility(View.GONE);
        }
        // Loading starts last, after every view it fills has been looked up.
        loadProfile(userId, userAccount);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The platform builds each managed dialog once per id and then reuses it; every button
        // calls removeDialog so the next showDialog builds it anew.
        final Dialog dialog;
        switch (id) {
            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.network_error)
                    .setMessage(R.string.network_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    })
                    .create();
                break;
            case DIALOG_LINK:
                // The positive button is labelled cancel and only closes. The negative button,
                // labelled OK, opens profile.url in a browser.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.link_title)
                    .setMessage(R.string.link_message)
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    })
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If no app can open the URI, the exception is swallowed and the
                            // dialog still closes.
                            try {
                                // リンク先をブラウザを立ち上げて開く
                                Uri uri = Uri.parse(profile.url);
                                if (uri != null) {
                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        uri));
                                }
                            } catch (ActivityNotFoundException e) {
                                // 何もしない
                            }
                            removeDialog(id);
                        }
                    })
                    .create();
                break;
            case DIALOG_DELETE_USERINFO:
                dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_user)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    })
                    .create();
                break;
            case DIALOG_COMMENT_OVER_FLOW:
                dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.comment_over_flow)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    })
                    .create();
                break;
            default:
                throw new IllegalArgumentException();
        }

        return dialog;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.solnevan.android.apps.nailap.ui.BetterActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // アクセス解析を行う
        AnalyticsTracker.getInstance(this).trackScreen(pageName);
    }

    private void handleBack() {
        // In edit mode, back discards edits by copying every snapshot field into profile, restores
        // the back button and redraws the read-only views; outside edit mode it closes the screen.
        if (editing) {
            profile.nailist = originalProfile.nailist;
            profile.salon = originalProfile.salon;
            profile.address = originalProfile.address;
            profile.url = originalProfile.url;
            profile.pr = originalProfile.pr;
            profile.prefecture = originalProfile.prefecture;
            profile.place = originalProfile.place;
            profile.charge = originalProfile.charge;
            profile.phone = originalProfile.phone;
            profile.e_mail = originalProfile.e_mail;

            backButton.setBackgroundResource(R.drawable.btn_back);
            backButton.setText(R.string.back);
            setEditMode(false);
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is caught on key down and consumed, so the platform's own back handling
        // never runs; all other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    handleBack();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void showProgress(CharSequence title) {
        // A null title gives a non-cancelable custom loading dialog, any other title a
        // non-cancelable indeterminate ProgressDialog. Each is built once and reused until
        // hideProgress clears it, so its message is the one from the call that built it.
        synchronized (this) {
            if (title == null) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(this, R.style.Theme_CustomProgressDialog);
                    loadingDialog.setContentView(R.layout.custom_progress);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }

                loadingDialog.show();
            } else {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(title.toString());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                progressDialog.show();
            }
        }
    }

    private void showLoading() {
        showProgress(null);
    }

    private void hideProgress() {
        // Nothing is done once the activity is finishing. Clearing the fields makes the next
        // showProgress build fresh dialogs.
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
}
