/*
 * Handles an install broadcast carrying a "referrer" extra. extractMark stores the first #...#
 * section of the decoded referrer as "Mark" and returns the rest, which is saved as "Referrer". If
 * that rest matches the configured referrer parameter, ReferrerTracker may open the browser. When
 * the referrer carried a mark, the referrer request is sent on a new thread, because onReceive
 * runs on the main thread and sendReferrer does blocking network I/O.
 */
package net.talterel.traking.web.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talterel.traking.web.android.tracking.ParamKey;
import net.talterel.traking.web.android.util.Logger;
import net.talterel.traking.web.android.util.Prefs;
import net.talterel.traking.web.android.util.UrlCodec;

public class TalteRelInstallReceiver extends BroadcastReceiver {

	// マークを保存
	private String extractMark(Context context, String referrer) {
		SharedPreferences preferences = Prefs.getPreferences(context);
		// パターン
		Pattern p = Pattern.compile("#(.+?)#");
		Matcher m = p.matcher(UrlCodec.decode(referrer));
		if (m.find()) {
			preferences.edit().putString("Mark", m.group(1)).commit();
		}
		referrer = m.replaceAll("");
		return UrlCodec.encode(referrer);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.loadEnabledFlag(context);
		Bundle extras = intent.getExtras();
		String rawReferrer = extras.getString("referrer");
		String referrer = extractMark(context, rawReferrer);
		// Recomputed on the raw referrer, so a Mark left over from an earlier broadcast alone
		// doesn't trigger sending.
		boolean markReceived = Pattern.compile("#(.+?)#").matcher(UrlCodec.decode(rawReferrer)).find();
		SharedPreferences preferences = Prefs.getPreferences(context);
		if (referrer != null && referrer.length() > 0) {
			preferences.edit().putString("Referrer", referrer).commit();
			String __clientIdStr = Prefs.getStringParam(context, ParamKey.referrer);
			if(__clientIdStr == null || __clientIdStr.length() == 0){
				Logger.info(ParamKey.referrer.name(), "null");
			} else if (__clientIdStr.equalsIgnoreCase(referrer)) {
				ReferrerTracker referrerTracker = new ReferrerTracker();
				referrerTracker.handleOpen(context);
			} else {
				Logger.info(ParamKey.referrer.name(), __clientIdStr);				
				Logger.info("referrer", referrer);
			}
		}
		String con_referrer = preferences.getString("Mark", "");
		if (markReceived && con_referrer != null && con_referrer.length() > 0) {
			// 別スレッドで必ず動かす
			Thread th = new Thread(new Runnable(){
				public void run() {
					try {
						ReferrerTracker referrerTracker = new ReferrerTracker();
						referrerTracker.sendReferrer(context);
					} catch (Exception e) {
						net.talterel.traking.web.android.util.Logger.error(net.talterel.traking.web.android.config.Setting.name.getValue() +" Referrer", "アプリ起動に失敗しました", e);
					}
				}
			});
			th.start();
			Logger.info("mark", con_referrer);
		}
	}
}
