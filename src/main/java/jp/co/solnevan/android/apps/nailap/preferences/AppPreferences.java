/*
 * Reads and writes the app's settings in the default SharedPreferences file, with one typed getter
 * and setter per key. Every setter writes a single value and saves it with commit(), which writes
 * to disk synchronously and blocks the calling thread until it finishes. Every getter supplies a
 * fixed default when the key is absent. The methods share no state beyond the one preferences
 * object, but a key must always be read with the same type it was stored with, or the getter
 * throws ClassCastException.
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPreferences {

    /**
     * These strings are the names on disk, so changing one makes earlier stored values unreachable
     * under the new name. The mixed naming styles must stay exactly as written.
     */
    private final String KEY_MAIN_ACCOUNT          = "MAIN_ACCOUNT";    //メインアカウント
    private final String KEY_CUTELIST_UPLOAD       = "CUTELIST_UPLOAD";    //キュートリアップロード
    private final String KEY_CUTELIST_UPLOAD2      = "CUTELIST_UPLOAD_SECOND";
    private final String KEY_NAIL_UPLOAD           = "NAIL_UPLOAD";
    private final String KEY_NAILAP_USER_ID        = "NAILAP_USER_ID";
    private final String KEY_FACEBOOK_USER_ID      = "FACEBOOK_USER_ID";
    private final String KEY_FACEBOOK_USER_NAME    = "FACEBOOK_USER_NAME";

    private final String KEY_COUNT_CALL_BROWSER    = "COUNT_CALL_BROWSER_KEY";

    private final String KEY_LOGIN_FINISH_ID       = "LOGIN_FINISH_ID";
    /**
     * App version and launch count use lower-case key names, unlike most other keys.
     */
    private final String KEY_APP_VERSION           = "app_version";
    private final String KEY_LAUNCH_COUNT          = "launch_count";
    private final String KEY_MARKET_REVIEW_REMINDER = "market_review_reminder";
    private final String KEY_NAIL_PHOTO_SAVE       = "NAIL_PHOTO_SAVE";
    private final String KEY_SELF_TIMER            = "SELF_TIMER";
    private final String KEY_RANKING_FROM          = "RANKING_FROM";
    private final String KEY_RANKING_TO            = "RANKING_TO";

    private final String KEY_ENABLE_PUSH           = "ENABLE_PUSH_KEY";
    private final String KEY_ENABLE_PPSDK          = "ENABLE_PPSDK_KEY";
    private final String KEY_ENABLE_PPLOGGER       = "ENABLE_PPLOGGER_KEY";

    private final String KEY_NAILAP_LOCALE           = "NAILAP_LOCALE";
    private final String KEY_NAILAP_LANGUAGE         = "NAILAP_LANGUAGE";
    private final String KEY_NAILIST               = "NAILIST";


    private final String KEY_AGREE_FINISH          = "AGREE_FINISH";

    private final String KEY_LP_COUNT               = "LP_COUNT";
    private final String KEY_PUSH_BOOT              = "PUSH_BOOT";    // push起動かユーザ起動かの制御

    private final String KEY_FIRST_LAUNCH          = "FIRST_LAUNCH";

    private final String KEY_CHECK_FOLLOW          = "CHECK_FOLLOW";

    private final String KEY_INIT_OPEN_BROWSER     = "INIT_OPEN_BROWSER_KEY";

    private final String KEY_NAIL_POST     = "USER_NAIL_POST";
    private final String KEY_COMMENT_POST     = "USER_COMMENT_POST";

    private final String KEY_NAIL_POST_FACEBOOK    = "USER_NAIL_POST_FACEBOOK";
    private final String KEY_COMMENT_POST_FACEBOOK = "USER_COMMENT_POST_FACEBOOK";

    private final String KEY_TWITTER_USER_NAME   = "TWITTER_USER_NAME";

    private final String KEY_TWITTER_ICON_URL = "TWITTER_ICON_URL";
    private final String KEY_OPTIN_AGREE   = "OPTIN_AGREE";

    private final SharedPreferences preferences;

    /**
     * Android caches SharedPreferences per file in the process, so several AppPreferences objects
     * share one instance and see each other's writes immediately.
     */
    public AppPreferences(final Context context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void setMainAccount(String mainAccoount) {
        // putString with null is the same as remove, so setMainAccount(null) makes getMainAccount
        // return its null default again.
        preferences.edit().putString(KEY_MAIN_ACCOUNT, mainAccoount).commit();
    }
    public String getMainAccount() {
        return  preferences.getString(KEY_MAIN_ACCOUNT, null);
    }

    public void setRankingFrom(String key) {
        preferences.edit().putString(KEY_RANKING_FROM, key).commit();
    }

    public String getRankingFrom() {
        // Ranking from and to are stored as separate strings with no check between them, and both
        // default to null.
        return preferences.getString(KEY_RANKING_FROM, null);
    }

    public void setRankingTo(String to) {
        preferences.edit().putString(KEY_RANKING_TO, to).commit();
    }

    public String getRankingTo() {
        return preferences.getString(KEY_RANKING_TO, null);
    }

    public void setSelfTimer(String value) {
        preferences.edit().putString(KEY_SELF_TIMER, value).commit();
    }

    public String getSelfTimer() {
        // The self-timer value is kept as a String, not a number. An unset timer reads as "0", so
        // callers must parse it.
        return preferences.getString(KEY_SELF_TIMER, "0");
    }


    public void setNailPhotoSave(boolean enable) {
        preferences.edit().putBoolean(KEY_NAIL_PHOTO_SAVE, enable).commit();
    }

    public boolean isNailPhotoSave() {
        // Photo saving counts as enabled until it is explicitly set to false.
        return preferences.getBoolean(KEY_NAIL_PHOTO_SAVE, true);
    }

    public void setMarketReviewReminder(final long reminder) {

        preferences.edit().putLong(KEY_MARKET_REVIEW_REMINDER, reminder).commit();
    }

    public long getMarketReviewReminder() {

        // A reminder that was never stored reads as 10, not 0.
        return preferences.getLong(KEY_MARKET_REVIEW_REMINDER, 10);
    }

    public void setAppVersion(final float version) {

        // The version is stored as a float, so versions such as 1.1 and 1.10 map to the same
        // stored value. An unset version reads as 1.0f.
        preferences.edit().putFloat(KEY_APP_VERSION, version).commit();
    }

    public float getAppVersion() {

        return preferences.getFloat(KEY_APP_VERSION, 1.0f);
    }

    public void setFirstLaunch(final boolean isFirst) {

        preferences.edit().putBoolean(KEY_FIRST_LAUNCH, isFirst).commit();
    }

    public boolean isFirstLaunch() {

        // The default is false, so on a fresh install isFirstLaunch returns false until
        // setFirstLaunch(true) has been called.
        return preferences.getBoolean(KEY_FIRST_LAUNCH, false);
    }

    public void setLaunchCount(final long count) {

        // There is no increment method; a caller advances the count by calling getLaunchCount,
        // adding one and passing the result here, for example 4 becomes 5.
        preferences.edit().putLong(KEY_LAUNCH_COUNT, count).commit();
    }

    public long getLaunchCount() {

        return preferences.getLong(KEY_LAUNCH_COUNT, 0);
    }

    public void setLpCount(final long count) {

        // Stored as a long with default 0; like the launch count, it is advanced by a get followed
        // by a set.
        preferences.edit().putLong(KEY_LP_COUNT, count).commit();
    }

    public long getLpCount() {

        return preferences.getLong(KEY_LP_COUNT, 0);
    }

    public void setInitOpenBrowserKey(boolean open){ preferences.edit().putBoolean(KEY_INIT_OPEN_BROWSER, open).commit();}
    public boolean isInitOpenBrowserKey() {
        return preferences.getBoolean(KEY_INIT_OPEN_BROWSER, false);
    }

    /**
     * This counter is an int while the launch counters are longs. Reading the key with getLong
     * would throw ClassCastException.
     */
    public void setCountCallBrowserKey(int callCount) {
        preferences.edit().putInt(KEY_COUNT_CALL_BROWSER, callCount).commit();
    }

    public int getCountCallBrowserKey(){
        return preferences.getInt(KEY_COUNT_CALL_BROWSER, 0);
    }

    public void setLoginFinishId(boolean isFinish){
        // Stored as a boolean with default false.
        preferences.edit().putBoolean(KEY_LOGIN_FINISH_ID, isFinish).commit();
    }
    public boolean isLoginFinishId() {
        return preferences.getBoolean(KEY_LOGIN_FINISH_ID, false);
    }



    /**
     * Passing null removes the stored ID, so the getter returns null again.
     */
    public void setNailapUserId(String userId){preferences.edit().putString(KEY_NAILAP_USER_ID,userId).commit();}
    public String getNailapUserId() {
        return preferences.getString(KEY_NAILAP_USER_ID, null);
    }

    public void setFacebookUserId(String userId){preferences.edit().putString(KEY_FACEBOOK_USER_ID,userId).commit();}
    public String getFacebookUserId() {
        return preferences.getString(KEY_FACEBOOK_USER_ID, null);
    }

    public void setFacebookUserName(String name){preferences.edit().putString(KEY_FACEBOOK_USER_NAME,name).commit();}
    public String getFacebookUserName() {
        return preferences.getString(KEY_FACEBOOK_USER_NAME, null);
    }

    public void setUserNailPost(boolean isPost){preferences.edit().putBoolean(KEY_NAIL_POST, isPost).commit();}
    public boolean isUserNailPost() {
        // The four posting flags default to true, so posting counts as allowed until it is
        // explicitly turned off.
        return preferences.getBoolean(KEY_NAIL_POST, true);
    }


    public void setUserCommentPost(boolean isPost){preferences.edit().putBoolean(KEY_COMMENT_POST, isPost).commit();}
    public boolean isUserCommentPost() {
        return preferences.getBoolean(KEY_COMMENT_POST, true);
    }

    public void setUserNailPostFacebook(boolean isPost){preferences.edit().putBoolean(KEY_NAIL_POST_FACEBOOK, isPost).commit();}
    public boolean isUserNailPostFacebook() {
        return preferences.getBoolean(KEY_NAIL_POST_FACEBOOK, true);
    }

    public void setUserCommentPostFacebook(boolean isPost){preferences.edit().putBoolean(KEY_COMMENT_POST_FACEBOOK, isPost).commit();}
    public boolean isUserCommentPostFacebook() {
        return preferences.getBoolean(KEY_COMMENT_POST_FACEBOOK, true);
    }

    public void setEnablePushKey(boolean enable){preferences.edit().putBoolean(KEY_ENABLE_PUSH, enable).commit();}

    public void setEnablePpsdkKey(boolean isPost){preferences.edit().putBoolean(KEY_ENABLE_PPSDK, isPost).commit();}
    public boolean isEnablePpsdkKey() {
        // Both flags default to true when never written.
        return preferences.getBoolean(KEY_ENABLE_PPSDK, true);
    }

    public void setEnablePploggerKey(boolean isPost){preferences.edit().putBoolean(KEY_ENABLE_PPLOGGER, isPost).commit();}
    public boolean isEnablePploggerKey() {
        return preferences.getBoolean(KEY_ENABLE_PPLOGGER,true);
    }

    /**
     * Language and locale are stored independently, and both are null until set.
     */
    public void setNailapLanguage(String language){preferences.edit().putString(KEY_NAILAP_LANGUAGE, language).commit();}
    public String getNailapLanguage() {
        return preferences.getString(KEY_NAILAP_LANGUAGE, null);
    }

    public void setNailapLocale(String locale){preferences.edit().putString(KEY_NAILAP_LOCALE, locale).commit();}
    public String getNailapLocale() {
        return preferences.getString(KEY_NAILAP_LOCALE, null);
    }

    public void setNailist(boolean isPost){preferences.edit().putBoolean(KEY_NAILIST, isPost).commit();}
    /**
     * Defaults to false.
     */
    public boolean isNailist() {
        return preferences.getBoolean(KEY_NAILIST, false);
    }

    public void setNailUpload(boolean isUpload){preferences.edit().putBoolean(KEY_NAIL_UPLOAD, isUpload).commit();}
    public boolean isNailUpload() {
        // Defaults to false.
        return preferences.getBoolean(KEY_NAIL_UPLOAD, false);
    }

    public void setCutelistUpload(boolean enable) {
        // Kept under a different key from the second cutelist flag, so the two flags change
        // independently.
        preferences.edit().putBoolean(KEY_CUTELIST_UPLOAD, enable).commit();

    }

    public boolean isCutelistUpload() {
        return preferences.getBoolean(KEY_CUTELIST_UPLOAD, false);
    }

    public void setCutelistUploadSecond(boolean enable) {
        preferences.edit().putBoolean(KEY_CUTELIST_UPLOAD2, enable).commit();

    }

    public boolean isCutelistUploadSecond() {
        return preferences.getBoolean(KEY_CUTELIST_UPLOAD2, false);
    }

    public void setTwitterIconUrl(String twitterIconUrl) {
        // A null URL removes the key.
        preferences.edit().putString(KEY_TWITTER_ICON_URL, twitterIconUrl).commit();
    }

    public String getTwitterIconUrl() {
        return preferences.getString(KEY_TWITTER_ICON_URL, null);
    }

    public void setTwitterUserName(String twitterName){preferences.edit().putString(KEY_TWITTER_USER_NAME,twitterName).commit();}
    public String getTwitterUserName() {
        return preferences.getString(KEY_TWITTER_USER_NAME, null);
    }

    public void setCheckFollow(boolean isCheck){preferences.edit().putBoolean(KEY_CHECK_FOLLOW, isCheck).commit();}
    public boolean isCheckFollow() {
        // Defaults to true, unlike most other boolean flags here, which default to false.
        return preferences.getBoolean(KEY_CHECK_FOLLOW, true);
    }

    public void setOptinAgree(boolean isCheck){preferences.edit().putBoolean(KEY_OPTIN_AGREE, isCheck).commit();}
    public boolean isOptinAgree() {
        // Opt-in and agreement are separate keys, both false until set.
        return preferences.getBoolean(KEY_OPTIN_AGREE, false);
    }

    public void setAgreeFinish(boolean isAgree){preferences.edit().putBoolean(KEY_AGREE_FINISH, isAgree).commit();}
    public boolean isAgreeFinish() {
        return preferences.getBoolean(KEY_AGREE_FINISH, false);
    }

    /**プッシュBootしたかのチェック*/
    public void setPushBoot(boolean isPush){
        // The flag stays as written across restarts until it is set again.
        preferences.edit().putBoolean(KEY_PUSH_BOOT, isPush).commit();
    }

    public boolean isPushBoot() {
        return preferences.getBoolean(KEY_PUSH_BOOT, false);
    }

    /**キーマスタの最終更新日を保管**/
    public void setMasterLastUpdate(String inDate){
        // The key is a literal rather than a field. The date string is stored verbatim, in
        // whatever format the caller passes.
        preferences.edit().putString("MASTER_LAST_UPDATE", inDate).commit();
    }

    public String getMasterLastUpdate() {
        return preferences.getString("MASTER_LAST_UPDATE", null);
    }

    /** Whether the user has saved home or work locations for the salon search; none are saved yet. */
    public boolean hasSavedLocations() {
        // Nothing in this class writes SAVED_LOCATIONS, so through this class alone the method
        // returns false.
        return preferences.getBoolean("SAVED_LOCATIONS", false);
    }



}
