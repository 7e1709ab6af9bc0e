/*
 * Stand-in for the Geniee ad SDK's banner view (jp.co.geniee.gnadsdk), which is not served and
 * whose ad service is not rebuilt. It shows a plain "AD" box of the banner's size and loads no
 * ads.
 */
package jp.co.geniee.gnadsdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class GNAdView extends TextView {

    public GNAdView(Context context, GNAdSize size, GNTouchType touchType) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setText("AD");
    }

    public void setAppId(String appId) {
    }

    public void setGeoLocationEnable(boolean enable) {
    }

    public void setLogPriority(int priority) {
    }

    public void startAdLoop() {
    }

    public void stopAdLoop() {
    }

    public void clearAdView() {
    }
}
