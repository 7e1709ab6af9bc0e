/*
 * Stores three boolean user-data flags through the SDK settings manager, each under its own
 * numeric string key, as the text "true" or "false".
 */
package jp.co.solnevan.android.apps.nailap.pp;

import android.content.Context;

import jp.evvetro.android.PPSettingsManager;

/**
 * Profile Passport SDKのユーザーデータを扱うクラスです。
 *
 */
public class ProfileUserData {

	
	public static void setUserData1001(Context context, boolean arg){
		String tf = "true";
		// A false argument switches the stored text to "false"; true keeps the default "true".
		if(false == arg){
			tf = "false";
		}
		PPSettingsManager.setUserDataWithKey(context.getApplicationContext(), "1001", tf);
	}
	
	public static void setUserData1002(Context context, boolean arg){
		String tf = "true";
		if(false == arg){
			tf = "false";
		}
		PPSettingsManager.setUserDataWithKey(context.getApplicationContext(), "1002", tf);
	}
	
	public static void setUserData1003(Context context, boolean arg){
		String tf = "true";
		if(false == arg){
			tf = "false";
		}
		PPSettingsManager.setUserDataWithKey(context.getApplicationContext(), "1003", tf);
	}
	
}
