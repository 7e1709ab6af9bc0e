/*
 * Runs as a daily scheduled task that saves the batch time and triggers a dispatcher request, and
 * its sendLog uploads stored log records and clears them from the local stores. Every upload goes
 * through uploadAndHandleResults. That method deletes records the server reports as sent and marks
 * or archives the ones it rejects. It books a retry alarm through LogAlarmScheduler when a full
 * send leaves records behind. Error logs live in RecordStore and are sent under type "ppm2_error";
 * other logs live in RecordStore2.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.database.RecordStore2;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.dispatch.LogUploader;
import jp.evvetro.android.obfuscated.dispatch.RequestDispatcher;
import jp.evvetro.android.obfuscated.dispatch.UploadResult;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

public class PrepareFeedbackTask extends ScheduledTask
  implements Serializable
{
  private static final long serialVersionUID = -695909099608651295L;
/**
 * Each of these types gets its last-send time stamped after a successful full upload.
 */
private final String[] logTypes = {
		  "visit",
		  "arrive",
		  "depart",
		  "servicestart",
		  "CLICK",
		  "IMP",
		  "at",
		  "left",
		  "location",
		  "to_be_location",
		  "visit_wifi",
		  "arrive_wifi",
		  "depart_wifi",
		  "servicestart_wifi",
		  "servicestart_geo"
};

  @Override
  public final long getRetryInterval()
  {
    return 60000L;
  }

  @Override
  public final long getRepeatInterval()
  {
    // 86,400,000 ms is 24 hours.
    return 86400000L;
  }

  @Override
  public final String getTaskName()
  {
    return "prepare.send.feedback.task";
  }

  @Override
  public final int run(Context context) {
    BatchTimeStore.saveTime(context, "batch.feedback", new Date().getTime());

    try
    {
      // Failures are swallowed, so the task still returns 1 and the batch time stays saved.
      RequestDispatcher.getInstance(context).request((String) null);
    }
    catch (Exception localException)
    {
    }

    return 1;
  }

  public final boolean sendLog(Context context, String type, long logId)
  {
    List<EntryRecord> entries;
    if (type == null) {
      entries = RecordStore2.getAllRecords(context);
      if ((entries != null) && (entries.size() > 0)) {
        // A failed upload returns early, so neither the timestamps nor the error-log send below
        // happen.
        if (!uploadAndHandleResults(context, entries, null)) {
          return false;
        }
        for (String t : logTypes) {
          LogPrefs.saveLastTime(context, t, DateUtils.toMillis(new Date()));
        }
      }
      long youbiTimeMin = MemberStore.getErrorLogSendInterval(context);
      long lastSendTime = LogPrefs.getLastLogTime(context, "ppm2_error");
      boolean skipErrorLogSend = false;
      // Without an interval or a previous send time, no gate applies and error logs go out now.
      if ((0L != youbiTimeMin) && (0L != lastSendTime)) {
        skipErrorLogSend = true;

        long nowTime = DateUtils.toMillis(new Date());

        // The stored interval is in seconds: 86400 becomes 86,400,000 ms, so error logs go out
        // again once 86,100,000 ms (23 h 55 min) have passed.
        long intervalTime = youbiTimeMin * 1000L;

        String message = "#### \u73fe\u5728\u6642\u523b now:" + nowTime + " \u30a8\u30e9\u30fc\u30ed\u30b0\u6700\u7d42\u9001\u4fe1\u65e5\u4ed8:" + lastSendTime + " \u30a8\u30e9\u30fc\u30ed\u30b0\u9001\u4fe1\u9593\u9694:" + intervalTime;
        Logger.trace();

        // send error logs once the interval (less five minutes) has passed, or if the clock went back
        if ((nowTime - lastSendTime >= intervalTime - 300000L) || (nowTime - lastSendTime < 0L))
        {
          skipErrorLogSend = false;
        }
      }
      if (!skipErrorLogSend) {
        entries = RecordStore.getAllEntries(context);
        if ((entries != null) && (entries.size() > 0)) {
          if (!uploadAndHandleResults(context, entries, "ppm2_error")) {
            return false;
          }
          LogPrefs.saveLastTime(context, "ppm2_error", DateUtils.toMillis(new Date()));
        }
      }
    }
    else {
      // A non-negative id sends only that one record, or nothing if it is not found; a negative id
      // sends every record of the type.
      if (0L <= logId) {
        entries = new ArrayList<EntryRecord>();
        EntryRecord e = RecordStore2.findRecord(context, logId);
        if (e != null) {
          entries.add(e);
        }
      }
      else {
        entries = RecordStore2.findRecords(context, type);
      }
      if ((entries != null) && (entries.size() > 0)) {
        if (!uploadAndHandleResults(context, entries, type)) {
          return false;
        }
        LogPrefs.saveLastTime(context, type, DateUtils.toMillis(new Date()));
      }
    }

    return true;
  }

  /**
   * Returns true only when the upload produced a result whose status is anything but "false"
   * (ignoring case); an exception from the upload is reported through LocationEventSender and
   * counts as failure.
   */
  private static boolean uploadAndHandleResults(Context context, List<EntryRecord> recordList, String type)
  {
    boolean retry = false;
    UploadResult result = null;
    try {
      result = LogUploader.uploadLogs(context, recordList, type);
    } catch (Exception e) {
      LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
    }

    if (result != null) {
      if ("false".equalsIgnoreCase(result.getStatus())) {
        List<Long> errorList = result.getErrorIds();
        if ("ppm2_error".equals(type)) {
          for (Long errorId : errorList)
            RecordStore.markFailed(context, errorId.longValue());
        }
        else {
          for (Long errorId :errorList)
            RecordStore2.archiveRecord(context, errorId);
        }
      }
      else
      {
        retry = true;
      }

      // Sent ids are deleted whatever the status, so a partial upload still frees what got
      // through; with a null type, 10 records with 7 sent leave 3 and book the one-hour general
      // alarm.
      List<Long> sentList = result.getSentIds();
      if (sentList.size() > 0) {
        if ("ppm2_error".equals(type))
          for (Long sentId : sentList)
            RecordStore.removeEntry(context, sentId.longValue());
        else {
          for (Long sentId : sentList) {
            RecordStore2.deleteRecord(context, sentId);
          }
        }
      }
      // some records were not sent: schedule another attempt
      if ((type == null) && (recordList.size() - sentList.size() > 0))
        LogAlarmScheduler.getInstance(context).scheduleLogAlarm();
    }
    return retry;
  }
}
