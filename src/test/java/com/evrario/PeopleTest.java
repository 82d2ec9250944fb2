/*
 * Drives the app's people screens end to end against a local test server: the dashboard's grid of
 * nearby people and its recommendation pager, paging, pull to refresh, the empty-result dialog,
 * the filter screen and the city search. Most tests log in, then go through launch, which fakes a
 * GPS fix and lets the splash start the dashboard, and then poll the grid's item count with
 * waitUntil until the server's answer is shown. Seed data can be rewritten per test with useSeed,
 * which restarts the shared server field and repoints the app at it. userAt and tap read a person
 * back out of the intent that tapping a cell starts, so names are checked without parsing cell
 * views.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.adapters.RecoPagerAdapter;
import com.evrario.model.User;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.FilterScreen;
import com.evrario.screen.SearchOtherCityActivity;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import localserver.LocalServer;

/** Browsing people nearby (issue 10, job 1) and filtering them or looking into another city (job 2). */
public class PeopleTest extends AppTestBase {

	@Test
	public void browsePeopleNearby() throws Exception {
		// Grid position 0 is the header, so people start at adapter position 1 in every userAt
		// call below.
		DashboardScreen dash = openDashboard().get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the grid", () -> count(grid) == 6); // the header and the 5 people within Tess's 50 km
		assertEquals("Anna", userAt(dash, grid, 1).getName()); // nearest first
		ViewPager pager = dash.findViewById(R.id.pager);
		// The count comes from the pager's adapter, not from its child views, so pages the
		// ViewPager has not laid out still count.
		assertEquals(5, ((RecoPagerAdapter) pager.getAdapter()).getDataCount()); // 2 statuses, 1 featured event, 2 super locals

		// The new user is created through the app's own API call and confirmed with the user id
		// and token that the server's dev login-link endpoint hands out, so no mail step is
		// needed.
		PWALServerApi.submitNewUser(new JSONObject().put("user", new JSONObject().put("data", new JSONObject().put("email", "zoe@example.com")
				.put("first_name", "Zoe").put("birthday", "1995/01/01").put("gender", "female").put("place", "c1"))));
		JsonObject link = serverGet("/dev/login-link?email=zoe@example.com");
		PWALServerApi.confirmEmailSignUp(dash, link.get("user_id").getAsString(), link.get("token").getAsString());
		// The grid does not poll by itself; the pull gesture is what makes the dashboard reload,
		// after which the count grows from 6 to 7.
		pullToRefresh(dash);
		waitUntil("the refreshed grid", () -> count(grid) == 7);
		assertEquals("Zoe", userAt(dash, grid, 1).getName()); // signed up right at the city centre
	}

