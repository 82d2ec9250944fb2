/*
 * Opens MyProfileActivity against the local server as the logged-in test user. It checks the bio
 * editor's limits, the party-stat buttons and the home town picker, both on screen and in the user
 * record the server returns. pickCity drives SearchOtherCityActivity, which the profile starts for
 * a result; the test then hands that result back by hand. call reads or overwrites user 100's
 * record over HTTP with the stored auth, so the test can seed and check data without going through
 * the app.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.screen.MyProfileActivity;
import com.evrario.screen.SearchOtherCityActivity;
import com.evrario.util.LogicUtil;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Editing my profile: bio, party stats and home town (MyProfileActivity). */
public class MyProfileTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		// Clears any Facebook session before the app login.
		LoginManager.getInstance().logOut();
		logInAs("tess.tester@example.com");
	}

	@Test
	public void editedBioStatsAndHomeTownAreSavedAndShownOnNextLoad() {
		MyProfileActivity profile = openProfile();
		EditText bio = profile.findViewById(R.id.etEditBio);
		// The bio seeded in the local server's record.
		assertEquals("Test user of the local server.", bio.getText().toString());
		bio.setText("Out every weekend.");
		profile.findViewById(R.id.btStatsSmokes).performClick(); // No -> Sometimes
		SearchOtherCityActivity search = pickCity(profile, "Paris");
		search.findViewById(R.id.tvAppBarButtonText).performClick(); // Select
		// The search screen finishes only after its home-town save has finished.
		waitUntil("the home town to be set", search::isFinishing);
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		// Passes the search screen's result back to the profile, which started it for a result.
		shadowOf(profile).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The details line reads gender | age | city.
		assertEquals("female | 29 | Paris", text(profile, R.id.tvUserDetails));

		profile.findViewById(R.id.tvAppBarButtonText).performClick(); // Save
		// Save closes the screen at once, so the stored bio is awaited on the server afterwards.
		assertTrue(profile.isFinishing());
		waitUntil("the saved bio", () -> "Out every weekend.".equals(call("GET", null).get("bio").getAsString()));
		// A fresh activity loads from the server, so matching values show they were stored.
		MyProfileActivity again = openProfile();
		assertEquals("Out every weekend.", text(again, R.id.etEditBio));
		assertEquals("Sometimes", text(again, R.id.tvStatsSmokes));
		assertEquals("female | 29 | Paris", text(again, R.id.tvUserDetails));
	}

	@Test
	public void bioOverItsLimitsRestoresTheLastTextButDeletionsPass() {
		// 90 blocks of ten characters make 900, which is over the 800-character limit.
		StringBuilder long900 = new StringBuilder();
		for (int i = 0; i < 90; i++) {
			long900.append("0123456789");
		}
		// Written straight to the server, so the stored bio skips the editor's limit.
		call("PUT", "{\"user\":{\"bio\":\"" + long900 + "\"}}");
		MyProfileActivity profile = openProfile();
		EditText bio = profile.findViewById(R.id.etEditBio);
		assertEquals("a stored bio over 800 characters is kept", 900, bio.length());
		// Removing 150 of 900 characters leaves 750.
		bio.getText().delete(0, 150);
		assertEquals("deletions always pass", 750, bio.length());
		bio.append("x");
		assertEquals(751, bio.length());
		// Adding 50 to 751 would make 801, over 800, so the whole append is undone back to 751.
		bio.append(long900.substring(0, 50));
		assertEquals("text past 800 characters is undone", 751, bio.length());

		bio.setText("line");
		// One line plus 41 appended lines makes 42.
		for (int i = 2; i <= 42; i++) {
			bio.append("\nline");
		}
		assertEquals(42, bio.getLineCount());
		// A 43rd line breaks the line limit, so the text falls back to 42 lines.
		bio.append("\nline");
		assertEquals("a 43rd line is undone", 42, bio.getLineCount());
		assertTrue(bio.getText().toString().endsWith("line\nline"));
	}

	@Test
	public void partyStatsCycleThroughTheirOptionsAndGreyOutNo() {
		MyProfileActivity profile = openProfile();
		// Seed: drinks yes (last option), smokes no, bars yes (not one of No/Sometimes/Often).
		assertEquals("Yes", text(profile, R.id.tvStatsDrinks));
		assertFalse("No greys the stat out", profile.findViewById(R.id.tvStatsSmokesHeader).isEnabled());
		assertEquals("an unknown value has no label", "", text(profile, R.id.tvStatsBars));

		// Drinks starts at its last option, Yes, so one click wraps it to No.
		profile.findViewById(R.id.btStatsDrinks).performClick();
		assertEquals("the last option wraps to the first", "No", text(profile, R.id.tvStatsDrinks));
		assertFalse(profile.findViewById(R.id.tvStatsDrinksHeader).isEnabled());
		profile.findViewById(R.id.btStatsSmokes).performClick();
		assertEquals("Sometimes", text(profile, R.id.tvStatsSmokes));
		assertTrue(profile.findViewById(R.id.tvStatsSmokesHeader).isEnabled());
		profile.findViewById(R.id.btStatsBars).performClick();
		assertEquals("an unknown value moves to the first option", "No", text(profile, R.id.tvStatsBars));
		// Two more clicks move bars from No through Sometimes to Often.
		profile.findViewById(R.id.btStatsBars).performClick();
		profile.findViewById(R.id.btStatsBars).performClick();
		assertEquals("Often", text(profile, R.id.tvStatsBars));
	}

	@Test
	public void failedHomeTownChangeShowsAnErrorAndStaysOpen() {
		MyProfileActivity profile = openProfile();
		SearchOtherCityActivity search = pickCity(profile, "Paris");
		// A bad auth is stored after the search screen has loaded, so only the home-town save made
		// with it fails.
		LogicUtil.setUserAuthToSharedPreferences(RuntimeEnvironment.getApplication(), "stale-auth");
		search.findViewById(R.id.tvAppBarButtonText).performClick();
		waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
				.equals(search.getString(R.string.there_was_a_generic_error)));
		assertFalse(search.isFinishing());
		// The profile still shows the seeded town.
		assertEquals("female | 29 | Berlin", text(profile, R.id.tvUserDetails));
	}

	/** Taps the location line, then in the city search types the name and picks the first hit. */
	private SearchOtherCityActivity pickCity(MyProfileActivity profile, String name) {
		profile.findViewById(R.id.tvTapToChangeLocation).performClick();
		// Peeks, leaving the request queued for the caller to take when it returns the result.
		IntentForResult pick = shadowOf(profile).peekNextStartedActivityForResult();
		assertEquals(SearchOtherCityActivity.class.getName(), pick.intent.getComponent().getClassName());
		SearchOtherCityActivity search = Robolectric.buildActivity(SearchOtherCityActivity.class, pick.intent).setup().get();
		((EditText) search.findViewById(R.id.etSearchLocation)).setText(name);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the search waits for typing to pause
		RecyclerView list = search.findViewById(R.id.rvLocationList);
		waitUntil("city results", () -> list.getChildCount() > 0);
		// Picks the first hit.
		list.getChildAt(0).performClick();
		return search;
	}

	private MyProfileActivity openProfile() {
		MyProfileActivity act = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// The bio field exists only once the profile has loaded.
		waitUntil("the profile", () -> act.findViewById(R.id.etEditBio) != null);
		return act;
	}

	private static String text(MyProfileActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** GET (body null) or PUT on the user's own record at the server; returns the user. */
	private JsonObject call(String method, String body) {
		try {
			// The user's own record, sent with the same stored auth the app uses.
			HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/2.0/users/100").openConnection();
			c.setRequestProperty("X-Auth", LogicUtil.getUserAuthFromSharedPreferences(RuntimeEnvironment.getApplication()));
			// With no body the connection keeps its default GET, so method is used only when a
			// body is sent.
			if (body != null) {
				c.setRequestMethod(method);
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			// Both GET and PUT answer with the record, and the "user" object is returned from it.
			try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
				return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("user");
			}
		} catch (IOException e) {
			// IOExceptions become an AssertionError, so the call can run inside waitUntil lambdas.
			throw new AssertionError(e);
		}
	}
}
