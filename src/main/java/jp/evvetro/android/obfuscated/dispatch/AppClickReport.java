/*
 * Builds the report URL for an app click: the common parameters from BaseReport, then the tccm
 * value, the fixed CLICK_APP action and, if present, the notification ID.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

public final class AppClickReport extends BaseReport {

   // 　通知ID
   private final String notificationId;
   
   public AppClickReport(Context context, String notificationId) {
      super(context);
      this.notificationId = notificationId;
   }
   
   @Override
   protected final void addParams() {
      builder.appendQueryParameter("cp_tccm", getTccm());
      builder.appendQueryParameter("cp_act", "CLICK_APP");
      // A null ID leaves cp_nid out of the query entirely.
      if (notificationId != null) {
    	  builder.appendQueryParameter("cp_nid", notificationId);
      }
   }

   /**
    * {@inheritDoc}
    * @return プッシュ通知時の識別タイプ
    */
   @Override
   protected final String getType() {
      return "call_notification";
   }
}
