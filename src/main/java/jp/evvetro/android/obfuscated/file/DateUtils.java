/*
 * Static helpers convert between Date, epoch milliseconds and formatted strings, measure gaps
 * between two instants with negative results clamped to 0, and test whether the current time lies
 * in a daily HH:mm window. Every formatter is a new SimpleDateFormat built per call with
 * Locale.US, so no formatter state is shared between callers and month and day names do not follow
 * the device locale. The parse-and-diff methods chain through parseDate and diffMillis, which
 * return null and 0 on missing input instead of throwing.
 */
package jp.evvetro.android.obfuscated.file;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

	/**
	 * 現在時刻からの時間を取得
	 * @param amount 秒数
	 * @return 現在時刻に加算してミリ秒に変換したもの
	 * @throws IllegalArgumentException
	 */
	public static long addSecondsFromNow(int amount) throws IllegalArgumentException {
		// Adds the offset to the current wall-clock time through Calendar, so a negative amount
		// gives a past instant; e.g. amount 60 gives now plus 60000 ms.
		Calendar pastDate =  Calendar.getInstance();
		pastDate.setTimeInMillis(System.currentTimeMillis());
		pastDate.add(Calendar.SECOND, amount);
		return pastDate.getTimeInMillis();
	}
	
    /**
     * Date型の日付をミリ秒に変換（nullの場合は0）
     * @param date
     */
    public static long toMillis(Date date) {
        // A null date maps to 0, so callers cannot tell it apart from a date at the epoch.
        return null == date ? 0
                           : date.getTime();
    }

    /**
     * 第1引数の日付から第2引数の日付を引いた間隔を取得(ミリ秒)
     * 負の場合は0
     */
    public static long diffMillis(Date currentTime, Date date) {
    	long targetMillis = 0;
        if(currentTime != null && date != null) {
        	long current = currentTime.getTime();
        	long target = date.getTime();
        	// The result is first minus second, and a later second date clamps to 0; e.g. 10:00
        	// minus 10:05 gives 0, not -300000.
        	targetMillis = current - target;
        	if(targetMillis < 0){
        		targetMillis = 0;
        	}
        }
        return targetMillis;
    }
        

    /**
     * 現在日時を「E, dd MMM yyyy HH:mm:ss Z」のフォーマットで返す
     */
    public static String formatCurrentDate() {
    	// Z renders the local offset in +hhmm form for the current instant.
    	SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * 現在日時を任意のフォーマットで表示
     * @param format
     */
    public static String formatNow(String format) {
    	// An empty or null pattern returns null before the SimpleDateFormat constructor can reject
    	// it.
    	if (TextUtils.isEmpty(format)) {
    		return null;
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(new Date());
    }

    /**
     * 任意のフォーマットで日時変換する（dateがnullの場合は現在日時）
     * @param date
     */
    public static String formatDate(Date date, String format) {
    	// A null date is replaced by now before the format check, but an empty format still
    	// returns null.
    	Date targetDate = null != date ? date : new Date();
    	if (TextUtils.isEmpty(format)) {
    		return null;
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(targetDate);
    }
    
    /**
     * 任意のフォーマットでDateに変換します
     * @param date
     */
    public static Date parseDate(String date, String format) throws ParseException {
    	if (TextUtils.isEmpty(date) || TextUtils.isEmpty(format)) {
    		return null;
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Parses in the device default time zone; text that does not match throws ParseException,
        // and DateFormat.parse may leave trailing text unused.
        return sdf.parse(date);
    }

    /**
     * 任意のフォーマットでミリ秒に変換する
     * @param date
     * @throws ParseException
     */
    public static long parseToMillis(String date, String format) throws ParseException {
        long millis = 0;
    	// Empty input yields 0, the same value as the epoch, while text that does not match still
    	// throws ParseException instead of returning 0.
    	if (TextUtils.isEmpty(date) || TextUtils.isEmpty(format)) {
    		return millis;
    	}
        Date parseDate = parseDate(date, format);
        if (null != parseDate) {
            millis = parseDate.getTime();
        }
        return millis;
    }

    /**
     * 第1引数の日付から第2引数の日付を引いた間隔を取得(秒)
     * 負の場合は0
     */
    public static long diffSeconds(Date currentTime, Date date) {
        long diff = 0;
        if (currentTime != null && date != null) {
            diff = currentTime.getTime() - date.getTime();
            if (0 <= diff) {
                // Whole seconds are truncated, so a 1999 ms gap gives 1.
                diff = TimeUnit.MILLISECONDS.toSeconds(diff);
            } else {
                diff = 0; 
            }
        }
        return diff;
    }
    
    /**
     * 現在のタイムゾーンを取得します
     */
    public static String currentTimezoneOffset () {
    	String offset = "";
    	try {
			// Z yields an offset such as +0900 for the current instant, so daylight saving at this
			// moment is reflected; on failure the empty string is returned.
			SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
			offset = sdf.format(new Date());
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.c();
		}
		return offset;
    }
    
    /**
     * UTCの現在時刻を任意のフォーマットで返す
     * @param format
     */
    public static String formatUtcNow(String format) {
    	if (TextUtils.isEmpty(format)) {
    		return null;
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    	// Setting the zone to UTC makes the output show UTC wall time whatever the device zone is.
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return sdf.format(new Date());
    }
    
    /**
     * 引数の日付として解析し、現時点の時刻から何ミリ秒差があるかを返す
     * @param requestTime
     * @throws ParseException
     */
    public static long millisSinceParsed(String requestTime) throws ParseException {
    	long sub = 0;
    	if (TextUtils.isEmpty(requestTime)) {
    		return sub;
    	}
    	Date currentTime = new Date();
    	// 出力フォーマットが決め打ちのパース用
    	Date parsedTime = parseDate(requestTime, "yyyy/MM/dd HH:mm:ss.SSS");
        // Gives the time elapsed since the parsed instant, or 0 when that instant lies in the
        // future.
        sub = diffMillis(currentTime, parsedTime);
        return sub;
    }

    /**
     * 引数の日付を任意のフォーマットで解析し、現時点の時刻からその日付まで何ミリ秒あるかを返す（過ぎている場合は0）
     * @param requestTime
     * @param dateFormat SimpleDateFormat compatible pattern
     * @throws ParseException
     */
    public static long millisSinceDate(String requestTime, String dateFormat) throws ParseException {
    	long sub = 0;
    	if (TextUtils.isEmpty(requestTime)) {
    		return sub;
    	}
    	Date currentTime = new Date();
    	Date parsedTime = parseDate(requestTime, dateFormat);
        // The arguments are swapped relative to millisSinceParsed, giving the time left until the
        // parsed date, or 0 once it has passed; an empty format makes parseDate return null, which
        // also yields 0.
        sub = diffMillis(parsedTime, currentTime);
        return sub;
    }
    
    /**
     * UTCの日付として解析し、現時点の時刻から何ミリ秒差があるかを返す
     * @param requestTime
     * @throws ParseException
     */
    public static long diffFromUtcNow(String requestTime) throws ParseException {
    	long sub = 0;
    	if (TextUtils.isEmpty(requestTime) || TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
    		return sub;
    	}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	// Formatting now in UTC and reparsing that text in the default zone gives a Date whose
    	// local fields hold UTC wall time; because requestTime is parsed the same way, the two are
    	// compared as UTC wall clocks, e.g. a request at 10:00:00.000 against UTC now 10:00:05.000
    	// gives 5000.
    	String currentTimeStr = sdf.format(new Date());
    	Date currentTime = parseDate(currentTimeStr, "yyyy/MM/dd HH:mm:ss.SSS");

    	// 出力フォーマットが決め打ちのパース用
    	Date parsedTime = parseDate(requestTime, "yyyy/MM/dd HH:mm:ss.SSS");
        sub = diffMillis(currentTime, parsedTime);
        return sub;
    }
    
    /**
     * 指定時刻が期間内であるかのチェックを行います
     * 期間外の場合は、falseとする
     * 数値ではない場合は、期間外とする
     * @param start 期間開始
     * @param end 期間終了
     */
    public static boolean isInTimeRange(final String start, final String end) {
    	if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
    		return false;
    	}
    	// 00:00 to 00:00 is treated as no window, not as a whole day.
    	if ("00:00".equals(start) && "00:00".equals(end)) {
    		return false;
    	}
    	try {
    		// 期間内であるかのチェック
    		Calendar now = Calendar.getInstance();
    		Calendar startCal, endCal;
    		
    		String[] startArray = start.split(":");
    		
    		startCal = Calendar.getInstance();
    		// Both bounds copy the same now, so they fall on today's date and keep now's
    		// milliseconds; only hour, minute and second are replaced.
    		startCal.setTimeInMillis(now.getTimeInMillis());
    		startCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startArray[0]));
    		startCal.set(Calendar.MINUTE, Integer.valueOf(startArray[1]));
    		startCal.set(Calendar.SECOND, 0); // 秒は切捨て

    		String[] endArray = end.split(":");
    		endCal = Calendar.getInstance();
    		endCal.setTimeInMillis(now.getTimeInMillis());
    		endCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endArray[0]));
    		// Calendar is lenient by default, so minute 59 plus 1 rolls into the next hour; e.g.
    		// end 23:59 becomes 00:00 of the next day.
    		endCal.set(Calendar.MINUTE, Integer.valueOf(endArray[1]) + 1); // XX分の0秒～XX分の59秒を含むため、1分プラス
    		endCal.set(Calendar.SECOND, 0); // 秒は切捨て

    		// For 23:00 to 08:00, start 23:00 is after end 08:01, so the window wraps midnight and
    		// now is outside only when it lies strictly between 08:01 and 23:00.
    		if (startCal.after(endCal)) {
    			// 23:00から 8:00 といった場合
    			if (now.after(endCal) && now.before(startCal)) {
    				return false;
    			} else {
    				return true;
    			}
    		} else {
    			// 23:00から 23:59 といった場合
    			if (now.after(startCal) && now.before(endCal)) {
    				return true;
    			} else {
    				return false;
    			}
    		}
    	} catch(NumberFormatException e) {
    		// A non-numeric hour or minute, such as a:30, ends here as outside the window.
    		return false;
    	}
    }
}
