/*
 * Presents the login screen built around a FeatureLock presenter whose lock image and tracked
 * screen name depend on the TREND extra. Network errors reported by the lock show dialog 0. When
 * any launched activity returns and an account is connected, the screen closes itself. A settings
 * text button is added to the action bar only for supported locales.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.FeatureLock;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.social.SocialConnections;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;

public final class LoginActivity extends BetterActivity implements FeatureLock.FeatureLockListener, ActionBar.OnActionButtonClickListener {

    SocialConnections socialAccounts;

    private FeatureLock lockPresenter;

    private String registerViewName;

    private ActionBar actionBar;
    
    private Button settingsTab;

    @Override
    public void onNetworkError() {
        // Id 0 is the only id handled by onCreateDialog.
        showDialog(0);
    }

    @Override
    public void onActionButtonClick(View target) {
        switch (target.getId()) {
            case R.id.actionbar_back:
                finish();
                break;

            default:
                break;
        }
        
        // settingsTab is null when the locale is unsupported, and then this never matches.
        // Settings opens over this screen, which stays.
        if(target.equals(settingsTab)) {
            AppNavigator.getInstance(this).setSettingsOpen(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored; only whether an account is now connected
        // decides whether to close.
        boolean isLogined = SocialConnections.getInstance(getApplicationContext()).hasAccount();

        // close once an account is connected
        if (isLogined) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        System.gc();

        setContentView(R.layout.activity_login);

        socialAccounts = SocialConnections.getInstance(getApplicationContext());

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setLogoEnabled(false);
        actionBar.setTitle(R.string.login);
        actionBar.setBackButtonEnabled(true);
        actionBar.setActionButtonListener(this);
        
        // settingsTab is left null for unsupported locales.
        if(LocaleUtil.isSupportedLocale())
            settingsTab = actionBar.addTextButton(getString(R.string.tab_settings));

        lockPresenter = new FeatureLock(this);
        // init runs before the lock image is set below.
        lockPresenter.init();

        // the trend screen uses its own lock image and screen name
        if (getIntent().getBooleanExtra("TREND", false)) {
            lockPresenter.setLockDrawable(R.drawable.feature_trend_lock);
            registerViewName = "TrendRegistViewController";
        } else {
            lockPresenter.setLockDrawable(R.drawable.feature_lock);
            registerViewName = "RegistViewController";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog ret;
        switch (id) {
            case 0:
                ret = new AlertDialog.Builder(this).setTitle(R.string.network_error)
                            .setMessage(R.string.network_error_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeDialog(id);
                                        }
                            })
                            .create();
                break;
            default:
                throw new IllegalArgumentException();
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // registerViewName is always set in onCreate, which runs before onResume.
        AnalyticsTracker.getInstance(this).trackScreen(registerViewName);
    }

}
