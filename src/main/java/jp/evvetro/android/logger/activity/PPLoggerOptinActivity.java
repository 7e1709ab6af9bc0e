/*
 * Shows a small opt-in screen built in code, with a message and Allow and Decline buttons. Either
 * button first records the shown flag. Allow then starts the logger, Decline sets opt-in to false,
 * and the activity finishes in both cases.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.PPLoggerCfgManager;

/**
 * Loggerのオプトイン画面(PPLogger.start()がクラス名で開く)
 * <br>どちらを選んでも表示済みフラグ "optin_flag" を立てる。同意でLoggerを開始し、拒否でオプトインを取り消す。
 */
public class PPLoggerOptinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setText("This app uses your location in the background. Allow location logging?");
		layout.addView(message);
		layout.addView(button("Allow", true));
		layout.addView(button("Decline", false));
		setContentView(layout);
	}

	/**
	 * agree picks the action the listener runs, and it is final so the anonymous listener can
	 * capture it.
	 */
	private Button button(String text, final boolean agree) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failure to save the shown flag is swallowed so that the user's choice is still
				// applied.
				try {
					PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this).setSysValue("optin_flag", true);
				} catch (Exception e) {

				}
				// This passes the application context instead of the activity, which finishes
				// right after.
				PPLogger logger = PPLogger.getLogger(getApplicationContext());
				if (agree) {
					logger.start();
				} else {
					logger.setOptin(false);
				}
				finish();
			}
		});
		return button;
	}
}
