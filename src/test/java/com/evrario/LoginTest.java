/*
 * Robolectric tests of LoginScreen's email-link and Facebook logins, plus static helpers that
 * other test classes import. Each test taps real views by id and then waits on dialog text,
 * started activities or the stored login. facebookLogin answers the Facebook login activity with
 * RESULT_OK. The tests set the fb.token and fb.user system properties beforehand to log in an
 * under-age or a new user, and clear them after every test. pickCityForNewUser chains the signup
 * screen, pickCity and the server's user record to finish a first login.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.model.User;
import com.evrario.screen.EmailLoginSignupAct;
import com.evrario.screen.LoginScreen;
import com.evrario.screen.PwalWebScreen;
import com.evrario.screen.SplashScreen;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class LoginTest extends AppTestBase {

	@After
	public void facebookUserBack() {
		// Both properties are cleared so the next test's Facebook login runs with them unset.
		System.clearProperty("fb.token");
		System.clearProperty("fb.user");
	}

	@Test
	public void emailLinkRequestShowsCheckYourEmail() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		// The email form has to be revealed first; the email field and login button are used only
		// after this tap.
		login.findViewById(R.id.tvShowLogin).performClick();
		((TextView) login.findViewById(R.id.etLoginEmail)).setText("tess.tester@example.com");
		login.findViewById(R.id.tvLoginButton).performClick();
		waitUntil("the sent dialog", () -> dialogText().contains(login.getString(R.string.check_email_for_link)));
		// The server holds a login link for the email, and its user_id of 100 shows the request
		// reached the known user.
		assertEquals("100", serverGet("/dev/login-link?email=tess.tester@example.com").get("user_id").getAsString());
	}

	@Test
	public void invalidOrUnknownEmail() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		login.findViewById(R.id.tvShowLogin).performClick();
		TextView email = login.findViewById(R.id.etLoginEmail);
		email.setText("not-an-email");
		login.findViewById(R.id.tvLoginButton).performClick();
		// Idling lets validation run. A malformed address stops before any request, so no progress
		// dialog has ever been created.
		idle();
		assertEquals(login.getString(R.string.please_enter_valid_last_email), String.valueOf(email.getError()));
		assertNull("no request, no progress dialog", ShadowDialog.getLatestDialog());

		email.setText("nobody@example.com");
		login.findViewById(R.id.tvLoginButton).performClick();
		waitUntil("the not-found dialog", () -> dialogText().contains(login.getString(R.string.email_not_found_maybe_sign_up)));
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		Intent signUp = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(EmailLoginSignupAct.class.getName(), signUp.getComponent().getClassName());
		assertEquals("nobody@example.com", signUp.getStringExtra("email"));
	}

	@Test
	public void facebookLoginOpensApp() {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		facebookLogin(login, login.findViewById(R.id.login_button));
		waitUntil("the app", () -> started(login, SplashScreen.class));
		assertEquals("100", LogicUtil.getUserIdFromSharedPreferences(login));
	}

	@Test
	public void facebookUnderAgeAndNewUser() throws Exception {
		System.setProperty("fb.token", "local-fb-minor-token");
		System.setProperty("fb.user", "100003");
		LoginScreen minor = Robolectric.buildActivity(LoginScreen.class).setup().get();
		facebookLogin(minor, minor.findViewById(R.id.login_button));
		waitUntil("the under-age dialog", () -> dialogText().contains(minor.getString(R.string.user_is_under_age_error)));
		// An under-age answer must leave no auth in the preferences.
		assertNull(LogicUtil.getUserAuthFromSharedPreferences(minor));

		System.setProperty("fb.token", "local-fb-new-token");
		System.setProperty("fb.user", "100002");
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		facebookLogin(login, login.findViewById(R.id.login_button));
		// The query "Hamb" must return Hamburg as its first city, and the server must then hold it
		// as the new user's current place.
		assertEquals("Hamburg", pickCityForNewUser(login, "Hamb"));
	}

	@Test
	public void whyFacebookOpensItsPage() {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		login.findViewById(R.id.tvNoPosting).performClick();
		Intent web = shadowOf(login).getNextStartedActivity();
		PwalWebScreen screen = Robolectric.buildActivity(PwalWebScreen.class, web).setup().get();
		assertEquals("http://static.app-content.example/content/why-facebook",
				shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** Taps a Facebook button and lets the stand-in's login activity answer. */
	static void facebookLogin(Activity act, View button) {
		// Logging out first ensures no token from an earlier test is current when the button is
		// tapped.
		LoginManager.getInstance().logOut();
		button.performClick();
		ShadowActivity.IntentForResult fb = shadowOf(act).getNextStartedActivityForResult();
		// RESULT_OK with no data intent returns the login activity's answer to the Facebook SDK
		// inside act.
		shadowOf(act).receiveResult(fb.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Waits for the 412 city picker the act opens, picks the first city found for query, hands the
	 * result back, waits for the app to open and returns the city the server holds for the new user.
	 */
	static String pickCityForNewUser(Activity act, String query) {
		waitUntil("the city picker", () -> started(act, EmailLoginSignupAct.class));
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		// The signup screen is built from the intent act started, so it receives every extra act
		// passed.
		EmailLoginSignupAct picker = Robolectric.buildActivity(EmailLoginSignupAct.class, pick.intent).setup().get();
		pickCity(picker, query);
		// The app bar button submits the chosen city and must finish the picker. Its result code
		// and intent are then delivered back to act, as the platform would do.
		picker.findViewById(R.id.tvAppBarButtonText).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(act).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitUntil("the app", () -> started(act, SplashScreen.class));
		Context c = RuntimeEnvironment.getApplication();
		User me = PWALServerApi.getUserOnHref(LogicUtil.getUserAuthFromSharedPreferences(c), LogicUtil.getUserHrefFromSharedPreferences(c)).getUser();
		// The new account must differ from user 100, the email user, so the record read back
		// belongs to the Facebook sign-up.
		assertFalse(me.getId().equals("100"));
		return me.getCurrently_in().getName();
	}

	/** Types into the city search, waits out its delay and the search, and taps the first city. */
	static void pickCity(Activity act, String query) {
		((TextView) act.findViewById(R.id.etSearchLocation)).setText(query);
		later(600);
		RecyclerView list = act.findViewById(R.id.rvLocationList);
		waitUntil("cities", () -> list.getAdapter().getItemCount() > 0);
		// A further 100 ms of looper time passes before reading row 0;
		// findViewHolderForAdapterPosition returns null until that row is laid out.
		later(100);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
	}

	static void later(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then. For
		// example, later(9000) then later(1500) runs everything scheduled within 10.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Whether act has started an activity of class cls since the last look (drains what it passes). */
	static boolean started(Activity act, Class<?> cls) {
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
			// Intents without a component, such as implicit ones, are skipped. Returning on a
			// match leaves any intents queued after it for the next call.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return true;
			}
		}
		return false;
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" when there is no dialog or it was dismissed, so waitUntil conditions built on
		// contains() keep waiting instead of failing.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	static String texts(View v) {
		if (v instanceof TextView) {
			// Buttons are TextViews too, so their labels are included. Each text ends in a
			// newline, and groups recurse depth-first in child order; any other view contributes
			// "".
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
