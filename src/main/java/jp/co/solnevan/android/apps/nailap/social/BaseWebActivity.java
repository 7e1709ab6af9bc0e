/*
 * Fills its window with a single WebView and keeps one reusable progress dialog for subclasses.
 * onCreate builds the view and wires a chrome client that mirrors page loading into the title bar
 * and the window progress bar. Subclasses reach the view through getWebView, wrap background work
 * in showProgress and dismissProgress, and onDestroy drops the dialog.
 */
package jp.co.solnevan.android.apps.nailap.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.solnevan.android.apps.nailap.R;

abstract class BaseWebActivity extends Activity {

	protected static final String TAG = BaseWebActivity.class.getSimpleName();
	
	private Activity activity;
	
	private WebView webView;
	
	private ProgressDialog progressDialog = null;
	
	protected WebView getWebView() {
		return webView;
	}
	
    /**
     * One dialog is built on first use and reused afterwards, with only its message changed.
     * Nothing is shown once the activity is finishing.
     */
    public void showProgress(CharSequence message) {
        if (isFinishing()) return;
    	if (progressDialog == null) {
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setIndeterminate(true);
        	progressDialog.setCancelable(false);
    	}
    	progressDialog.setMessage(message);
    	progressDialog.show();
    }
    
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
    }	

    @Override
    protected void onDestroy() {
        // Dismissed while its window is still attached; a task that ends later finds no dialog.
        dismissProgress();
        progressDialog = null;
        super.onDestroy();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this stays ahead of the
        // WebView setup.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		webView = new WebView(this);
		setContentView(webView);
		
		// Prepare the WebView
		activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle("Loading...");
				// WebView reports progress from 0 to 100, while the window bar spans 0 to 10000,
				// so 50 percent becomes 5000.
				activity.setProgress(progress * 100);
				if(progress == 100)
					activity.setTitle(R.string.app_name);
			}
		});		
    }

}
