package jp.co.solnevan.android.apps.nailap.preferences;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import jp.co.solnevan.android.apps.nailap.R;

/**
 * The sign-in panel shown where a feature needs an account: a lock image (R.id.lock_image) and
 * the Twitter and Facebook sign-in buttons (R.id.login_twitter, R.id.login_facebook) of the host
 * activity's layout. A button starts that sign-in for result 100 when the device is online, and
 * tells the host otherwise.
 */
public final class FeatureLock implements View.OnClickListener {

    /** Implemented by the activity that shows the panel. */
    public interface FeatureLockListener {
        void onNetworkError();
    }

    private final Activity activity;

    public FeatureLock(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        View twitter = activity.findViewById(R.id.login_twitter);
        if (twitter != null) {
            twitter.setOnClickListener(this);
        }
        View facebook = activity.findViewById(R.id.login_facebook);
        if (facebook != null) {
            facebook.setOnClickListener(this);
        }
    }

    public void setLockDrawable(int resId) {
        ImageView lock = (ImageView) activity.findViewById(R.id.lock_image);
        if (lock != null) {
            lock.setImageResource(resId);
        }
    }

    @Override
    public void onClick(View v) {
        if (!ConnectionChecker.isConnected(activity)) {
            if (activity instanceof FeatureLockListener) {
                ((FeatureLockListener) activity).onNetworkError();
            }
        } else if (v.getId() == R.id.login_twitter) {
            AppNavigator.getInstance(activity).openTwitterLogin(true);
        } else {
            AppNavigator.getInstance(activity).openFacebookLogin(true);
        }
    }
}
