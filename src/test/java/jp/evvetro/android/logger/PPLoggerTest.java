/*
 * Exercises the PPLogger API under Robolectric with fine location granted. It covers settings that
 * come from an asset until a setter overwrites them, and start and stop, which schedule and cancel
 * one alarm and start and stop the screen receiver service. It also covers the opt-in screen that
 * must be accepted before a start takes effect, locations handed off as a broadcast carrying JSON,
 * the receiver's boot handling, and the error log file. Alarms and broadcasts are read back from
 * the shadow alarm manager and the shadow application.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import jp.evvetro.android.logger.activity.PPLoggerOptinActivity;
import jp.evvetro.android.logger.cooperation.PPLoggerScreenReceiverService;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerTest {
	private Application app;
	private PPLogger logger;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		logger = PPLogger.getLogger(app);
	}

	private List<?> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Keeps the last broadcast with the PP_LOCATION_ACTION action and parses its
	 * "pp_location_data" extra as JSON. Returns null when no such broadcast was sent.
	 */
	private JSONObject lastHandOff() throws Exception {
		Intent sent = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("jp.evvetro.location.android.PP_LOCATION_ACTION".equals(i.getAction())) sent = i;
		}
		return sent == null ? null : new JSONObject(sent.getStringExtra("pp_location_data"));
	}

	/**
	 * Accuracy and time are fixed so the JSON fields can be compared. Of the time, only the length
	 * of the formatted gTime is checked.
	 */
	private static Location location(String provider, double lat, double lon) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(12f);
		loc.setTime(1700000000000L);
		return loc;
	}

	@Test
	public void configComesFromAssetUntilSet() {
		// Before any setter, "location" is on and "loc" is not, so a name must match in full.
		assertTrue(PPLogger.getDataSourceCfg(app, "location"));
		assertFalse(PPLogger.getDataSourceCfg(app, "loc"));
		assertTrue(logger.getDataSource("location"));
		assertFalse(logger.getDataSource("gps"));
		assertEquals(15, logger.getCfgInterval("location"));

		// setDataSources takes "|"-separated names and replaces the whole set, so "location", on
		// before, turns off.
		logger.setDataSources("gps|wifi");
		assertTrue(logger.getDataSource("gps"));
		assertFalse(logger.getDataSource("location"));
		// "gps|bogus" contains an unknown name, and "gps" is still reported as on afterwards.
		logger.setDataSources("gps|bogus");
		assertTrue(logger.getDataSource("gps"));
		logger.setDataSource("location", true);
		assertTrue(logger.getDataSource("location"));

		logger.setCfgInterval("gps", 5);
		// The interval is set under "gps" and read back under "gps_interval", and both names are
		// expected to reach the same value.
		assertEquals(5, logger.getCfgInterval("gps_interval"));
		logger.setOptin(false);
		logger.setUserData("segment", "a");
		// The opt-in flag is kept among the user data as the string "false". With "segment", that
		// makes two entries.
		assertEquals("false", logger.getUserData("optin"));
		assertEquals(2, logger.getUserDataHash().size());
	}

	@Test
	public void startSchedulesTasksAndServiceStopUndoesThem() {
		// One start is expected to schedule exactly one alarm and start
		// PPLoggerScreenReceiverService. stop is expected to cancel the alarm and stop that
		// service.
		logger.start();
		assertTrue(logger.getStartFlag());
		assertEquals(1, alarms().size());
		assertEquals(PPLoggerScreenReceiverService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		logger.stop();
		assertFalse(logger.getStartFlag());
		assertEquals(0, alarms().size());
		assertEquals(PPLoggerScreenReceiverService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void optinScreenComesFirstAndAllowStarts() {
		// With opt-in required, start only opens PPLoggerOptinActivity and leaves the start flag
		// off until the screen is accepted.
		logger.setOptin(true);
		logger.start();
		assertFalse(logger.getStartFlag());
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(PPLoggerOptinActivity.class.getName(), shown.getComponent().getClassName());

		PPLoggerOptinActivity activity = Robolectric.buildActivity(PPLoggerOptinActivity.class, shown).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertTrue(logger.getStartFlag());
		assertTrue(activity.isFinishing());
		logger.stop();
		// After stop, start sets the flag again without going through the screen a second time.
		logger.start();
		assertTrue(logger.getStartFlag());
	}

	@Test
	public void geofenceLocationIsHandedToAlog() throws Exception {
		// The location type 2 passes through unchanged, and the GPS provider is written as "GPS".
		// A null location returns false.
		assertTrue(logger.sendCooperationLocation(location(LocationManager.GPS_PROVIDER, 35.68, 139.76), 2));
		JSONObject json = lastHandOff();
		assertEquals(35.68, Double.parseDouble(json.getString("lat")), 1e-9);
		assertEquals(139.76, Double.parseDouble(json.getString("lon")), 1e-9);
		assertEquals(2, json.getInt("locationType"));
		assertEquals("GPS", json.getString("prv"));
		assertEquals(17, json.getString("gTime").length());
		assertEquals(12f, Float.parseFloat(json.getString("accH")), 1e-6);
		assertFalse(logger.sendCooperationLocation(null, 2));
	}

	@Test
	public void receiverHandsOffLastLocationAndRestartsTasks() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The receiver's PP logger action with data source "location" is expected to hand off the
		// last known network location with type 1 and provider "Network".
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 34.7, 135.5));
		new PPLoggerReceiver().onReceive(app, new Intent(PPLoggerReceiverControl.ACTION_PP_LOGGER)
				.putExtra(PPLoggerReceiverControl.EXTRA_DATA_SOURCE, "location"));
		JSONObject json = lastHandOff();
		assertEquals(34.7, Double.parseDouble(json.getString("lat")), 1e-9);
		assertEquals(1, json.getInt("locationType"));
		assertEquals("Network", json.getString("prv"));

		logger.start();
		// stopAllTask removes the alarm while the logger is still started. A boot broadcast then
		// brings one alarm back, but after stop it brings none.
		PPLoggerReceiverControl.stopAllTask(app);
		new PPLoggerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms().size());
		logger.stop();
		new PPLoggerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, alarms().size());
	}

	@Test
	public void invalidInputIsLoggedUnlessErrorLogStopped() {
		File log = new File(app.getFilesDir(), "pplogger/error_log.txt");
		logger.setStopFlagOfErrorLog(true);
		// With the error log stopped, invalid input leaves the file absent. Once the flag is
		// cleared, the same input writes to it.
		logger.setDataSources("bogus");
		assertFalse(log.exists());
		logger.setStopFlagOfErrorLog(false);
		logger.setDataSources("bogus");
		assertTrue(log.length() > 0);
	}
}