	@Test
	public void unreachableServerStillLetsTheSplashOpenTheDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		// With the server stopped, launch still has to see the splash start the dashboard within
		// waitUntil's limit, which is the whole check of this test.
		server.stop(); // every load fails: the splash opens the dashboard at once, not after its 10 s timer
		launch(null);
	}

	@Test
	public void nextPageAddsItsRowsAfterTheShownOnes() throws Exception {
		// 40 added people plus the 5 seeded ones within range give 45 people, more than the 30 the
		// first page holds.
		useSeed(seed -> addPeople(seed, 40));
		DashboardScreen dash = openDashboard().get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the first page", () -> count(grid) == 32); // header, 30 people, loading row
		// Scrolling to the loading row at position 31 is what asks for the next page.
		grid.scrollToPosition(31);
		waitUntil("the next page", () -> count(grid) == 46); // header and all 45
		// Position 31 is the first row of the second page: header at 0, P0 to P29 at 1 to 30, so
		// P30 follows directly and the first page keeps its order.
		assertEquals("P30", userAt(dash, grid, 31).getName());
		assertEquals("P0", userAt(dash, grid, 1).getName());
	}

	@Test
	public void nextPageWithoutRecommendationsKeepsTheFirstPersonInThePager() throws Exception {
		// Removing every broadcast, making everyone a plain Local and unfeaturing every event
		// leaves the pager with no statuses, super locals or featured events, so the dashboard
		// fills it with the first person instead.
		useSeed(seed -> {
			addPeople(seed, 40);
			for (JsonElement u : seed.getAsJsonArray("users")) {
				u.getAsJsonObject().remove("broadcast");
				u.getAsJsonObject().addProperty("rank", "Local");
			}
			for (JsonElement e : seed.getAsJsonArray("events")) {
				e.getAsJsonObject().addProperty("is_featured", false);
			}
		});
		DashboardScreen dash = openDashboard().get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		// One fewer than the 32 of the previous test: P0 sits in the pager, so the first page
		// shows P1 to P29 between header and loading row.
		waitUntil("the first page", () -> count(grid) == 31); // header, 29 people, loading row
		ViewPager pager = dash.findViewById(R.id.pager);
		assertEquals("P0 | 30 | male", ((TextView) pager.getChildAt(0).findViewById(R.id.userName)).getText().toString());
		grid.scrollToPosition(30);
		// 45 people minus P0 in the pager, plus the header, gives 45; P30 lands at position 30
		// because P1 to P29 fill positions 1 to 29.
		waitUntil("the next page", () -> count(grid) == 45); // header and all but P0
		assertEquals("P30", userAt(dash, grid, 30).getName());
		assertEquals("P1", userAt(dash, grid, 1).getName());
	}

	@Test
	public void emptyResultOffersToResetTheFilters() throws Exception {
		// Raising min_age to 90 in the first seeded user's stored filter makes the server's search
		// return nobody, which is what brings up the dialog.
		useSeed(seed -> seed.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("settings")
				.getAsJsonObject("user_filter").addProperty("min_age", 90));
		DashboardScreen dash = openDashboard().get();
		waitUntil("the empty-result dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(dash.getString(R.string.no_users_found), dialog.getTitleView().getText().toString());
		// The positive action resets the filters, so the grid reloads to the default 6 rows and
		// the minimum age falls back to 18.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the grid without filters", () -> count(grid) == 6);
		assertEquals(18, LogicUtil.getFilterMinAge(dash));
	}

	@Test
	public void filterLocalsInAnotherCity() throws Exception {
		ActivityController<DashboardScreen> dashboard = openDashboard();
		DashboardScreen dash = dashboard.get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the grid", () -> count(grid) == 6);
		dash.findViewById(R.id.tvAppBarButtonText).performClick(); // "Filter"
		// The filter screen is built from the intent the dashboard just started, so it gets
		// whatever extras the dashboard passes.
		FilterScreen filter = Robolectric.buildActivity(FilterScreen.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		// Pausing and stopping the dashboard while the filter is in front lets restart().resume()
		// below replay the return, which is when the dashboard picks up the saved filter.
		dashboard.pause().stop();
		filter.findViewById(R.id.btFilterTravelers).performClick(); // locals only
		filter.findViewById(R.id.btShowOtherCities).performClick();
		ShadowActivity.IntentForResult search = shadowOf(filter).getNextStartedActivityForResult();
		// The city search's result intent is fed back to the filter screen as its activity result,
		// the way the system would deliver it.
		shadowOf(filter).receiveResult(search.intent, Activity.RESULT_OK, pickCity(search.intent, "par"));
		assertEquals("Paris, France", ((TextView) filter.findViewById(R.id.tvSelectedLocation)).getText().toString());
		filter.findViewById(R.id.tvAppBarButtonText).performClick(); // "Save"
		assertTrue(filter.isFinishing());

		dashboard.restart().resume();
		// Two rows: the header and the single local found for the chosen city.
		waitUntil("the locals of Paris", () -> count(grid) == 2);
		assertEquals("Gabrielle", userAt(dash, grid, 1).getName());
		assertEquals("Paris", ((TextView) dash.findViewById(R.id.tvMainTitle)).getText().toString());
	}

	@Test
	public void filterKeepsOneUserTypeAndBackDiscardsAllButClearingTheCity() throws Exception {
		logInAs("tess.tester@example.com");
		// Starting with a city already stored lets the test check that clearing it is kept even
		// though Back drops the other changes.
		LogicUtil.setFilterCity(RuntimeEnvironment.getApplication(), "c4", "Paris, France");
		FilterScreen filter = Robolectric.buildActivity(FilterScreen.class).setup().get();
		TextView travelers = filter.findViewById(R.id.btFilterTravelers), locals = filter.findViewById(R.id.btFilterLocals);
		int white = filter.getResources().getColor(R.color.white);
		travelers.performClick();
		// A selected type button is drawn in white, so this shows travelers deselected and locals
		// still selected.
		assertTrue(travelers.getCurrentTextColor() != white && locals.getCurrentTextColor() == white);
		locals.performClick(); // the only type left cannot be dropped: it switches to travelers
		assertTrue(travelers.getCurrentTextColor() == white && locals.getCurrentTextColor() != white);
		// Clicking the switched-off locals button again selects both types.
		locals.performClick();
		assertTrue(travelers.getCurrentTextColor() == white && locals.getCurrentTextColor() == white);
		travelers.performClick();
		RangeSeekBar<Integer> age = filter.findViewById(R.id.seekBarAge);
		float y = age.getHeight() / 2f;
		// 37 is 55 minus 18 and 82 is 100 minus 18, so the start x is the fraction of the bar's
		// width where 55 falls on the 18 to 100 scale, 2 pixels to the right; dragging to a
		// quarter of the width pulls the upper thumb well below 55.
		drag(age, age.getWidth() * 37 / 82f + 2, y, age.getWidth() / 4f, y); // the upper thumb, at 55 of 18 to 100
		int max = age.getSelectedMaxValue();
		assertTrue(max < 55);
		assertEquals("18 - " + max, ((TextView) filter.findViewById(R.id.tvFilterAgeDisplay)).getText().toString());
		filter.findViewById(R.id.ivClearLocationFilter).performClick();
		assertEquals(View.GONE, filter.findViewById(R.id.tvSelectedLocation).getVisibility());
		filter.findViewById(R.id.backButton).performClick();
		assertTrue(filter.isFinishing());
		// Back keeps the stored values from before the screen opened: type choice 0 and max age
		// 55, not the dragged value.
		assertEquals(0, LogicUtil.getFilterTypeChoice(filter));
		assertEquals(55, LogicUtil.getFilterMaxAge(filter));
		// Clearing the city is written at once, so it survives Back with a null id.
		assertNull(LogicUtil.getFilterCity(filter).getId());
	}

	@Test
	public void citySearchFromThePeopleTitle() throws Exception {
		DashboardScreen dash = openDashboard().get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the grid", () -> count(grid) == 6);
		dash.findViewById(R.id.vwTitleParent).performClick();
		ShadowActivity.IntentForResult search = shadowOf(dash).getNextStartedActivityForResult();
		// The search screen is built from the intent the dashboard started for a result, and that
		// same intent is used later to deliver the picked city back.
		SearchOtherCityActivity act = Robolectric.buildActivity(SearchOtherCityActivity.class, search.intent).setup().get();
		EditText term = act.findViewById(R.id.etSearchLocation);
		TextView explanation = act.findViewById(R.id.tvLocationExplanation);
		term.setText("zzz");
		// Advancing the main looper's clock by 600 ms lets the search run tasks that were posted
		// with a delay after the text changed.
		later(600);
		waitUntil("no hits", () -> act.getString(R.string.no_locations_found).equals(explanation.getText().toString()));
		// Blank text is not sent, so the explanation is checked right after the clock advance with
		// assertEquals rather than polled.
		term.setText("   "); // nothing to send: the explanation comes back at once
		later(600);
		assertEquals(act.getString(R.string.selecting_a_city_explanation), explanation.getText().toString());

		// The result is delivered to the dashboard's onActivityResult, which switches the grid to
		// the picked city.
		shadowOf(dash).receiveResult(search.intent, Activity.RESULT_OK, pickCity(search.intent, "ham"));
		waitUntil("the people of Hamburg", () -> count(grid) == 2);
		assertEquals("Finn", userAt(dash, grid, 1).getName());
		assertEquals("Hamburg", ((TextView) dash.findViewById(R.id.tvMainTitle)).getText().toString());
	}

	/** Types a term into the city search the intent opens and picks its first hit; returns the search's result. */
	private static Intent pickCity(Intent intent, String term) {
		// Each call builds its own search activity from the given intent, separate from any
		// instance the caller already built.
		SearchOtherCityActivity act = Robolectric.buildActivity(SearchOtherCityActivity.class, intent).setup().get();
		((EditText) act.findViewById(R.id.etSearchLocation)).setText(term);
		later(600);
		RecyclerView hits = act.findViewById(R.id.rvLocationList);
		// Both conditions are needed: the adapter can report hits before the RecyclerView has
		// bound a view holder for position 0, and clicking needs the bound view.
		waitUntil("hits for " + term, () -> count(hits) > 0 && hits.findViewHolderForAdapterPosition(0) != null);
		hits.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Picking a hit must finish the search with RESULT_OK; the result intent returned here is
		// what callers pass to receiveResult.
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		return shadowOf(act).getResultIntent();
	}

	private ActivityController<DashboardScreen> openDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		return launch(null);
	}

	/** Launches the app at the centre of Berlin (through the splash, with the intent if any) until it opens the dashboard, which it starts. */
	static ActivityController<DashboardScreen> launch(Intent intent) {
		// Location permission, an enabled GPS provider and a simulated fix at the centre of Berlin
		// are set before the splash is built, so it finds a position as soon as it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.405);
		shadowOf(lm).simulateLocation(here);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		// peekNextStartedActivity only looks, so the started intent is still there for
		// getNextStartedActivity to take below.
		waitUntil("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(DashboardScreen.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	static int count(RecyclerView list) {
		// A list without an adapter yet counts as 0, so waitUntil can poll it before the screen
		// has loaded anything.
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	/** Taps the grid cell at an adapter position and returns the user screen it opens. */
	static Intent tap(DashboardScreen dash, RecyclerView grid, int pos) {
		grid.scrollToPosition(pos);
		// Running the main looper after the scroll lets the RecyclerView lay out and bind the
		// cell, otherwise findViewHolderForAdapterPosition can return null.
		idle();
		grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
		Intent next = shadowOf(dash).getNextStartedActivity();
		// Any other started activity fails here, so callers can rely on the intent being a user
		// screen's.
		assertEquals(UserScreenActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static User userAt(DashboardScreen dash, RecyclerView grid, int pos) {
		// The person comes from the serialized User extra of the started intent, not from the
		// cell's text.
		return (User) tap(dash, grid, pos).getSerializableExtra(UserScreenActivity.KEY_USER);
	}

	/** Pulls the grid down far enough to refresh, and ends the spinner's animation, which Robolectric does not draw. */
	static void pullToRefresh(DashboardScreen dash) throws Exception {
		ViewGroup swipe = dash.findViewById(R.id.swipe_container);
		// Starting 10 px above the bottom of the container keeps the touch on the grid; a drag of
		// 600 px downward in drag's 20 steps is the pull.
		int y = swipe.getHeight() - 10; // below the pager, which keeps touches for itself
		drag(swipe, 50, y, 50, y + 600);
		// onAnimationEnd is protected in View, so it is found by reflection and made accessible
		// before being called on each ImageView child.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		for (int i = 0; i < swipe.getChildCount(); i++) {
			if (swipe.getChildAt(i) instanceof ImageView) {
				end.invoke(swipe.getChildAt(i)); // the spinner
			}
		}
	}

	private static void drag(View v, float x1, float y1, float x2, float y2) {
		// All events share the same down time; move i is stamped i times 10 ms later and the up
		// comes at 250 ms, so the gesture has a realistic speed.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 20; i++) {
			// Each move goes a twentieth further along the line; for example i = 10 puts the
			// pointer at the midpoint between the two points.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static void later(long ms) {
		// idleFor moves the main looper's clock forward and runs every task that becomes due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Restarts the server with the seed data as changed by edit. */
	private void useSeed(Consumer<JsonObject> edit) throws Exception {
		// The seed file is read fresh on each call, so edits from one test never carry into
		// another's seed.
		JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		edit.accept(seed);
		Path file = Files.createTempFile("seed", ".json");
		// The temp file is removed when the JVM exits, not when the test ends.
		file.toFile().deleteOnExit();
		Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		// The data file is handed to the server only through this system property, and it is
		// cleared in finally so a later start does not pick it up.
		System.setProperty("server.data", file.toString());
		try {
			server = LocalServer.start(0);
		} finally {
			System.clearProperty("server.data");
		}
		// The new server's base URL is published again because the restarted server may listen on
		// a different port than the one it replaced.
		System.setProperty("api.base", server.getBaseUrl());
	}

	/** Adds people P0, P1, ... (age 30, local) at the centre of Berlin, ahead of the seeded ones in distance. */
	private static void addPeople(JsonObject seed, int n) {
		JsonArray users = seed.getAsJsonArray("users");
		for (int i = 0; i < n; i++) {
			// Every added person gets the same coordinates as the location launch simulates, so
			// they are at distance zero and sort ahead of the seeded people.
			JsonArray at = new JsonArray();
			at.add(52.52);
			at.add(13.405);
			JsonObject u = new JsonObject();
			// Ids p0, p1, ... and names P0, P1, ... follow the loop index, which is what the
			// paging tests assert on.
			u.addProperty("id", "p" + i);
			u.addProperty("name", "P" + i);
			u.addProperty("gender", "male");
			u.addProperty("age", 30);
			u.addProperty("rank", "Local");
			u.addProperty("local", true);
			u.addProperty("currently_in", "c1");
			u.add("location", at);
			users.add(u);
		}
	}
}
