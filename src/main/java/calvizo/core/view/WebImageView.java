/*
 * A FrameLayout that stacks an ImageView under a centered progress view and shows a bitmap fetched
 * for a URI. show() cancels any pending load, then shows the default image when no URI is set,
 * shows a bitmap found in the shared ImageCache, or starts a LoadTask on an executor. A rejected
 * submission is retried once after a one-second wait. Results return through ImageCallback, which
 * calls showBitmap or showDefaultImage and the listeners. currentTask tracks the one load in
 * flight, and the attribute constructors must read attributes before creating the image view,
 * because those attributes choose its class.
 */
package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.RejectedExecutionException;

import calvizo.core.cache.Cache;
import calvizo.core.cache.FileCache;
import calvizo.core.cache.FileCache.BitmapHolder;
import calvizo.core.cache.ImageCache;
import calvizo.core.cache.SoftCache;
import calvizo.core.net.AttributeReader;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.DisplayUtils;
import calvizo.core.net.StringUtils;
import calvizo.core.task.AsyncLoader;
import calvizo.core.task.BitmapTask;
import calvizo.core.task.BitmapTask.BitmapDecoder;
import calvizo.core.task.TaskExecutorFactory;

/**
 * ネットワークから画像を取得表示するWebImageView です。<br>
 * アニメーション機能を伴った初期画像の設定と、表示画像の動的生成が行えます。
 */
@TargetApi(4)
public class WebImageView extends FrameLayout {
  /**
   * Set equal to maxImageWidth by every write to that field in this class.
   */
  @Deprecated
  protected int maxWidthCopy;

  /**
   * Passed to LoadTask and into the cache key, so one URI loaded at two widths gives two cache
   * entries; zero or less means no preset limit until computeMaxWidth replaces it.
   */
  protected int maxImageWidth;

  /**
   * Either an ImageView built from the progressResId attribute or a ProgressBar from init; it
   * overlays imageView and supplies the source drawable for transitions.
   */
  View progressView;

  ImageView imageView;

  String uri;

  private ImageCallback callback;

  /**
   * Applied in init; the one-argument constructor never reads attributes, so it stays 0, which is
   * View.VISIBLE.
   */
  int progressVisibility;

  /**
   * Zero means no default image, and showDefaultImage then just clears the image.
   */
  int defaultImageId = 0;

  /**
   * The product is 21,600,000, handed to setCacheTime; read as milliseconds it is six hours.
   */
  long maxAge = 6 * 3600 * 1000;

  private OnTransitionListener transitionListener;

  private OnLoadErrorListener onLoadErrorListener;

  private OnLoadListener onLoadListener;

  /**
   * Set when a bitmap is shown or no URI exists, and cleared by cancelLoad; onVisibilityChanged
   * loads only while it is false.
   */
  boolean loaded = false;

  boolean extendable = false;

  boolean hasShadowImage = false;

  private boolean usePreferredConfig = true;

  /**
   * アプリケーション内で唯一のキャッシュとして利用します。
   */
  private ImageCache loader;

  /**
   * Volatile so the double-checked locking in obtainCache publishes a fully built instance to
   * other threads.
   */
  private static volatile ImageCache sharedCache;

  private static final Object lock = new Object();

  BitmapDecoder imageCacheListener;

  @Deprecated
  Bitmap.CompressFormat compressFormat;

  @Deprecated
  int quality;

  /**
   * Null means no load in flight; the retry in show() compares it by identity to detect a newer
   * show() or cancelLoad().
   */
  LoadTask currentTask;

  /**
   * Without attributes, extendable and hasShadowImage stay false, so a plain ImageView is used and
   * the cache must be fetched here.
   */
  public WebImageView(Context context) {
    super(context);
    this.imageView = new ImageView(context);
    this.loader = obtainCache(context);
    init(context);
  }

