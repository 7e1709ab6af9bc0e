/*
 * Records uncaught exceptions to a file and uploads the record on a later start. `install` first
 * parses any existing report file into a key/value map and hands it to a background `ReportTask`,
 * which posts it through `ReportSender`. It then registers a single process-wide handler that
 * chains to whichever default handler was set before. `writeCrashReport` produces the "key:value"
 * header lines plus the stack trace, and `sendReports` expects exactly that layout when it reads
 * the file back.
 */
package calvizo.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;

import calvizo.update.ReportSender;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.StreamUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	Context context;
	File reportFile;
	Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Volatile so the unlocked null check in `install` sees a fully constructed handler published
	 * by another thread.
	 */
	private static volatile CrashHandler instance;
	private String versionName;
	private int versionCode;
	private static String serverUrl = null;

	/**
	 * Returns null instead of throwing when the package lookup fails.
	 */
	protected static PackageInfo getPackageInfo2(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
		}

		return info;
	}

	/**
	 * A non-null static URL wins. Otherwise the URL comes from manifest meta-data, with a built-in
	 * default. An unknown package throws `NameNotFoundException`, which `sendReports` swallows.
	 */
	private static String getServerUrl(PackageManager pm, String packageName)
			throws PackageManager.NameNotFoundException {
		String url = serverUrl;
		if (url == null) {
			ApplicationInfo app = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle metaData = app.metaData;
			if (metaData != null) {
				url = metaData.getString("R2_SDS_SERVER_URL");
			}
			if (url == null) {
				url = "http://sds.example/sds-api";
			}
		}
		return url;
	}

	/**
	 * 未処理例外のイベントハンドラを登録します。
	 * @param context コンテキスト
	 * @param reportFile
	 *            例外情報を記録するファイル
	 */
	public static void install(Context context, File reportFile) {
		// Fast path without the lock. The check is repeated inside the lock so two racing callers
		// cannot both create and register a handler.
		if (instance != null) {
			return;
		}

		synchronized (CrashHandler.class) {
			if (instance == null) {
				try {
					if (reportFile != null && reportFile.exists()) {
						// The report left by an earlier crash is queued for upload before the new
						// handler starts overwriting the file.
						sendReports(context, reportFile);
					}

					instance = new CrashHandler(
							context.getApplicationContext(), reportFile);
					// The prior default is captured before replacement so `uncaughtException` can
					// still delegate to it.
					instance.setPreviousHandler(Thread
							.getDefaultUncaughtExceptionHandler());
					Thread.setDefaultUncaughtExceptionHandler(instance);

				} catch (Exception e) {
					if (DebugFlags.isEnabled()) {
						Log.d("r2core", "Failed to initialize R2ExceptionHanderl.", e);
					}
				}
			}
		}
	}

	/**
	 * 未処理例外のイベントハンドラをデフォルト設定値で登録します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @see #install(Context, File)
	 */
	public static void installDefault(Context context) {
		install(context, context.getFileStreamPath("R2EXCEPTION.txt"));
	}

	public static void sendReports(Context context, File reportFile) {
		BufferedReader reader = null;
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			if (pm == null || packageName == null)
				return;
			String serverUrl = getServerUrl(pm, packageName);
			serverUrl += "/report/";
			HashMap<String, String> data = new HashMap<String, String>(9);
			data.put("appIdText", packageName);

			reader = new BufferedReader(new FileReader(reportFile), 8192);
			StringBuilder errorLocationBuf = new StringBuilder(255);
			boolean collectLocation = false;
			boolean storedLocation = false;
			while (reader.ready()) {
				String line = reader.readLine();
				if (collectLocation == false) {
					// The first matching prefix wins, and the value is everything after the single
					// separator character. For example, "versionCode:42" stores "42". Header lines
					// that match nothing are dropped.
					if (line.startsWith("versionName")) {
						data.put(
								"versionName",
								line.substring("versionName".length() + 1));
					} else if (line.startsWith("versionCode")) {
						data.put(
								"versionCode",
								line.substring("versionCode".length() + 1));
					} else if (line.startsWith("deviceName")) {
						data.put(
								"deviceName",
								line.substring("deviceName".length() + 1));
					} else if (line.startsWith("modelName")) {
						data.put(
								"modelName",
								line.substring("modelName".length() + 1));
					} else if (line.startsWith("osVersion")) {
						data.put(
								"osVersion",
								line.substring("osVersion".length() + 1));
					} else if (line.startsWith("date")) {
						data.put("date", line.substring("date".length() + 1));
					} else if (line.startsWith("exceptionType")) {
						data.put(
								"exceptionType",
								line.substring("exceptionType".length() + 1));
					} else if (line.startsWith("stackTrace")) {
						// `errorName` becomes the text after the first colon, which is the
						// exception class name. Every following line is then treated as stack
						// trace.
						data.put(
								"errorName",
								line.substring(line.indexOf(':') + 1));
						collectLocation = true;
					} else if (line.contains("Exception:") || line.contains("Error:")) {
						data.put(
								"errorName",
								line.substring(0, line.indexOf(':')));
						collectLocation = true;
					}
					// Header lines, including the one that switched modes, never reach the stack
					// trace buffer.
					continue;
				}

				// Only the first collected stack frame line, trimmed, becomes errorLocation.
				if (storedLocation == false && line.trim().startsWith("at ")) {
					data.put("errorLocation", line.trim());
					storedLocation = true;
				}
				// Every collected line is kept with its newline restored, including the exception
				// message line that printStackTrace emits first.
				errorLocationBuf.append(line);
				errorLocationBuf.append('\n');
			}

			data.put("stackTrace", errorLocationBuf.toString());
			new ReportTask<Void, Void, Void>(serverUrl, data, reportFile).execute();
		} catch (Exception e) {
			// 一応握りつぶす
		} finally {
			StreamUtils.closeQuietly(reader);
		}
	}

	/**
	 * The type parameters only satisfy `AsyncTask`. The task ignores its arguments and always
	 * returns null.
	 */
	private static class ReportTask<T1, T2, T3> extends
			AsyncTask<T1, T2, T3> {
		private final String url;
		private final HashMap<String, String> data;
		private final File file;

		public ReportTask(String url, HashMap<String, String> data, File file) {
			this.url = url;
			this.data = data;
			this.file = file;
		}

		@Override
		protected T3 doInBackground(T1... args) {
			try {
				// A failed upload is silently ignored so that reporting never raises its own
				// error.
				ReportSender.send(url, data, file);
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Leaves the cached version fields untouched when no package info is available.
	 */
	private void loadVersionInfo(Context context) {
		PackageInfo info = getPackageInfo2(context);
		if (info != null) {
			versionName = info.versionName;
			versionCode = info.versionCode;
		}
	}

	public CrashHandler(Context context, File reportFile) {
		this.context = context;
		this.reportFile = reportFile;

		loadVersionInfo(this.context);
	}

	public void setPreviousHandler(Thread.UncaughtExceptionHandler previous) {
		previousHandler = previous;
	}

	protected void writeCrashReport(Thread t, Throwable e) {
		PrintWriter writer = null;
		try {
			if (reportFile.getParentFile().exists() == false) {
				reportFile.getParentFile().mkdirs();
			}
			// `FileOutputStream` truncates the file, so only the most recent crash is kept.
			writer = new PrintWriter(new FileOutputStream(reportFile));

			// Retries the lookup in case it failed when the handler was constructed.
			if (versionName == null || versionCode == 0) {
				loadVersionInfo(context);
			}

			// Version lines are written only when both values are known, so the uploaded map then
			// lacks those keys.
			if (versionName != null && versionCode != 0) {
				writer.write("versionName");
				writer.write(':');
				writer.write(versionName);
				writer.write('\n');

				writer.write("versionCode");
				writer.write(':');
				writer.write(String.valueOf(versionCode));
				writer.write('\n');
			}

			writer.write("deviceName");
			writer.write(':');
			writer.write(android.os.Build.DEVICE);
			writer.write('\n');
			writer.write("modelName");
			writer.write(':');
			writer.write(android.os.Build.MODEL);
			writer.write('\n');
			writer.write("osVersion");
			writer.write(':');
			writer.write(android.os.Build.VERSION.SDK);
			writer.write('\n');
			writer.write("date");
			writer.write(':');
			// Milliseconds since the epoch, sent upstream as the raw string.
			writer.write(String.valueOf(System.currentTimeMillis()));
			writer.write('\n');
			writer.write("exceptionType");
			writer.write(':');
			writer.write("0"); // 情報記録用なのでとりあえず0を居れておく
			writer.write('\n');
			// The class name on this header line is what `sendReports` turns into `errorName`.
			writer.write("stackTrace");
			writer.write(':');
			writer.write(e.getClass().getName());
			writer.write('\n');
			e.printStackTrace(writer);
			writer.flush();
		} catch (Exception crashFailed) {
			Log.w("r2core", crashFailed);
		} finally {
			StreamUtils.closeQuietly(writer);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The report is written synchronously before delegating, since the delegate may end the
		// process.
		writeCrashReport(t, e);
		// With no previous handler, nothing else runs after the report is written.
		if (previousHandler != null) {
			previousHandler.uncaughtException(t, e);
		}
	}
}
