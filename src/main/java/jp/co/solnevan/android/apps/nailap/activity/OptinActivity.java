/*
 * Runs a consent screen at startup. It shows one dialog; agreeing stores consent and tracking
 * flags and then opens the next screen, and cancelling closes the activity. onCreate reads the
 * push-boot flag and the intent's data Uri, then shows dialog 1. The dialog's agree button writes
 * to AppPreferences and calls completeOptin, which uses those two values to choose the
 * destination.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;

public class OptinActivity extends BetterActivity {

   /**
    * Created in onCreate and written by the agree handler, so that handler must run after
    * onCreate.
    */
   private AppPreferences settings;
   private boolean salonOnly = false;
   private Uri targetUri;

   /**
    * Chooses by priority: a data Uri opens that photo; otherwise a push boot on a Japanese locale
    * opens salon search; otherwise the plain main screen opens. Finishing keeps this screen out of
    * the back stack.
    */
   private void completeOptin() {
       if (targetUri != null) {
           AppNavigator.getInstance(this).openPhoto(targetUri);
       } else if(salonOnly && LocaleUtil.isJapanese()){
           AppNavigator.getInstance(this).launchMain("special", "salonsearch", true);
       } else {
           AppNavigator.getInstance(this).launchMain(null, null, true);
       }
       finish();
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
       // Consumes only the back key's ACTION_DOWN on the activity window. While the dialog is
       // showing, back goes to the dialog's own window, which cancels it and triggers the finish
       // in onCancel.
       switch (event.getAction()) {
           case KeyEvent.ACTION_DOWN:
               switch (event.getKeyCode()) {
                   // 無効
                   case KeyEvent.KEYCODE_BACK:
                       return true;
               }
               break;
       }
       return super.dispatchKeyEvent(event);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.activity_optin);

       settings = new AppPreferences(getApplicationContext());

       // Read once here and used later by completeOptin.
       salonOnly = settings.isPushBoot();
       Intent intent = getIntent();
       this.targetUri = intent.getData();

       // Goes through the managed dialog path to onCreateDialog(int, Bundle) with id 1.
       showDialog(1);
   }

    @Override
    protected Dialog onCreateDialog(final int dialogId, Bundle args) {
        switch (dialogId) {
            case 1: {
                // オプトインダイアログ

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.optin_title)
                        .create();

                // Inflated with no parent and set on the dialog below. The three link buttons open
                // the about, privacy policy and commercial law screens without closing the dialog.
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_optin, null);
                final CheckBox locationCheckbox = (CheckBox)dialogView.findViewById(R.id.location_checkbox);
                final CheckBox pploggerCheckbox = (CheckBox) dialogView.findViewById(R.id.pplogger_checkbox);

                dialogView.findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance(OptinActivity.this).openAbout();
                    }
                });

                dialogView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance(OptinActivity.this).openPrivacyPolicy();
                    }
                });

                dialogView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance(OptinActivity.this).openCommercialLaw();
                    }
                });

                // 同意する
                dialogView.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.getInstance(OptinActivity.this).trackEvent(
                                "Action",
                                "PermissionPPSdk",
                                "OptInViewController;ON",
                                1);
                        AnalyticsTracker.getInstance(OptinActivity.this).trackScreen("action_agree");

                        // 同意済フラグを保存
                        settings.setOptinAgree(true);
                        // The location checkbox sets both the Ppsdk flag and the push flag; the
                        // pplogger checkbox sets only its own flag.
                        settings.setEnablePpsdkKey(locationCheckbox.isChecked());
                        settings.setEnablePushKey(locationCheckbox.isChecked());
                        settings.setEnablePploggerKey(pploggerCheckbox.isChecked());

                        // Removes the managed dialog so it is dismissed and dropped before
                        // navigation and finish.
                        removeDialog(dialogId);

                        // フローの続きを実行
                        completeOptin();
                    }
                });

                // Zero spacing lets the inflated layout fill the dialog body.
                dialog.setView(dialogView, 0, 0, 0, 0);
                // Disables cancel on outside touches, so only back can cancel the dialog.
                dialog.setCanceledOnTouchOutside(false);

                // キャンセル処理の指定
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling closes the activity without setting the agree flag.
                        finish();
                    }
                });

                return dialog;
            }
            default:
                // Only id 1 exists; any other id throws.
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker pickGoogleAnalytics = AnalyticsTracker.getInstance(this);
        pickGoogleAnalytics.trackScreen("OptInViewController");
    }

}
