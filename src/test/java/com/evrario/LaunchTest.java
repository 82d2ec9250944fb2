package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrario.screen.LoginScreen;
import com.evrario.screen.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

	@Test
	public void loggedOutLaunchOpensLogin() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
	}
}
