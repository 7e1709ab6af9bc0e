/*
 * Reads and writes the logger's settings. A read falls back from the saved preference to the
 * bundled default file, loaded once per instance, and then to a hard default. Most failures are
 * logged through PPLoggerErrorLogTask instead of thrown; setSysValue is the one method declared to
 * throw. getManager builds a new instance on each call.
 */
package jp.evvetro.android.logger;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.preferences.PPLoggerSharedPreferences;

/**
 * Logger設定管理
 * <br>設定値はSharedPreferences "pp_logger_cfg" に保存する。未保存の値はアセット pplogger/default.cfg の値を使う。
 */
public final class PPLoggerCfgManager extends PPLoggerSharedPreferences {

	/** 設定可能なデータソース */
	public static final List<String> DATA_SOURCES = Arrays.asList("auto", "location", "gps", "network", "wifi");

	/**
	 * All settings share this preferences file, and each data-source name is stored as its own
	 * boolean key beside the fixed keys below.
	 */
	private static final String PREFERENCES_NAME = "pp_logger_cfg";
	private static final String DEFAULT_CFG = "pplogger/default.cfg";
	private static final String KEY_DATA_SOURCE = "data_source";
	private static final String KEY_APP_AUTH_KEY = "app_auth_key";
	private static final String KEY_USER_DATA = "user_data";
	private static final String KEY_AREA_UPDATE = "area_update";
	private static final String KEY_POINT_MODE = "point_mode";
	private static final String KEY_COOPERATION_MODE = "cooperation_mode";

	private final Context context;
	private final Properties defaults;

	private PPLoggerCfgManager(Context context) {
		super(context, PREFERENCES_NAME);
		this.context = context;
		// The default file is read here, so a missing or unreadable asset leaves defaults empty
		// and each getter falls to its hard default.
		this.defaults = getCfgFileContents(context, DEFAULT_CFG);
	}

	public static PPLoggerCfgManager getManager(Context context) {
		// There is no caching: each call reads the asset again.
		return new PPLoggerCfgManager(context);
	}

	/**
	 * アセットの設定ファイルを読み込む。読めない場合は空のPropertiesを返す。
	 */
	public static Properties getCfgFileContents(Context context, String path) {
		Properties prop = new Properties();
		try {
			InputStream in = context.getAssets().open(path);
			// The inner finally closes the stream even when load fails; the outer catch then logs,
			// and a partly filled or empty Properties is returned.
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
		return prop;
	}

	/**
	 * 真偽値の設定を返す。未保存のデータソースは既定設定の data_source に含まれるかを返す。
	 */
	public boolean getSysValue(String key) {
		boolean def = false;
		if (DATA_SOURCES.contains(key)) {
			// For example, data_source=gps|wifi in the default file makes gps and wifi default to
			// true and auto to false. Keys outside DATA_SOURCES default to false.
			def = Arrays.asList(defaults.getProperty(KEY_DATA_SOURCE, "").split("\\|")).contains(key);
		}
		return readBoolean(key, def);
	}

	public void setSysValue(String key, boolean value) throws Exception {
		commitPutBoolean(key, value);
	}

	/**
	 * "|"区切りのデータソースを有効にし、含まれないデータソースを無効にする
	 */
	public void setDataSource(String sources) {
		// Every known source is written, so one left out of the string is switched off. For
		// example, "gps|network" stores gps and network true and auto, location and wifi false.
		// Unknown names are ignored, and a failed write is logged while the loop goes on.
		List<String> enabled = Arrays.asList(sources.split("\\|"));
		for (String source : DATA_SOURCES) {
			writeBoolean(source, enabled.contains(source));
		}
	}

	public String getAppAuthKey() {
		return readString(KEY_APP_AUTH_KEY);
	}

	public void setAppAuthKey(String key) {
		try {
			commitPutString(KEY_APP_AUTH_KEY, key);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
	}

	/**
	 * オプトイン画面を表示済みか
	 */
	public boolean getOptinDisplayFlag(String key) {
		return readBoolean(key, false);
	}

	public void setUserData(String key, String value) {
		// The whole map is decoded, one entry is changed and the full map is stored back as JSON;
		// a null value removes the key.
		HashMap<String, String> hash = getUserDataHash();
		if (value == null) {
			hash.remove(key);
		} else {
			hash.put(key, value);
		}
		try {
			commitPutString(KEY_USER_DATA, new JSONObject(hash).toString());
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
	}

	public HashMap<String, String> getUserDataHash() {
		HashMap<String, String> hash = new HashMap<String, String>();
		String json = readString(KEY_USER_DATA);
		// No saved JSON gives an empty map. Malformed JSON is logged, and any entries read before
		// the error are still returned.
		if (json == null) {
			return hash;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				hash.put(key, obj.getString(key));
			}
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
		return hash;
	}

	public String getUserData(String key) {
		return getUserDataHash().get(key);
	}

	/**
	 * 取得間隔(分)を保存する
	 */
	public void setCfgInterval(String key, int value) {
		try {
			commitPutInt(key, value);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
	}

	/**
	 * 取得間隔(分)を返す。未保存なら既定設定の値、それもなければ0。
	 */
	public int getCfgInterval(String key) {
		int def = 0;
		try {
			// The default is parsed before the preference is read. If the default is not a number,
			// the catch returns 0 even when a value was saved. For example, a key absent from both
			// gives 0, and a default of 15 with nothing saved gives 15.
			def = Integer.parseInt(defaults.getProperty(key, "0").trim());
			return getInt(key, def);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
		// If getInt fails, def already holds the parsed default, which is returned.
		return def;
	}

	public void setCfgAreaUpdate(boolean flag) {
		writeBoolean(KEY_AREA_UPDATE, flag);
	}

	public void setCfgPointMode(boolean flag) {
		writeBoolean(KEY_POINT_MODE, flag);
	}

	/**
	 * 位置情報を連携先(alog)へ渡すか。既定設定の cooperation_mode による。
	 */
	public boolean getCfgCooperationMode() {
		// Boolean.parseBoolean treats anything but "true" in any letter case as false, so a
		// missing key in the default file gives false.
		return readBoolean(KEY_COOPERATION_MODE, Boolean.parseBoolean(defaults.getProperty(KEY_COOPERATION_MODE, "false").trim()));
	}

	/**
	 * A failing read is logged and the given default is returned, so callers never see the
	 * exception.
	 */
	private boolean readBoolean(String key, boolean def) {
		try {
			return getBoolean(key, def);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			return def;
		}
	}

	private void writeBoolean(String key, boolean value) {
		try {
			commitPutBoolean(key, value);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}
	}

	/**
	 * A failing read is logged and yields null, which getUserDataHash treats as no saved data.
	 */
	private String readString(String key) {
		try {
			return getString(key);
		} catch (Exception e) {
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			return null;
		}
	}
}
