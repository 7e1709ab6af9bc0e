/*
 * Tests LocationUtils.isBetterLocation, which judges a new fix against the current one by its age
 * and accuracy.
 */
package com.sybevia.android.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private static Location fix(long time, float accuracy) {
        Location l = new Location("gps");
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void recentFixWinsOnAccuracyAndOldFixLoses() {
        long now = 10_000_000L;
        Location current = fix(now, 50f);
        // Thirty seconds newer and more accurate (10 against 50), so it is better.
        assertTrue(LocationUtils.isBetterLocation(current, fix(now + 30_000L, 10f)));
        // Five minutes older loses even with accuracy 5.
        assertFalse(LocationUtils.isBetterLocation(current, fix(now - 5 * 60_000L, 5f)));
        // Five minutes newer wins even with accuracy 500.
        assertTrue(LocationUtils.isBetterLocation(current, fix(now + 5 * 60_000L, 500f)));
        // With no current fix, any new fix is better.
        assertTrue(LocationUtils.isBetterLocation(null, current));
    }
}
