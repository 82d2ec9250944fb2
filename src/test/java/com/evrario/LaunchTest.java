package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evrario.screen.DashboardScreen;
import com.evrario.screen.LoginScreen;
import com.evrario.screen.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class LaunchTest extends AppTestBase {

	@Test
	public void loggedOutLaunchOpensLogin() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loggedInLaunchLoadsAndOpensDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.405);
		shadowOf(lm).simulateLocation(here);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitUntil("the dashboard", () -> {
			Intent next = shadowOf(splash).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(DashboardScreen.class.getName());
		});
	}
}
