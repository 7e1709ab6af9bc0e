/*
 * Holds the query-building logic shared by every report type. The constructor fills a Uri.Builder
 * with common parameters, including a cp_type taken from the subclass's getType(). The subclass's
 * addParams() appends its own parameters later, on the first getUrl() call, and the result is
 * passed through UrlConverter and cached. Because the common parameters are written during
 * construction, their time and date reflect when the report was created, not when the URL is read.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.UrlConverter;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

public abstract class BaseReport {
   private String cachedUrl = null;
   protected Uri.Builder builder = new Uri.Builder();
   protected CredentialStore deviceInfo;
   protected Context context;

   /**
    * ログ出力用クラスコンストラクタ
    *
    * @param context コンテキスト
    */
   public BaseReport(Context context) {
      this.context = context;
      this.deviceInfo = CredentialStore.getInstance(context);

      // appendCommonParams() runs here, before any subclass constructor body, so a subclass
      // getType() called from it sees that subclass's fields still at their defaults.
      appendCommonParams();
   }

   protected abstract String getType();

   protected abstract void addParams();

   /**
    * The log type a record of this report is stored under.
    */
   public String getLogType() {
      return getType();
   }

   /**
    * 内部データを加味した送信用URLを取得します。
    *
    * @return 完成したレポーティング送信用URL
    */
   public final synchronized String getUrl() {
      // addParams() is deferred to the first call so that subclass fields set after super() are
      // available. Later calls return the cached string without appending again, and synchronized
      // keeps two threads from appending the parameters twice.
      if (cachedUrl == null) {
         addParams();
         cachedUrl = UrlConverter.convert(builder.build().toString());
      }
      return cachedUrl;
   }

   protected final void appendCommonParams() {
      builder.appendQueryParameter("ver", getVersion());
      builder.appendQueryParameter("rnd", String.valueOf(Math.random()));
      builder.appendQueryParameter("os", "android");
      builder.appendQueryParameter("app_key", getAppKey());
      builder.appendQueryParameter("ckp", deviceInfo.getSessionKey());
      builder.appendQueryParameter("cp_app", getAppName());
      builder.appendQueryParameter("cp_time", DateUtils.formatNow("HHmmss"));
      builder.appendQueryParameter("cp_date", DateUtils.formatNow("yyyyMMdd"));
      builder.appendQueryParameter("cp_type", getType());
   }

   protected final String getVersion() {
      return new StringBuilder("android-").append(deviceInfo.getSdkVersion()).toString();
   }

   protected final String getAppKey() {
      return AppConfigPrefs.getString(this.context, "pp_common_data", "app_auth_key");
   }

   protected final String getSessionKey() {
      return this.deviceInfo.getSessionKey();
   }

   /**
    * Returns the advertising ID from DeviceInfo, not a device model.
    */
   protected final String getDeviceName() {
      return DeviceInfo.getAdvertisingId(context);
   }

   protected final String getAppName() {
      return DeviceInfo.getAppPackageName(this.context);
   }

   /**
    * 文字列がnullの場合は空文字に変換します。
    *
    * @param parameter 対象の文字列
    * @return nullでは無い文字列
    */
   public static final String nullToEmpty(String parameter) {
      return (parameter == null) ? "" : parameter;
   }

   /**
    * Yields an empty string when reading the stored value raises NumberFormatException.
    */
   protected static String getTccm() {
      String tccm = "";
      try {
         tccm = String.valueOf(CredentialStore.getTccm());
      } catch (NumberFormatException e) {
         e.getMessage();
         Logger.d();
      }
      return tccm;
   }
}
