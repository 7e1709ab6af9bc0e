/*
 * Builds the report URL for a push notification action, sending the caller's action plus whichever
 * of the ID, title, message, push type and detection fields are non-null. Its cp_type is either
 * call_notification or ibeacon_act depending on the callNotification flag. The constructor honours
 * that flag only when a notification ID is given.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.net.Uri;

public final class PushNotificationReport extends BaseReport {

   // 　通知ID
   private final String notificationId;

   //　タイトル
   private final String title;
   
   //　メッセージ
   private final String message;
   
   //　アクション
   private final String action;

   private boolean callNotification = false;
   
   private String pushType;
   private String detectKind;
   private String detectTagId;
   private String detectId;
   
   public PushNotificationReport(Context context, String notificationId, String title,
                                 String message, String action, boolean callNotification
                                 , String pushType, String detectKind, String detectTagId
                                 , String detectId) {
      super(context);
      this.notificationId = notificationId;
      this.title          = title;
      this.message        = message;
      this.action         = action;
      // A null notification ID also discards pushType and the detection fields, leaving them null
      // so that addParams() omits them.
      if (notificationId != null) {
         if (callNotification) {
            this.callNotification = callNotification;
            // super() already wrote cp_type while callNotification was still false, so it was
            // recorded as ibeacon_act. The builder is replaced and the common parameters are
            // rewritten so that cp_type becomes call_notification; their time, date and random
            // values are regenerated as well.
            builder = new Uri.Builder();
            appendCommonParams();
         }
         this.pushType  = pushType;
         this.detectKind = detectKind;
         this.detectTagId  = detectTagId;
         this.detectId = detectId;
      }
   }
   
   @Override
   protected final void addParams() {
      builder.appendQueryParameter("cp_tccm", getTccm());
      builder.appendQueryParameter("cp_act", action);
      
      if (notificationId != null) {
    	  builder.appendQueryParameter("cp_nid", notificationId);
      }
      
      if (title != null) {
    	  builder.appendQueryParameter("cp_title", title);
      }
      
      if (message != null) {
    	  builder.appendQueryParameter("cp_msg", message);
      }
      
      if (pushType != null) {
    	  builder.appendQueryParameter("cp_push_type", pushType);
      }
      
      if (detectKind != null) {
    	  builder.appendQueryParameter("detect_kind", detectKind);
      }
      
      if (detectTagId != null) {
    	  builder.appendQueryParameter("detect_tag_id", detectTagId);
      }

      if (detectId != null) {
    	  builder.appendQueryParameter("detect_id", detectId);
      }
   }

   /**
    * {@inheritDoc}
    * @return プッシュ通知時の識別タイプ
    */
   @Override
   protected final String getType() {
      return (callNotification) ? "call_notification" : "ibeacon_act";
   }
}
