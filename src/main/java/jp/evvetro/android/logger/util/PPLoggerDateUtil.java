package jp.evvetro.android.logger.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付関連Util
 *
 */
public class PPLoggerDateUtil {
	/** yyyy/MM/dd HH:mm:ss形式：yyyy/MM/dd HH:mm:ss */
	public final static String PP_DATE_FORMAT_YYYYMMDDHHMMSS_SLASH = "yyyy/MM/dd HH:mm:ss";
	/** yyyyMMdd形式：yyyyMMdd */
	public final static String PP_DATE_FORMAT_YYYYMMDD = "yyyyMMdd";
	/** HHmmss形式 */
	public final static String PP_DATE_FORMAT_HHMMSS = "HHmmss";
	
	/**
	 * 現在日時を指定フォーマットにして返す<br>
	 * 取得日時は内部で取得する
	 * @param format 変換フォーマット
	 * @return String 変換後日時
	 * <br>
	 * 	formatの内容が存在しない場合はnullを返す
	 */
	public static String getFormattedStringCurrentDate(String format) throws Exception{
		
		String ret = null;
		
		if(!TextUtils.isEmpty(format)){
			
			// Locale.US keeps digits and any month or day names the same on every device locale. A
			// new formatter per call means no SimpleDateFormat instance is shared between threads.
			SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
			ret = fmt.format(new Date());
		}
		
		return ret;
	}
	
	/**
	 * 指定日時の文字列を指定フォーマットで解析して返す
	 * @param date 解析対象の日時文字列
	 * @param format 変換フォーマット
	 * @return Date 変換後日時
	 * <br>
	 * 	以下の場合nullを返す<br>
	 * 	1.dateが存在しない場合<br>
	 * 	2.formatの内容が存在しない場合
	 * @throws ParseException 解析失敗時
	 */
	public static Date getFormattedDate(String date , String format) throws ParseException{
		
		Date ndate = null;
		
		if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(format)){
			
			SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
			// The formatter is lenient by default, so out-of-range fields roll over instead of
			// failing: with "yyyyMMdd", "20231301" parses as January of the following year.
			ndate = fmt.parse(date);
		}
		
		return ndate;
	}

	/**
	 * Calendarの時分秒および、ミリ秒を0クリアしたCalendarの返します。
	 * @param cal 対象のCalendar
	 * @return 0クリアしたCalendar、calがnullの場合はnull
	 */
	public static Calendar getZeroClearCalendar(Calendar cal){
		
		if(cal ==null){
			return null;
		}
		else{
			
			// This clears the passed Calendar in place and returns that same instance. AM_PM and
			// HOUR are cleared together with HOUR_OF_DAY so that no remaining hour field puts the
			// time back.
			cal.clear(Calendar.AM_PM);
			cal.clear(Calendar.HOUR);
			cal.clear(Calendar.HOUR_OF_DAY);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			
			return cal;
		}
	}
}
