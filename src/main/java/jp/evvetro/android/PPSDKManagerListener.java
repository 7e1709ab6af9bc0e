package jp.evvetro.android;

/**
 * Told whether PPSDKManager.serviceStartWithAppId succeeded.
 */
public interface PPSDKManagerListener {
	void onSuccessServiceStart();

	void onFailureServiceStart(int error);
}
