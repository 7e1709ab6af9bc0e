/*
 * Process-wide singleton facade over the logger's configuration and background tasks. getLogger
 * creates the instance on first use, checks the manifest receiver declarations (ignoring any
 * failure), and starts all tasks if "logger_enable" is stored as true; later calls only swap the
 * held context. Nearly every method takes the shared static lock syncObj and delegates reads and
 * writes to the configuration manager. Methods that change data sources, intervals or the enable
 * flag restart all tasks through the receiver control so the change takes effect. start and stop
 * toggle "logger_enable", and start may open an opt-in screen instead.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationManager;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourceValidatorFactory;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourcesValidatorFactory;

public final class PPLogger {
	/**
	 * Single lock shared by static and instance methods, guarding the singleton field and every
	 * configuration read and write.
	 */
	private static final Object syncObj = new Object();
	private static PPLogger logger = null;

	/**
	 * Overwritten by each later getLogger call, so instance methods act on the most recent
	 * caller's context.
	 */
	private Context context = null;

	private PPLogger(Context context) {
		this.context = context;

		// Manifest problems are swallowed here, so a misdeclared receiver does not stop the logger
		// from being created.
		try {
			this.checkManifest(context);
		} catch (Exception e) {

		}

	}

	// Verifies that PPLoggerReceiver is declared and receives the required broadcast actions.
	private static void checkManifest(Context context) {
		// Each check throws IllegalStateException naming what is missing, in this order: the
		// receiver is listed, PACKAGE_REPLACED resolves to it, then each of the four actions below
		// resolves to it.
		PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}

		ActivityInfo[] receivers = packageInfo.receivers;
		if(receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + packageName);
		}

		Set<String> allReceivers = new HashSet<String>();
		String receiver = null;
		for(ActivityInfo info : receivers) {
			receiver = info.name;
			allReceivers.add(receiver);
		}

		if(!allReceivers.contains("jp.evvetro.android.logger.PPLoggerReceiver")) {
			throw new IllegalStateException("Receiver jp.evvetro.android.logger.PPLoggerReceiver is not defined in manifest ");
		}

		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
		replaced.setPackage(packageName);
		// A data URI with the package scheme is set so that a receiver filter declaring that
		// scheme can match the query.
		replaced.setData(Uri.parse("package://test/" + packageName));
		List<ResolveInfo> matches = pm.queryBroadcastReceivers(replaced, PackageManager.GET_INTENT_FILTERS);
		if (matches.isEmpty()) {
			throw new IllegalStateException(" Action android.intent.action.PACKAGE_REPLACED " +
					"defined in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.");
		}
		// A non-empty result is not enough; one of the matches must be PPLoggerReceiver itself,
		// since another receiver in the package could handle the action.
		boolean found = false;
		for (ResolveInfo resolveInfo : matches) {
			if("jp.evvetro.android.logger.PPLoggerReceiver".equals(resolveInfo.activityInfo.name)) {
				found = true; break;
			}
		}
		if (!found) {
			throw new IllegalStateException(" Action android.intent.action.PACKAGE_REPLACED " +
					"defined in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.");
		}

		String[] actions = new String[]{
				Intent.ACTION_BOOT_COMPLETED,
				"jp.evvetro.android.logger.action.PP_LOGGER_ACTION",
				Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED
		};
		for (String action : actions) {
			Intent intent = new Intent(action);
			intent.setPackage(packageName);
			List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
			if (list.isEmpty()) {
				throw new IllegalStateException(" Action " + action + " " +
						"in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.");
			}
			boolean present = false;
			for (ResolveInfo resolveInfo : list) {
				if("jp.evvetro.android.logger.PPLoggerReceiver".equals(resolveInfo.activityInfo.name)) {
					present = true;
					break;
				}
			}
			if (!present) {
				throw new IllegalStateException(" Action " + action + " " +
						"in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.");
			}
		}
	}

	/**
	 * Reads the bundled default config and checks exact membership of key among the "|"-separated
	 * names in data_source. For example, "gps|wifi" with key "wifi" gives true and with key "wi"
	 * gives false.
	 */
	public static boolean getDataSourceCfg(Context context, String key) {
		boolean res = false;
		synchronized(syncObj) {
			final String PPLOGGER_DEFAULT_CFG = "pplogger/default.cfg";
			Properties prop = PPLoggerCfgManager.getCfgFileContents(context, PPLOGGER_DEFAULT_CFG);
			String data_source = prop.getProperty("data_source");
			String[] dataAry = data_source.split("\\|");
			HashSet<String> hs = new HashSet<String>( Arrays.asList(dataAry));
			res = hs.contains(key);
		}
		return res;
	}

	/**
	 * A null context throws IllegalArgumentException. Only the first call builds the instance and
	 * may start tasks.
	 */
	public static PPLogger getLogger(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("context is null.");
		}
		synchronized(syncObj) {
			if(PPLogger.logger == null) {
				PPLogger.logger = new PPLogger(context);
				// Tasks are started here only when the stored enable flag is already true, so an
				// enabled state kept in configuration resumes on first access.
				boolean current = PPLoggerCfgManager.getManager(context).getSysValue("logger_enable");
				if(current) {
					PPLoggerReceiverControl.startAllTask(context);
				}
			} else {
				PPLogger.logger.context = context;
			}
			return PPLogger.logger;
		}
	}

	/**
	 * An invalid key, judged by the plural-source validator, leaves the configuration unchanged
	 * and does not restart tasks.
	 */
	public final void setDataSources(String key) {
		synchronized(syncObj) {
			PPLoggerDataSourcesValidatorFactory dataSourceFactory = new PPLoggerDataSourcesValidatorFactory();
			PPLoggerValidationOperator po = new PPLoggerValidationOperator();
			if(!po.execute(context, dataSourceFactory, key)) {
				return;
			}

			PPLoggerCfgManager.getManager(context).setDataSource(key);
			PPLoggerReceiverControl.startAllTask(context);
		}
	}

	/**
	 * Returns false both when validation fails and when the stored value is false, so callers
	 * cannot tell the two cases apart.
	 */
	public final boolean getDataSource(String key) {
		boolean res = false;
		synchronized(syncObj) {
			PPLoggerDataSourcesValidatorFactory dataSourceFactory = new PPLoggerDataSourcesValidatorFactory();
			PPLoggerValidationOperator po = new PPLoggerValidationOperator();
			if(!po.execute(context, dataSourceFactory, key)) {
				return res;
			}

			res = PPLoggerCfgManager.getManager(context).getSysValue(key);
		}

		return res;
	}

	public final void setDataSource(String key, boolean enable) throws IllegalStateException {
		synchronized(syncObj) {
			PPLoggerDataSourceValidatorFactory dataSourceFactory = new PPLoggerDataSourceValidatorFactory();
			PPLoggerValidationOperator po = new PPLoggerValidationOperator();
			if(!po.execute(context, dataSourceFactory, key)) {
				return;
			}

			// A failure to store the value is swallowed, yet tasks are still restarted below.
			try {
				PPLoggerCfgManager.getManager(context).setSysValue(key, enable);
			} catch(Exception e) {

			}
			PPLoggerReceiverControl.startAllTask(context);
		}
	}

	public final String getAppAuthKey() {
		synchronized(syncObj) {
			return PPLoggerCfgManager.getManager(context).getAppAuthKey();
		}
	}

	@Deprecated
	public final void setAppAuthKey(String key) {
		synchronized(syncObj) {
			PPLoggerCfgManager.getManager(context).setAppAuthKey(key);
		}
	}

	/**
	 * Order matters: the auth key and sources are stored before start reads the configuration.
	 */
	@Deprecated
	public final void start(String key, String sources) throws IllegalStateException, IllegalArgumentException {
		this.setAppAuthKey(key);
		this.setDataSources(sources);
		this.start();
	}

	public final void start() throws IllegalStateException {
		synchronized(syncObj) {
			final String KEY_OPTIN = "optin";
			final String KEY_OPTINFLAG = "optin_flag";

			String key = this.getUserData(KEY_OPTIN);
			boolean isDisplayFlag = PPLoggerCfgManager.getManager(context).getOptinDisplayFlag(KEY_OPTINFLAG);

			Intent oIntent;
			Class<?> cls = null;
			// The opt-in screen is shown only when user data "optin" is "true" and the display
			// flag is unset. For example, "true" with the flag false opens the activity, while
			// "false" or no value enables logging directly.
			if(key != null && "true".equals(key) && !isDisplayFlag) {
				try {
					cls = this.context.getClassLoader().loadClass("jp.evvetro.android.logger.activity.PPLoggerOptinActivity");
				} catch (ClassNotFoundException e) {
					PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
				} catch (Exception e) {
					PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
				}
				oIntent = new Intent(this.context, cls);
				// NEW_TASK is needed because the held context may not be an Activity.
				oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(oIntent);
			} else {
				try {
					// The enable flag is stored before tasks start, so getStartFlag and a later
					// getLogger see it as on.
					PPLoggerCfgManager.getManager(context).setSysValue("logger_enable", true);
				} catch(Exception e) {

				}
				PPLoggerReceiverControl.startAllTask(context);
				PPLoggerCooperationManager.getInstance(context).startScreenReceiverService();
			}
		}
	}

	public final void stop() throws IllegalStateException {
		synchronized(syncObj) {
			// Tasks stop before the flag is cleared; failures clearing the flag or stopping the
			// screen service are swallowed.
			PPLoggerReceiverControl.stopAllTask(context);
			try {
				PPLoggerCfgManager.getManager(context).setSysValue("logger_enable", false);
				PPLoggerCooperationManager.getInstance(context).stopScreenReceiverService();
			} catch(Exception e) {

			}
		}
	}

	public final void setUserData(String key, String value) {
		synchronized(syncObj) {
			PPLoggerCfgManager.getManager(context).setUserData(key, value);
		}
	}

	public final void setOptin(boolean optinFlag) {
		// Stored as the string "true" or "false" under "optin", the form start compares against.
		setUserData("optin", String.valueOf(optinFlag));
	}

	public final HashMap<String, String> getUserDataHash() {
		synchronized(syncObj) {
			return PPLoggerCfgManager.getManager(context).getUserDataHash();
		}
	}

	public final String getUserData(String key) {
		synchronized(syncObj) {
			return PPLoggerCfgManager.getManager(context).getUserData(key);
		}
	}

	public final void setCfgInterval(String key, int value) {
		// A null key is ignored. Otherwise the key gets the "_interval" suffix unless it has it
		// already, so "gps" becomes "gps_interval" and "gps_interval" stays the same. Tasks then
		// restart to use the new interval.
		if(key == null) return;
		synchronized(syncObj) {
			if(!key.endsWith("_interval")) {
				key += "_interval";
			}
			PPLoggerCfgManager.getManager(context).setCfgInterval(key, value);
			PPLoggerReceiverControl.startAllTask(context);
		}
	}

	public final int getCfgInterval(String key) {
		// A null key returns 0; otherwise the key is normalized with the same suffix rule as
		// setCfgInterval.
		if(key == null) return 0;
		synchronized(syncObj) {
			if(!key.endsWith("_interval")) {
				key += "_interval";
			}
			return PPLoggerCfgManager.getManager(context).getCfgInterval(key);
		}
	}

    public final void setAreaUpdate(boolean flag) {
		synchronized(syncObj) {
			PPLoggerCfgManager.getManager(context).setCfgAreaUpdate(flag);
		}
	}

    public final void setFlagForAddDetailLocParamToAreaLog(boolean flag) {
		synchronized(syncObj) {
			PPLoggerCfgManager.getManager(context).setCfgPointMode(flag);
		}
	}

	public final boolean getStartFlag() {
		boolean res = false;
		synchronized(syncObj) {
			// Reports the stored enable flag, not whether tasks are actually running.
			res = PPLoggerCfgManager.getManager(context).getSysValue("logger_enable");
		}
		return res;
	}

	public final void showSetting() {
		synchronized(syncObj) {
			Class<?> cls = null;
			try {
				// Class-loading failures are written to the error log rather than thrown.
				cls = this.context.getClassLoader().loadClass("jp.evvetro.android.activity.logger.PPLoggerSettingActivity");
			} catch (ClassNotFoundException e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			} catch (Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			}
			Intent oIntent = new Intent(this.context, cls);
			oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(oIntent);
		}
	}

	/**
	 * 外部連携のログを送信
	 */
	public final boolean sendCooperationLocation(Location loc, int type) {
		// Returns false when cooperation mode is off or sending throws. Send errors are written to
		// the error log rather than propagated to the caller.
		boolean res = false;
		synchronized(syncObj) {
			boolean isPutCooperationLog = PPLoggerCfgManager.getManager(context).getCfgCooperationMode();
			if (isPutCooperationLog) {
				try {
					res = PPLoggerCooperationManager.getInstance(context).sendLocationInfo(loc, type);
				} catch(Exception e) {
					PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
				}
			}
		}
		return res;
	}

	public final void setStopFlagOfErrorLog(boolean flag) {
		synchronized(syncObj) {
			try {
				// Persists whether error logging is stopped; any failure writing the preference is
				// ignored.
				new PPLoggerTCCMPreferences(this.context).commitPutStopErrorLog(flag);
			} catch(Exception e) {
				
			}
		}
	}
}
