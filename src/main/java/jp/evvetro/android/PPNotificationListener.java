package jp.evvetro.android;

import java.util.List;

/**
 * Receives the notifications that PPSDKManager.sendTagNotification finds for a tag.
 */
public interface PPNotificationListener {
	void didReceiveExtraDataNotifications(List<PPNotification> notifications);

	void onFailureNotice(int error);
}
