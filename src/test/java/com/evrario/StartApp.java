package com.evrario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrario.screen.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): starts the replacement server, launches the launcher activity
 * under Robolectric pointed at it, and prints each screen it reaches with the texts it shows.
 * Not run by mvn test (its name does not end in Test).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Replacement server at " + server.getBaseUrl());
		Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
		for (int screens = 0; activity != null && screens < 5; screens++) {
			Thread.sleep(500);
			idle();
			System.out.println("== Screen: " + activity.getClass().getSimpleName());
			printTexts(activity.getWindow().getDecorView());
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null : (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
