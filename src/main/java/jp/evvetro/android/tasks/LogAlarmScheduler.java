/*
 * Schedules a one-shot wake-up alarm that broadcasts "send_log_alarm" to PPScheduleReceiver. A
 * single instance, created and used under the shared LOCK, holds the context. The no-argument
 * overload asks for a general send one hour ahead, while a typed call picks a random delay of up
 * to an hour. The request code and the intent type together decide which earlier alarm a new call
 * replaces.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.preference.AlarmLogger;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;

public final class LogAlarmScheduler
{
  private static final Object LOCK = new Object();
  private static LogAlarmScheduler instance;
  private Context context;

  private LogAlarmScheduler(Context paramContext)
  {
    this.context = paramContext;
  }

  /**
   * Only the first caller's context is kept; contexts passed on later calls are ignored.
   */
  public static synchronized LogAlarmScheduler getInstance(Context paramContext)
  {
    synchronized (LOCK)
    {
      if (instance == null)
        instance = new LogAlarmScheduler(paramContext);
      LogAlarmScheduler localLogAlarmScheduler = instance;
      return localLogAlarmScheduler;
    }
  }

  public final boolean scheduleLogAlarm()
  {
	  return scheduleLogAlarm(null, -1);
  }

  public final boolean scheduleLogAlarm(String type, long logId)
  {
    if (this.context == null)
      return false;
    
    synchronized (LOCK)
    {
      try
      {
        AlarmManager localAlarmManager = (AlarmManager)this.context.getSystemService("alarm");
        long timeInMillis;
        if (type == null) {
        	Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
            // Calendar field 10 is HOUR, so the alarm is set one hour from now.
            localCalendar.add(10, 1);
            timeInMillis = localCalendar.getTimeInMillis();
        }
        else {
            // random delay of up to one hour, in seconds
            int seed = new Random().nextInt(3600 + 1);
            Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
            // Field 13 is SECOND; seed runs from 0 to 3600, so the alarm fires anywhere from now
            // to one hour later.
            localCalendar.add(13, seed);
            timeInMillis = localCalendar.getTimeInMillis();
        }
        
        Intent receiverIntent = new Intent(this.context, PPScheduleReceiver.class);
        receiverIntent.setAction("send_log_alarm");
        receiverIntent.setPackage(this.context.getPackageName());
        // Intent matching compares the type, so different log ids get distinct PendingIntents: ids
        // 5 and 6 under "IMP" give two alarms instead of one overwriting the other.
        receiverIntent.setType(String.valueOf(logId));
        receiverIntent.putExtra("intent_key_send_log_type", type);
        receiverIntent.putExtra("intent_key_send_log_id", logId);

        // Any type other than IMP or null keeps -349, the code CLICK also uses.
        int requestCode = -349;
        if (type == null) {
        	requestCode = -359;
        } else if ("IMP".equals(type)) {
        	requestCode = -354;
        } else if ("CLICK".equals(type)) {
        	requestCode = -349;
        }

        PendingIntent paramPendingIntent = PendingIntent.getBroadcast(this.context, requestCode, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Calling set again with a matching PendingIntent replaces its earlier alarm, and
        // FLAG_UPDATE_CURRENT refreshes its extras, so repeated calls reschedule rather than
        // stack.
        localAlarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, paramPendingIntent);
        if (MetaDataFlags.isSdkDevelopFlag(this.context))
          AlarmLogger.logScheduledAlarm(this.context, timeInMillis, type, logId);

        return true;
      } catch (Exception localException) {
        localException.printStackTrace();
      }
      return false;
    }
  }
}
