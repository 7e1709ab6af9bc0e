package jp.evvetro.android;

/**
 * Told when the click on an app notification has been recorded.
 */
public interface PPSDKClickUserAppNotificationListener {
	void onClickUserAppNotification(String url);
}
