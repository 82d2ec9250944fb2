/*
 * Robolectric tests of what SplashScreen does at launch: with no stored login it starts
 * LoginScreen, and with one it waits on location before starting DashboardScreen. Each test builds
 * the splash with Robolectric.buildActivity(...).setup() and then reads what it started from its
 * shadow. It either takes the next started intent or peeks at it, so that a later
 * getNextStartedActivity still finds it. Location is set up before launch through the shadow
 * application's permissions and the shadow LocationManager. The permission request and the
 * location settings screen are answered with receiveResult on the intents the splash started for a
 * result. Time moves only when the main looper is idled, through idle() or LoginTest.later.
 */
package com.evrario;

import static com.evrario.LoginTest.later;
import static com.evrario.LoginTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.evrario.screen.DashboardScreen;
import com.evrario.screen.LoginScreen;
import com.evrario.screen.SplashScreen;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends AppTestBase {

	@Test
	public void loggedOutLaunchOpensLogin() {
		// With no logInAs call the splash picks its next screen during setup(), so the started
		// intent can be read at once without waiting.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loggedInLaunchLoadsAndOpensDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		grantLocation(true);
		// A GPS fix is simulated before the splash exists, so the loads have a location and need
		// not wait for the 10 s fallback that refusedLocationViewThenSettingsRetry relies on.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.405);
		shadowOf(locationManager()).simulateLocation(here);
		// The open_screen extra given to the splash must reach the dashboard intent unchanged, as
		// the last assertion checks.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("open_screen", 5)).setup().get();
		waitUntil("the dashboard", () -> {
			// This peeks rather than gets, so the dashboard intent stays queued; a get here would
			// drain it and the final getNextStartedActivity would return null.
			Intent next = shadowOf(splash).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(DashboardScreen.class.getName());
		});
		assertEquals(5, shadowOf(splash).getNextStartedActivity().getIntExtra("open_screen", -1));
	}

	@Test
	public void backDuringTheLoadsOpensNoDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		grantLocation(true); // no fix yet, so the loads wait for one
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// Idling first lets the splash start its loads, so back is pressed while they are waiting
		// for a fix.
		idle();
		splash.get().onBackPressed();
		// After the activity is destroyed, later(10500) runs the looper past the 10 s timer, and
		// that timer must not start the dashboard from a splash that is gone.
		splash.pause().stop().destroy();
		later(10500);
		assertFalse(started(splash.get(), DashboardScreen.class));
	}

	@Test
	public void refusedLocationViewThenSettingsRetry() throws Exception {
		logInAs("tess.tester@example.com");
		SplashScreen first = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// A denied answer keeps the splash on its no-location layout instead of moving on, and
		// cancel finishes it.
		answerPermission(first, PackageManager.PERMISSION_DENIED);
		assertEquals(View.VISIBLE, first.findViewById(R.id.noLocationLayout).getVisibility());
		first.findViewById(R.id.cancelButton).performClick();
		assertTrue(first.isFinishing());

		// A fresh splash asks again, because the shadow application still holds no location
		// permission at this point.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		answerPermission(splash, PackageManager.PERMISSION_DENIED);
		splash.findViewById(R.id.settingsButton).performClick(); // asks again; this time allowed, but GPS is off
		// The permission is granted with GPS off before the granted answer arrives, so the splash
		// finds the provider disabled and opens the location source settings for a result.
		grantLocation(false);
		answerPermission(splash, PackageManager.PERMISSION_GRANTED);
		ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// Cancelling settings changes nothing, GPS is still off, so the no-location layout
		// returns.
		shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.noLocationLayout).getVisibility());

		splash.findViewById(R.id.settingsButton).performClick();
		// This time no permission request is answered: the permission is already held, and after
		// idling the next result intent must be the settings screen itself.
		idle();
		settings = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The shadow still reports GPS off and no fix, yet a RESULT_OK from settings is enough for
		// the splash to go on.
		shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
		later(9000); // the loads start, but with no location fix only the 10 s timer opens the dashboard
		assertFalse(started(splash, DashboardScreen.class));
		// 9000 ms plus 1500 ms gives 10.5 s of looper time, just past the timer, so the dashboard
		// must have started by now.
		later(1500);
		assertTrue(started(splash, DashboardScreen.class));
	}

	@Test
	public void leavingTheAppPingsOffline() throws Exception {
		logInAs("tess.tester@example.com");
		ActivityController<DashboardScreen> dashboard = Robolectric.buildActivity(DashboardScreen.class).setup();
		// userLeaving() before pause() and stop() is the sequence a home press delivers; the
		// server should then record -1 for user 100.
		dashboard.userLeaving().pause().stop();
		waitUntil("the closing ping", () -> "-1".equals(ping()));
	}

	/**
	 * Reads field t of the server's /dev/ping record for user 100, returning null while the field
	 * is absent. Checked exceptions are rethrown as AssertionError so the method can be called
	 * from the waitUntil condition.
	 */
	private String ping() {
		try {
			JsonElement t = serverGet("/dev/ping?user_id=100").get("t");
			return t == null ? null : t.getAsString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Answers the location permission request splash made, as the system's permission screen does. */
	private static void answerPermission(SplashScreen splash, int answer) {
		String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
		// The request must be the next intent started for a result and must name exactly fine
		// location, otherwise the assertion fails.
		ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
		assertArrayEquals(fine, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
		// The reply carries the same names and results extras the platform's permission screen
		// returns, so the activity receives one answer for its one permission.
		shadowOf(splash).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", fine)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
		// Idling lets the splash react to the answer before the caller inspects its views.
		idle();
	}

	/**
	 * Grants fine location to the application and sets whether the GPS provider reports enabled;
	 * it provides no fix, only simulateLocation does.
	 */
	private static void grantLocation(boolean gpsOn) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
}
