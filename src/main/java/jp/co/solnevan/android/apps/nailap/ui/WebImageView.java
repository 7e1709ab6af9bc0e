/*
 * Shows an image from a URL inside a view switcher. Child 0 is a progress bar and child 1 an image
 * view, both built by readAttributes from XML attributes. Images are kept in one cache directory
 * shared by all instances, each under a file named by the hex hash code of its URL. setImageUrl
 * and setImageUserAccount first reset to the progress child. They then show the no-image drawable
 * for a null URL, download through ImageLoader when the file is missing and a network is up, or
 * read the cached file in the background or at once, depending on asyncScaling.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import java.io.File;

import jp.co.solnevan.android.apps.nailap.NailapResources;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.image.ImageLoader;
import jp.co.solnevan.android.apps.nailap.image.ImageViewHandler;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;

/**
 * Webイメージを表示するカスタムView.
 *
 */
public final class WebImageView extends ViewSwitcher {

    /** Progress */
    private ProgressBar progressBar;

    /** ImageView */
    private ImageView imageView;

    /** 画像未設定時Drawable */
    private Drawable noImageDrawable;

    /** キャッシュ用ディレクトリ */
    private static File cacheDir;

    /** Decodeバックグランド処理指定 */
    private boolean asyncScaling;

    /**
     * コンストラクタ.
     * @param context Activityインスタンス
     */
    public WebImageView(final Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    /**
     * コンストラクタ.
     * @param context Activityインスタンス
     * @param defStyle キャッシュ種別
     */
    public WebImageView(final Context context, final int defStyle) {
        // defStyle here selects the cache location: 0 for the app's internal cache, other values
        // for external storage. It is not passed to the superclass.
        super(context);
        readAttributes(context, null, defStyle);
    }

    /**
     * コンストラクタ.
     * @param context Activityインスタンス
     * @param attrs attrs
     */
    public WebImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * コンストラクタ.
     * @param context Activityインスタンス
     * @param attrs attrs
     * @param defStyle キャッシュ種別
     */
    public WebImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        // When attrs is present, readAttributes replaces defStyle with the XML cache attribute,
        // which defaults to 0 (internal) when absent, so the argument given here is overwritten.
        super(context, attrs);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * ProgressBarの初期化.
     * @param context コンテキストインスタンス
     * @param styledAttrs 属性
     */
    private void initProgressBar(final Context context, final TypedArray styledAttrs) {
        Drawable progressBarDrawable;
        int progressBarType;
        if (styledAttrs != null) {
            // Values 1, 2 and 3 map to the small, normal and large progress styles; 0 or any other
            // value leaves progressBarType at 0, which below creates a normal bar that is hidden.
            // Without XML attributes a visible normal bar is used.
            switch (styledAttrs.getInt(1, 0)) {
            case 1:
                progressBarType = android.R.attr.progressBarStyleSmall;
                break;
            case 2:
                progressBarType = android.R.attr.progressBarStyle;
                break;
            case 3:
                progressBarType = android.R.attr.progressBarStyleLarge;
                break;
            default:
                progressBarType = 0;
                break;
            }
            progressBarDrawable = styledAttrs.getDrawable(2);
        } else {
            progressBarDrawable = null;
            progressBarType = android.R.attr.progressBarStyle;
        }

        if (progressBarType != 0) {
            progressBar = new ProgressBar(context, null, progressBarType);
        } else {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            // --- スタイル未指定時は非表示にする
            progressBar.setVisibility(View.GONE);
        }
        // A custom drawable from attribute 2 replaces the indeterminate drawable and is started if
        // it is frame-based; otherwise the bar's own drawable is used only to size the layout
        // params.
        progressBar.setIndeterminate(true);
        if (progressBarDrawable == null) {
            progressBarDrawable = progressBar.getIndeterminateDrawable();
        } else {
            progressBar.setIndeterminateDrawable(progressBarDrawable);
            if (progressBarDrawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) progressBarDrawable;
                animationDrawable.start();
            }
        }
        // The bar is sized to its drawable's intrinsic size and centered; index 0 makes it the
        // child that reset and setDisplayedChild(0) show.
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
            progressBarDrawable.getIntrinsicWidth(), progressBarDrawable.getIntrinsicHeight());
        progressLp.gravity = Gravity.CENTER;
        addView(progressBar, 0, progressLp);
    }

    /**
     * XMLで定義された属性を読み込み
     * @param context コンテキストインスタンス
     * @param attrs 属性セット
     * @param defStyle キャッシュ種別(0なら内部キャッシュ、それ以外は外部ストレージ)
     */
    private synchronized void readAttributes(
            final Context context,
            final AttributeSet attrs,
            int defStyle) {
        TypedArray styledAttrs = null;
        if (attrs != null) {
            styledAttrs = context.obtainStyledAttributes(attrs,
                NailapResources.Styleables.jp_co_solnevan_android_apps_nailap_ui_WebImageView);
            noImageDrawable = styledAttrs.getDrawable(0);
            defStyle = styledAttrs.getInt(3, 0);
        }
        // The internal cache is used when defStyle is 0 or external storage is not mounted.
        // Because cacheDir is static and only assigned while null, the first instance to run this
        // decides the directory for every later one, whatever its own defStyle.
        if (defStyle == 0 || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (cacheDir == null) {
                cacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath()
                    + File.separatorChar + "images");
            }
            if (!cacheDir.exists()) {
                if (cacheDir.mkdirs()) {
                    AppLog.info("WebImageView", "enabled write through to "
                        + cacheDir.getAbsolutePath());
                } else {
                    AppLog.warn("WebImageView", "Failed creating disk cache directory "
                        + cacheDir.getAbsolutePath());
                }
            }
        } else {
            // --- 外部ストレージが使用可能か判定
            String state = Environment.getExternalStorageState();
            // Reached only while external storage is mounted; an unmounted card uses the internal
            // cache in the branch above.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                if (cacheDir == null) {
                    cacheDir = new File(context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                        + File.separatorChar + "images");
                }
                if (!cacheDir.exists()) {
                    if (cacheDir.mkdirs()) {
                        AppLog.info("WebImageView", "enabled write through to "
                            + cacheDir.getAbsolutePath());
                    } else {
                        AppLog.warn("WebImageView", "Failed creating disk cache directory "
                            + cacheDir.getAbsolutePath());
                    }
                }
            }
        }
        // The progress bar must be added first: it takes index 0, and the image view is inserted
        // at index 1, which would be out of range while there is no child yet.
        this.initProgressBar(context, styledAttrs);
        this.initImageView(context, styledAttrs);

        // The TypedArray is recycled only after both init methods have read their attributes from
        // it.
        if (styledAttrs != null) {
            styledAttrs.recycle();
        }
    }

    /**
     * ネットワークが接続されているかをチェックする.
     * @param context Context
     * @return 接続されているならtrue
     */
    private static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager manager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * ImageViewの初期化.
     *
     * @param context Context
     * @param styledAttrs styledAttrs
     */
    private void initImageView(final Context context, final TypedArray styledAttrs) {
        // set image view.
        imageView = new ImageView(context);

        if (styledAttrs != null) {
            // Attribute 4 selects the scale type. 0 gives FIT_CENTER and also turns on
            // asyncScaling, while -1 (attribute absent), 3 and other unlisted values give
            // FIT_CENTER without it. With no XML attributes the image view keeps its default scale
            // type and asyncScaling stays false.
            int scaleType = styledAttrs.getInt(4, -1);
            switch (scaleType) {
            case 0:
                asyncScaling = true;
                imageView.setScaleType(ScaleType.FIT_CENTER);
                break;
            case 1:
                imageView.setScaleType(ScaleType.FIT_XY);
                break;
            case 2:
                imageView.setScaleType(ScaleType.FIT_START);
                break;
            case 4:
                imageView.setScaleType(ScaleType.FIT_END);
                break;
            case 5:
                imageView.setScaleType(ScaleType.CENTER);
                break;
            case 6:
                imageView.setScaleType(ScaleType.CENTER_CROP);
                break;
            case 7:
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
                break;
            default:
                imageView.setScaleType(ScaleType.FIT_CENTER);
                break;
            }
        }
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        // Index 1 makes the image view the child shown by setDisplayedChild(1) once an image is
        // set.
        addView(imageView, 1, lp);
    }

    /**
     * ImageViewを取得.
     * @return ImageView
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * リセット.
     */
    @Override
    public void reset() {
        super.reset();
        // After the base reset, child 0 is displayed so the progress bar shows until an image
        // arrives.
        this.setDisplayedChild(0);
    }

    /**
     * Bitmapのデコード時、画面回転や画面縮小拡大時にバックグランド処理にするか.
     * Bitmapが大きい場合に有効にしたほうが良いが、固定Viewなどの場合は無効にしたほうが良い.
     * @param asyncScaling 非同期デコードする場合はtrue
     */
    public void setAsyncScaling(final boolean asyncScaling) {
        // Read at load time: true sends an already cached file through ImageLoader.load, while
        // false decodes it within the call using decodeFile.
        this.asyncScaling = asyncScaling;
    }

    /**
     * 画像を設定.
     * @param bitmap BitmapDrawable
     */
    public void setImageBitmap(final Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // The image child is shown even for a null bitmap, which is how the offline paths show an
        // empty image instead of the progress bar.
        this.setDisplayedChild(1);
    }

    /**
     * 画像を設定.
     * @param url 画像URL
     */
    public void setImageUrl(final String url) {
        reset();
        imageView.setTag(url);
        if (url == null) {
            // A null URL shows noImageDrawable, which may itself be null, and touches neither the
            // cache nor the network.
            imageView.setImageDrawable(noImageDrawable);
            this.setDisplayedChild(1);
        } else {
            // --- 画像はキャッシュディレクトリに保存される
            File imageFile = new File(cacheDir, Integer.toHexString(url.hashCode()));
            // The file name is the hex form of url.hashCode(), for example a hash of 255 gives
            // "ff" and -1 gives "ffffffff"; whether that file exists decides between downloading
            // and reading from disk.
            if (!imageFile.exists()) {
                if (isNetworkAvailable(getContext())) {
                    // true is passed when the file is missing and false when it exists, together
                    // with this view's layout params.
                    ImageLoader.load(new SwitchingImageTarget(url, imageView),
                        imageFile, true, getLayoutParams());
                } else {
                    setImageBitmap(null);
                }
            } else {
                if (asyncScaling) {
                    // --- Disk上に画像が存在
                    ImageLoader.load(new SwitchingImageTarget(url, imageView),
                        imageFile, false, getLayoutParams());
                } else {
                    Bitmap bitmap = ImageLoader.decodeFile(imageFile);
                    setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * アカウント情報を元に画像URLを生成して画像を設定する.
     *
     * @param screenoutname アカウント名
     * @param originalScreenName アカウント名が空の場合に使用するアカウント名
     * @param accountType アカウントタイプ
     * @param clearCache キャッシュをクリアする場合はtrue
     */
    @SuppressWarnings("deprecation")
    public void setImageUserAccount(final String screenoutname, final String originalScreenName, final String accountType, final boolean clearCache) {
        // An empty screen name falls back to originalScreenName, URL-encoded, on the twicon path
        // with api_ver=1, or to a null URL if both names are empty. A non-empty name uses twicon
        // with the api version string when accountType is empty, and proficon with the account
        // type otherwise.
        reset();
        String url = null;
        if (TextUtils.isEmpty(screenoutname)) {
            if (!TextUtils.isEmpty(originalScreenName)) {
                url = ApiRequestFactory.buildApiUrl(getContext(), "/twicon?name=" + Uri.encode(originalScreenName) + "&api_ver=1");
            } else {
                url = null;
            }
        } else {
            if (TextUtils.isEmpty(accountType)){
            	url = ApiRequestFactory.buildApiUrl(getContext(), "/twicon?name=" + screenoutname + "&api_ver=" + getContext().getString(R.string.nailap_server_api_version));
            } else {
	            url = ApiRequestFactory.buildApiUrl(getContext(), "/proficon?target=" + screenoutname + "&account_type=" + accountType);
	            // When clearing the cache for a proficon request, the cached file of the twicon
	            // URL for the same name is deleted as well, so a later twicon request for that
	            // name loads anew.
	            if (clearCache) {
	            	String imgUrl = ApiRequestFactory.buildApiUrl(getContext(), "/twicon?name=" + screenoutname + "&api_ver=" + getContext().getString(R.string.nailap_server_api_version));
		            // --- 画像はキャッシュディレクトリに保存される
		            File imageFile = new File(cacheDir, Integer.toHexString(imgUrl.hashCode()));
		            // --- 古い画像を削除する
		            if (imageFile.exists()) {
		            	imageFile.delete();
		            }
	            }
            }
        }
        // From here the flow matches setImageUrl, except that clearCache deletes the cached file
        // first.
        imageView.setTag(url);
        if (url == null) {
            imageView.setImageDrawable(noImageDrawable);
            this.setDisplayedChild(1);
        } else {
            // --- 画像はキャッシュディレクトリに保存される
            File imageFile = new File(cacheDir, Integer.toHexString(url.hashCode()));
            
            // After this delete the file is missing, so with clearCache true the download branch
            // below is taken unless the delete failed.
            if (clearCache) {
	            // --- 古い画像を削除する
	            imageFile.delete();
            }

            if (!imageFile.exists()) {
                if (isNetworkAvailable(getContext())) {
                    ImageLoader.load(new SwitchingImageTarget(url, imageView),
                        imageFile, true, getLayoutParams());
                } else {
                    setImageBitmap(null);
                }
            } else {
                if (asyncScaling) {
                    // --- Disk上に画像が存在
                    ImageLoader.load(new SwitchingImageTarget(url, imageView),
                        imageFile, false, getLayoutParams());
                } else {
                    Bitmap bitmap = ImageLoader.decodeFile(imageFile);
                    setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 画像がなかった際に表示されるイメージのリソースを設定.
     * @param noImageResId 未設定時のイメージ
     */
    public void setNoImage(final int noImageResId) {
        // Resource id 0 clears the no-image drawable; the change only affects later null-URL calls
        // and does not redraw the current image.
        if (noImageResId == 0) {
            noImageDrawable = null;
        } else {
            noImageDrawable = getResources().getDrawable(noImageResId);
        }
    }

    /**
     * 画像がなかった際に表示されるイメージを設定.
     * @param noImageDrawable 未設定時のイメージ
     */
    public void setNoImage(final Drawable noImageDrawable) {
        this.noImageDrawable = noImageDrawable;
    }

    /**
     * Set the ImageView's ScaleType (e.g. FIT_CENTER, CENTER_CROP, etc). This
     * will be used when drawing the bitmap into the ImageView.
     *
     * @param scaleType
     *            The new ScaleType for this image.
     *
     */
    public void setScaleType(final ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * 引数のURLからBitmapをロードする.
     */
    private final class SwitchingImageTarget extends ImageViewHandler {

        /**
         * コンストラクタ.
         * @param url Webイメージ表示先URL
         * @param imageView 表示先ImageView
         */
        public SwitchingImageTarget(final String url, final ImageView imageView) {
            super(url, imageView);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean applyBitmap(final Bitmap bitmap) {
            // The switch to the image child happens only when the base handler reports that it
            // applied the bitmap; otherwise the child currently shown stays.
            boolean isApplicationOfImage = super.applyBitmap(bitmap);
            if (isApplicationOfImage) {
                // --- 表示するViewをImageViewに切り替える
                WebImageView.this.setDisplayedChild(1);
            }
            return isApplicationOfImage;
        }
    }

}
