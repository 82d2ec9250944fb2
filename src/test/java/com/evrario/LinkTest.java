package com.evrario;

import static com.evrario.LoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evrario.model.User;
import com.evrario.screen.SplashScreen;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LinkTest extends AppTestBase {

	/**
	 * Host of every web link below; which activity receives each link is decided by the manifest's
	 * intent filters.
	 */
	private static final String WEB = "https://social-app.example";

	@Test
	public void loginLinkLogsInAndOpensApp() throws Exception {
		JsonObject link = mailLink("tess.tester@example.com");
		// The link field is the URL a login mail would contain.
		Activity act = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.get("link").getAsString()))).get();
		waitUntil("the app", () -> started(act, SplashScreen.class));
		// "100" is the id the server holds for this email; LoginTest expects the same id.
		assertEquals("100", LogicUtil.getUserIdFromSharedPreferences(act));
	}

	@Test
	public void loginLinkVariants() throws Exception {
		String error = RuntimeEnvironment.getApplication().getString(R.string.there_was_an_error_logging_in);
		JsonObject link = mailLink("tess.tester@example.com");
		// A wrong token must still end on SplashScreen, but only after the error toast and with no
		// auth stored.
		ActivityController<? extends Activity> bad = open(chromeLogin(link.get("user_id").getAsString(), "wrong-token"));
		waitUntil("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(started(bad.get(), SplashScreen.class));
		assertNull(LogicUtil.getUserAuthFromSharedPreferences(bad.get()));
		// The failed screen is taken out of the resumed state before a second link screen is
		// built.
		bad.pause();

		Activity good = open(chromeLogin(link.get("user_id").getAsString(), link.get("token").getAsString())).get();
		waitUntil("the app", () -> started(good, SplashScreen.class));
		assertEquals("100", LogicUtil.getUserIdFromSharedPreferences(good));

		// These are three malformed inputs: an empty token, a missing user_id, and an empty
		// user_id in a chrome_login intent. Each must finish at once and start nothing; the
		// intent's text names the failing case.
		for (Intent empty : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "/login?user_id=100&token=")),
				new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "/login?token=abc")), chromeLogin("", "abc")}) {
			Activity act = open(empty).get();
			assertTrue(empty.toString(), act.isFinishing());
			assertNull(shadowOf(act).getNextStartedActivity());
		}
	}

	@Test
	public void contentLinksOpenTheirScreens() throws Exception {
		logInAs("tess.tester@example.com");
		String[][] links = {
				{WEB + "/people", "SplashScreen 0"},
				{WEB + "/messages", "SplashScreen 1"},
				{WEB + "/party-status", "SplashScreen 61636"},
				{WEB + "/events", "SplashScreen 5"},
				{WEB + "/settings", "SplashScreen 3, SettingsAct"},
				{WEB + "/add-event", "SplashScreen 5, AddEventActivity"},
				{WEB + "/profile?user_id=1", "UserScreenActivity 1"},
				{WEB + "/my-profile", "UserScreenActivity 100"},
				{WEB + "/event?id=e1", "EventDetailsActivity e1"},
				{WEB + "/event/?id=e2", "EventDetailsActivity e2"},
				{WEB + "/globetrotter", ""},
				{"evrario://app/profile?user_id=1", "UserScreenActivity 1"},
				{"evrario://app/profile?user_id=100", "MyProfileActivity"},
				{"evrario://app/complete_bio", "MyProfileActivity"}};
		for (String[] link : links) {
			Activity act = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).get();
			assertEquals(link[0], link[1], opened(act));
			assertTrue(link[0], act.isFinishing());
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.android_app_globetrotter_support), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedOutContentLinksAskToLogIn() {
		String mustLogIn = RuntimeEnvironment.getApplication().getString(R.string.you_must_be_logged_in);
		for (String path : new String[]{"/people", "/messages", "/party-status", "/profile?user_id=1", "/my-profile", "/settings",
				"/globetrotter", "/events", "/add-event", "/event?id=e1"}) {
			// Resetting keeps a toast from an earlier path from satisfying this path's check.
			ShadowToast.reset();
			Activity act = open(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + path))).get();
			assertEquals(path, mustLogIn, ShadowToast.getTextOfLatestToast());
			assertEquals(path, "", opened(act));
		}
	}

	/** Starts the activity the manifest picks for the link, as the system would. */
	private static ActivityController<? extends Activity> open(Intent intent) {
		// Flags 0 asks for the single activity the manifest matches; null means no intent filter
		// accepted the link, and the next line fails.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertTrue("no activity for " + intent, ri != null);
		// Making the intent explicit lets buildActivity start the resolved class with the very
		// intent the filter matched.
		intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		// The link screen listens for the login's answer from onResume; here the local server could
		// answer before the screen is up, so jobs wait until it is (as a network round trip would).
		MyApplicationContext.jobManager.stop();
		try {
			return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} finally {
			// The finally block restarts the jobs even when the class lookup fails, so later tests
			// still run their jobs.
			MyApplicationContext.jobManager.start();
		}
	}

	/**
	 * Unlike the web links, this scheme carries user_id and token as extras, not as query
	 * parameters.
	 */
	private static Intent chromeLogin(String userId, String token) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("chrome_login://login")).putExtra("user_id", userId).putExtra("token", token);
	}

	private JsonObject mailLink(String email) throws Exception {
		JSONObject jo = new JSONObject().put("user", new JSONObject().put("data", new JSONObject().put("email", email)));
		// The server holds a login link only after this request succeeds. The body shape
		// user.data.email is the same one MoreScreenTest.loginBody builds.
		assertTrue(PWALServerApi.emailLogin(jo));
		return serverGet("/dev/login-link?email=" + email);
	}

	/** The screens act started, each with the screen, user or event it was told to open. */
	private static String opened(Activity act) {
		// This drains every started intent. The greedy regex keeps only the text after the last
		// dot, so "com.evrario.screen.SplashScreen" becomes "SplashScreen". Extras are appended in
		// a fixed order (open_screen, user id, event_id), giving, for example,
		// "EventDetailsActivity e1". When nothing was started, the result is "".
		List<String> out = new ArrayList<>();
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
			String d = i.getComponent().getShortClassName().replaceAll(".*\\.", "");
			if (i.hasExtra("open_screen")) {
				d += " " + i.getIntExtra("open_screen", -1);
			}
			if (i.hasExtra("user")) {
				d += " " + ((User) i.getSerializableExtra("user")).getId();
			}
			if (i.hasExtra("event_id")) {
				d += " " + i.getStringExtra("event_id");
			}
			out.add(0, d); // most recent first
		}
		return String.join(", ", out);
	}
}
