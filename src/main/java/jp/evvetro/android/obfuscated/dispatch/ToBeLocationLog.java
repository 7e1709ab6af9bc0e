/*
 * Builds a "to_be_location" report with a fixed "history" action, the location and point strings
 * given at construction, and the device's current UTC offset, all appended to BaseReport's builder
 * when addParams runs.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ToBeLocationLog extends BaseReport {

    private String location;
    private String point;

    public ToBeLocationLog(Context context, String locationStr, String pointStr) {
        super(context);
        location = locationStr;
        point = pointStr;
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_act", "history");

        builder.appendQueryParameter("loc", location);

        // Pattern "Z" formats only the zone offset in RFC 822 form, such as "+0900", taken at the
        // moment addParams runs rather than at construction.
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        String timeZone = format.format(new Date());
        builder.appendQueryParameter("tz", timeZone);

        builder.appendQueryParameter("point", point);
    }

    @Override
    protected final String getType() {
        return "to_be_location";
    }
}