  public WebImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Must run before createImageView, because extendable and hasShadowImage pick its subclass; it
    // also sets loader.
    readAttributes(context, attrs);
    this.imageView = createImageView(context, attrs, 0);
    init(context);
  }

  public WebImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
    this.imageView = createImageView(context, attrs, defStyle);
    init(context);
  }

  /**
   * Builds the cache from the application context rather than the given one; the lock makes
   * concurrent first calls create only one instance.
   */
  public static ImageCache obtainCache(final Context context) {
    if (sharedCache == null) {
      synchronized (lock) {
        if (sharedCache == null) {
          sharedCache = new ImageCache(context.getApplicationContext());
        }
      }
    }
    return sharedCache;
  }

  /**
   * 内部こソースとして ImageView を作成するメソッドです。
   * 
   * <p>
   * このメソッドで返却する ImageView は WebImageView で利用するために作成します。 このクラスを継承した場合に 独自のカスタマイズを加える事ができます
   * 
   * @param context コンテキスト
   * @param attrs 定義ファイルの属性
   * @param defStyle スタイル
   * @return 生成した ImageView 継承クラスのインスタンス
   */
  protected ImageView createImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    ImageView imageView;
    // When both flags are set, extendable wins over hasShadowImage.
    if (this.extendable) {
      imageView = new ExtendableImageView(context, attrs, defStyle);
    } else if (this.hasShadowImage) {
      imageView = new ShadowImageView(context, attrs, defStyle);
    } else {
      imageView = new ImageView(context, attrs, defStyle);
    }
    return imageView;
  }

  protected void startLoad() throws RejectedExecutionException {
    // currentTask is assigned before execute, so if execute throws RejectedExecutionException,
    // show() can still capture the rejected task. The cast is needed because the chained setters
    // return a supertype.
    this.currentTask = (LoadTask) new LoadTask(this.loader, this.usePreferredConfig, this.maxImageWidth, this.callback)
        .setSuccessListener(this.imageCacheListener).setCacheTime(this.maxAge);
    TaskExecutorFactory.create(this.currentTask).execute(new String[] { this.uri });
  }

  protected void readAttributes(final Context context, final AttributeSet attrs) {
    // Only "png" selects PNG; any other value, or no attribute, selects JPEG.
    String tmp = attrs.getAttributeValue(null, "compressFormat");
    if ("png".equals(tmp)) {
      this.compressFormat = Bitmap.CompressFormat.PNG;
    } else {
      this.compressFormat = Bitmap.CompressFormat.JPEG;
    }
    this.quality = attrs.getAttributeIntValue(null, "quality", 100);

    this.loader = obtainCache(context);

    this.extendable = attrs.getAttributeBooleanValue(null, "extendable", false);
    this.hasShadowImage = AttributeReader.getBooleanAttr(this.getResources(), attrs, null, "hasShadowImage", false);
    // Defaults to the current value, 0 for a new view, which computeMaxWidth treats as
    // screen-sized.
    this.maxImageWidth = attrs.getAttributeIntValue(null, "maxImageWidth", this.maxImageWidth);
    this.maxWidthCopy = this.maxImageWidth;
    this.usePreferredConfig = attrs.getAttributeBooleanValue(null, "usePreferredConfig", this.usePreferredConfig);

    // A nonzero resource replaces the default ProgressBar with a static image, since init only
    // creates a ProgressBar when progressView is still null.
    final int progressResId = attrs.getAttributeResourceValue(null, "progressResId", 0);
    if (progressResId != 0) {
      final ImageView img = new ImageView(context);
      img.setImageResource(progressResId);
      this.progressView = img;
    }
    // Values other than "gone" or "visible", including no attribute, give INVISIBLE.
    tmp = attrs.getAttributeValue(null, "progressVisibility");
    if ("gone".equals(tmp)) {
      this.progressVisibility = View.GONE;
    } else if ("visible".equals(tmp)) {
      this.progressVisibility = View.VISIBLE;
    } else {
      this.progressVisibility = View.INVISIBLE;
    }
  }

  /**
   * A null bitmap falls back to the default image. fast is false only from onImageLoaded, and a
   * transition needs that plus a listener and a progress view. An ImageView progress view lends
   * its drawable; any other view lends a drawing-cache snapshot.
   */
  void showBitmap(final Bitmap b, final boolean fast) {
    if (b == null) {
      showDefaultImage();
    } else {
      // progress layer は1回目のロード時のみ表示
      if (this.transitionListener != null && !fast && this.progressView != null) {
        Drawable from = null;
        if (this.progressView instanceof ImageView) {
          from = ((ImageView) this.progressView).getDrawable();
        } else {
          this.progressView.setDrawingCacheEnabled(true);
          from = new BitmapDrawable(this.getResources(), this.progressView.getDrawingCache());
        }
        if (from == null) {
          this.imageView.setImageBitmap(b);
        } else {
          this.imageView.setImageDrawable(this.transitionListener.transition(from, new BitmapDrawable(this
              .getContext().getResources(), b)));
        }
      } else {
        this.imageView.setImageBitmap(b);
      }
      this.loaded = true;
    }
    // 画像解析が終わったらタスクを null にセットする
    currentTask = null;
    // Runs for null and non-null bitmaps alike, so the progress view is hidden and currentTask
    // cleared on every call.
    this.progressView.setVisibility(View.INVISIBLE);
  }

  /**
   * Calls cancelLoad first, so the old image and any pending task are gone before the new source
   * is chosen.
   */
  public void show() {
    this.cancelLoad();
    if (this.uri == null) {
      this.showDefaultImage();
      this.loaded = true;
    } else {
      if (DebugFlags.isEnabled()) {
        Log.d("r2core", "WebImageView#show uri:" + this.uri //
            + " usePreferredConfig:" + Boolean.toString(this.usePreferredConfig));
      }
      // The key combines uri and maxImageWidth. A hit is shown synchronously with fast=true, so no
      // transition plays and the load listener fires at once.
      FileCache.BitmapHolder bitmapHolder = this.loader.loadBitmap(ImageCache.buildKey(this.uri, this.maxImageWidth),
          this.usePreferredConfig);
      if (bitmapHolder != null) {
        this.showBitmap(bitmapHolder.bitmap, true);
        this.loaded = true;
        // リスナ呼び出し
        if (this.onLoadListener != null) {
          this.onLoadListener.onLoad(bitmapHolder.bitmap);
        }
      } else {
        // Made visible before the load starts; showBitmap, showDefaultImage or the retry failure
        // paths hide it again.
        this.progressView.setVisibility(View.VISIBLE);
        try {
          this.startLoad();
        } catch (RejectedExecutionException e) {
          // 実行を拒否された場合は別スレッドで1秒待ってから再実行する
          final LoadTask rejected = this.currentTask;
          Runnable r = new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              WebImageView.this.post(new Runnable() {
                @Override
                public void run() {
                  if (WebImageView.this.currentTask != rejected) {
                    return;
                  }
                  // A second failure ends the attempt: the task is cleared and the progress view
                  // hidden, with no further retry.
                  try {
                    WebImageView.this.startLoad();
                  } catch (Exception e) {
                    WebImageView.this.currentTask = null;
                    WebImageView.this.progressView.setVisibility(View.INVISIBLE);
                    if (DebugFlags.isEnabled()) {
                      Log.w("r2core", "show image retry error", e);
                    }
                  }
                }
              });
            }
          };
          // Failing to start the retry thread is handled like a failed retry.
          try {
            (new Thread(r)).start();
          } catch (Exception ex) {
            this.currentTask = null;
            this.progressView.setVisibility(View.INVISIBLE);
            if (DebugFlags.isEnabled()) {
              Log.w("r2core", "show image retry error", ex);
            }
          }
        }
      }
    }
  }

  /**
   * 表示画像の最大幅を計算します。
   * 
   * @param context コンテキスト
   */
  protected void computeMaxWidth(final Context context) {
    // Using the larger screen side makes the limit the same in both orientations. Example: on a
    // 1080x1920 screen, 0 becomes 1920, 800 stays 800, and 2500 becomes 1920.
    final int screenHeight = DisplayUtils.getDisplayHeight(context);
    final int screenWidth = DisplayUtils.getDisplayWidth(context);
    final int viewMaxSize = Math.max(screenHeight, screenWidth);
    this.maxImageWidth = this.maxImageWidth > 0 ? Math.min(viewMaxSize, this.maxImageWidth) : viewMaxSize;
    this.maxWidthCopy = this.maxImageWidth;
    if (DebugFlags.isEnabled()) {
      Log.d("r2core", "Max image width :" + this.maxImageWidth);
    }
  }

  /**
   * デフォルト画像を表示します。
   */
  protected void showDefaultImage() {
    // A zero id or a missing resource both leave the image empty and hide the progress view.
    if (this.defaultImageId == 0) {
      this.imageView.setImageBitmap(null);
      this.progressView.setVisibility(View.INVISIBLE);
    } else {
      try {
        this.imageView.setImageDrawable(this.getResources().getDrawable(this.defaultImageId));
        if (this.progressView.getVisibility() != View.INVISIBLE) {
          this.progressView.setVisibility(View.INVISIBLE);
        }
      } catch (Resources.NotFoundException e) {
        this.imageView.setImageBitmap(null);
        this.progressView.setVisibility(View.INVISIBLE);
        if (DebugFlags.isEnabled()) {
          Log.w("r2core", "showDefaultImage.NotFoundException", e);
        }
      }
    }
  }

  /**
   * imageView is added before progressView, so the FrameLayout draws the progress view on top.
   * computeMaxWidth runs last, so an attribute width is already set when it is clamped.
   */
  protected void init(Context context) {
    if (this.progressView == null) {
      this.progressView = new ProgressBar(context);
    }
    this.progressView.setVisibility(this.progressVisibility);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    this.progressView.setLayoutParams(params);
    params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    this.imageView.setLayoutParams(params);
    this.addView(this.imageView);
    this.addView(this.progressView);
    this.callback = new ImageCallback(this);
    this.computeMaxWidth(context);
  }

  /**
   * Resetting loaded lets a later visibility change trigger show() again.
   */
  protected void cancelLoad() {
    this.imageView.setImageBitmap(null);
    if (this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.loaded = false;
  }

  /**
   * cache the image.
   * 
   * @deprecated caching has occur inner(non-blocking)
   * @return cache instance
   */
  @Deprecated
  public Cache<Bitmap> getCache() {
    // Returns a new, empty SoftCache on each call, separate from loader.
    return new SoftCache<Bitmap>();
  }

  public ImageView getImageView() {
    return imageView;
  }

  public int getMaxImageWidth() {
    return maxImageWidth;
  }

  public String getUri() {
    return uri;
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    // Requiring no pending task keeps repeated visibility changes from starting duplicate loads.
    if ((visibility == View.VISIBLE) && !this.loaded && this.currentTask == null) {
      this.show();
    }
  }

  public void setDefaultImageId(int defaultImageId) {
    this.defaultImageId = defaultImageId;
  }

  public void setImageCacheListener(BitmapDecoder imageCacheListener) {
    this.imageCacheListener = imageCacheListener;
  }

  /**
   * 画像を加工する ImageConverter を設定します。
   * 
   * @param converter ImageConverter
   * @deprecated converting image has occur in the cache process
   */
  @Deprecated
  public void setImageConverter(ImageConverter converter) {
    // ImageConverter extends BitmapDecoder, so it is stored in the same field.
    this.setImageCacheListener(converter);
  }

  public void setMaxAge(long maxAge) {
    this.maxAge = maxAge;
  }

  /**
   * 最大横幅を強制指定します。<br>
   * 
   * @param maxWidth 画面より広いサイズにしたい場合に指定します
   */
  public void setMaxImageWidth(int maxWidth) {
    // Bypasses the screen clamp in computeMaxWidth; it takes effect at the next show() through
    // both the cache key and the task.
    this.maxImageWidth = maxWidth;
    this.maxWidthCopy = this.maxImageWidth;
  }

  /**
   * 画像のロードに失敗した場合のリスナーを設定します。
   * 
   * @param onErrorListener
   * @deprecated {@link #setOnLoadErrorListener(WebImageView.OnLoadErrorListener)} を利用して下さい
   */
  @Deprecated
  public void setOnErrorListener(OnLoadErrorListener onErrorListener) {
    this.setOnLoadErrorListener(onErrorListener);
  }

  public void setOnLoadErrorListener(OnLoadErrorListener onErrorListener) {
    this.onLoadErrorListener = onErrorListener;
  }

  public void setOnLoadListener(OnLoadListener onLoadListener) {
    this.onLoadListener = onLoadListener;
  }

  /**
   * プログレスバーの Drawable を設定します。<br>
   * このメソッドはプログレスバーを表示するViewの種類が、ProgressBar である場合のみ有効です。
   * 
   * @param drawable プログレスバーの Drawable
   * @see android.widget.ProgressBar
   */
  public void setProgressDrawable(Drawable drawable) {
    // Has no effect when progressView is an ImageView from progressResId.
    if (this.progressView instanceof ProgressBar) {
      ((ProgressBar) this.progressView).setProgressDrawable(drawable);
    }
  }

  /**
   * 画像ロード時のアニメーションを定義したリスナーを登録します。
   * 
   * @param listener リスナー
   */
  public void setOnTransitionListener(OnTransitionListener listener) {
    this.transitionListener = listener;
  }

  /**
   * @deprecated {@link #setOnTransitionListener(WebImageView.OnTransitionListener)} を利用して下さい
   * @param transitionListener
   */
  @Deprecated
  public void setTransitionListener(TransitionListener transitionListener) {
    // TransitionListener extends OnTransitionListener, so both setters share one field.
    this.transitionListener = transitionListener;
  }

  public void setUri(String uri) {
    // Only stores the URI; nothing loads until show() or a visibility change.
    this.uri = uri;
  }

  /**
   * @deprecated {@link BitmapDecoder } を利用して下さい。
   */
  @Deprecated
  public static class ImageConverter extends BitmapDecoder {
  }

  public static interface OnLoadErrorListener {
    public void onLoadError(String errorMsg, Exception ex);
  }

  public static interface OnLoadListener {
    public void onLoad(Bitmap b);
  }

  /**
   * 画像ロード時のアニメーションを定義したリスナーです。<br>
   * キャッシュがある場合は transition メソッドは呼び出されません。
   */
  @Deprecated
  public static interface TransitionListener extends OnTransitionListener {
  }

  public static interface OnTransitionListener {
    /**
     * 画像の取得に成功した場合に呼び出されます。
     * 
     * @param from 最初の表示画像
     * @param to 新規画像
     * @return 新規画像が設定 された なんらかのdrawable
     */
    public Drawable transition(Drawable from, Drawable to);
  }

  private static class LoadTask extends BitmapTask {
    private LoadTask(ImageCache cache, boolean usePreferredConfig, int maxWidth, ImageCallback callback) {
      super(cache, maxWidth, usePreferredConfig, callback, callback, callback);
    }

    @Override
    protected void deliverResult(BitmapHolder o) {
      // Compares the view's current uri with the URL this task loaded, so a late result for a URI
      // replaced by setUri is dropped.
      String url = ((ImageCallback) this.resultListener).view.uri;
      if (StringUtils.nullSafeEquals(url, this.url)) {
        super.deliverResult(o);
      }
    }

    /**
     * Completion goes through deliverResult so the URL check above also applies to results posted back
     * here.
     */
    @Override
    protected void onPostExecute(Object result) {
      deliverResult((BitmapHolder) result);
    }
  }

  /**
   * One instance per view serves as success, error and result listener. onSuccess and onResult
   * differ only in the fast flag they pass to showBitmap, so only results arriving through
   * onResult can animate.
   */
  private static class ImageCallback implements AsyncLoader.SuccessListener, AsyncLoader.ErrorListener,
      AsyncLoader.ResultListener {

    private final WebImageView view;

    private ImageCallback(WebImageView view) {
      this.view = view;
    }

    @Override
    public void onSuccess(Object o) {
      this.onCachedImageLoaded((BitmapHolder) o);
    }

    @Override
    public void onError(String message, Exception ex) {
      // Clears the task before showing the default image, which also hides the progress view, then
      // reports the error.
      this.view.currentTask = null;
      this.view.showDefaultImage();
      if (this.view.onLoadErrorListener != null) {
        this.view.onLoadErrorListener.onLoadError(message, ex);
      }
    }

    public void onCachedImageLoaded(BitmapHolder o) {
      view.showBitmap(o.bitmap, true);
      if (view.onLoadListener != null) {
        view.onLoadListener.onLoad(o.bitmap);
      }
    }

    public void onImageLoaded(BitmapHolder o) {
      view.showBitmap(o.bitmap, false);
      if (view.onLoadListener != null) {
        view.onLoadListener.onLoad(o.bitmap);
      }
    }

    @Override
    public void onResult(Object o) {
      this.onImageLoaded((BitmapHolder) o);
    }
  }
}
