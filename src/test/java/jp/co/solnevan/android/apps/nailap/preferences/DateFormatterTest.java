/*
 * Checks that DateFormatter takes server times in seconds. 1400000000 s is multiplied by 1000 to
 * get the instant. format must match the platform date format of that instant, and formatTime must
 * match that date, a space and the platform time format.
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    @Test
    public void serverTimesAreSecondsShownAsDateAndTime() {
        Context context = RuntimeEnvironment.getApplication();
        Date date = new Date(1400000000L * 1000L);
        String day = android.text.format.DateFormat.getDateFormat(context).format(date);
        String time = android.text.format.DateFormat.getTimeFormat(context).format(date);

        DateFormatter formatter = new DateFormatter(context);
        assertEquals(day, formatter.format(1400000000L));
        assertEquals(day + " " + time, formatter.formatTime(1400000000L));
    }
}
