/*
 * Checks the party status flow against the local server. It covers sharing a preset or typed
 * status with an optional venue and duration, clearing a status, and the venue picker's paged list
 * and map. Before each test the app's current user and location are set directly. Outcomes are
 * read back from the server through serverStatus. One test also checks the status on the user's
 * own profile and on a second user's people screen after a full splash start.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrario.model.Broadcast;
import com.evrario.model.User;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.SelectVenueActivity;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.SubmitStatusScreen;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import localserver.LocalServer;

// The status picker blurs a drawing of the screen, which the legacy graphics shadows cannot draw.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartyStatusTest extends AppTestBase {

	/**
	 * The application, cast to MyApplicationContext where its user state is needed.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private User tess;

	@Before
	public void logIn() throws Exception {
		// Kept so serverStatus can read this user's record with its auth and href.
		tess = logInAs("tess.tester@example.com");
		// What the splash's user load leaves behind: the signed-in user and where they are.
		((MyApplicationContext) context).getUserInteraction().setCurUser(tess);
		// The map test expects the camera centred on this latitude.
		LogicUtil.setUserCurrentLatitude(context, 52.52f);
		LogicUtil.setUserCurrentLongitude(context, 13.405f);
	}

	@Test
	public void shareAPresetStatusAtAVenueAndProfileAndPeopleShowIt() throws Exception {
		SubmitStatusScreen screen = Robolectric.buildActivity(SubmitStatusScreen.class).setup().get();
		screen.findViewById(R.id.tvChooseStatus).performClick();
		// 300 ms of main-looper time lets the status picker finish opening before a status is
		// tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The first preset, whose text the server check below expects.
		screen.findViewById(R.id.tvStatus1).performClick();

		screen.findViewById(R.id.tvChooseVenue).performClick();
		// The same intent both builds the venue picker and is the key its result is returned
		// against.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		SelectVenueActivity select = Robolectric.buildActivity(SelectVenueActivity.class, pick).setup().get();
		RecyclerView venues = select.findViewById(R.id.rvVenueList);
		waitUntil("the venues", () -> EventsTest.text(venues, "Bar Mitte") != null);
		venues.findContainingItemView(EventsTest.text(venues, "Bar Mitte")).performClick();
		assertTrue(select.isFinishing());
		shadowOf(screen).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Bar Mitte", ((TextView) screen.findViewById(R.id.tvVenuePlace)).getText().toString());

		((RangeSeekBar<Integer>) screen.findViewById(R.id.seekBarDuration)).setSelectedMaxValue(2);
		screen.findViewById(R.id.tvShareStatus).performClick();
		waitUntil("the screen to close", screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		Broadcast status = serverStatus();
		assertEquals("Go for a drink \uD83C\uDF7B", status.getMessage());
		// The server's id for the venue named Bar Mitte.
		assertEquals("v2", status.getVenue().getId());
		assertTrue(status.getExpires() > 7000 && status.getExpires() <= 7200);

		// Opens the dashboard on the user's own profile.
		Intent profile = new Intent(context, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_MY_PROFILE);
		DashboardScreen own = Robolectric.buildActivity(DashboardScreen.class, profile).setup().get();
		// The profile shows the message and the venue inside quotes.
		String shown = "\"Go for a drink \uD83C\uDF7B at Bar Mitte\"";
		waitUntil("the status on the profile", () -> EventsTest.text(own.findViewById(R.id.tvUserStatus), shown) != null);

		// Anna nearby opens the app and sees it on her people screen.
		logInAs("anna@example.com");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.523);
		here.setLongitude(13.411);
		shadowOf(lm).simulateLocation(here);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash starts the dashboard once its loading is done, and that intent builds the
		// dashboard.
		waitUntil("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
		DashboardScreen people = Robolectric.buildActivity(DashboardScreen.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		waitUntil("Tess's status among the people", () -> EventsTest.text(people.getWindow().getDecorView(), "Go for a drink \uD83C\uDF7B at Bar Mitte") != null);
	}

	@Test
	public void typedStatusIsSentWithoutQuotesAndEmptyOneSendsNothing() throws Exception {
		SubmitStatusScreen screen = Robolectric.buildActivity(SubmitStatusScreen.class).setup().get();
		EditText field = screen.findViewById(R.id.etStatus);
		// Only spaces, or only an opening and a closing quote mark, count as empty: no dialog
		// shows and nothing is sent.
		for (String nothing : new String[]{"   ", "\u201c\u201d"}) {
			field.setText(nothing);
			screen.findViewById(R.id.tvShareStatus).performClick();
			assertNull(ShadowDialog.getLatestDialog());
		}
		// A typed status replaces the picked one; the default duration is 8 hours.
		screen.findViewById(R.id.tvStatus2).performClick();
		field.setText("\u201cOut tonight\u201d");
		screen.findViewById(R.id.tvShareStatus).performClick();
		waitUntil("the screen to close", screen::isFinishing);
		Broadcast status = serverStatus();
		assertEquals("Out tonight", status.getMessage());
		// A typed status carries no venue.
		assertNull(status.getVenue());
		// The default expiry of 8 hours, less a 200-second margin for elapsed time.
		assertTrue(status.getExpires() > 8 * 3600 - 200);
	}

	@Test
	public void clearRemovesTheCurrentStatus() throws Exception {
		SubmitStatusScreen first = Robolectric.buildActivity(SubmitStatusScreen.class).setup().get();
		((EditText) first.findViewById(R.id.etStatus)).setText("Dancing");
		first.findViewById(R.id.tvShareStatus).performClick();
		waitUntil("the status set", first::isFinishing);
		// Sharing also updates the app's cached user, which the next screen reads to fill the
		// field.
		assertEquals("Dancing", ((MyApplicationContext) context).getUserInteraction().getCurUser().getBroadcast().getMessage());

		// The screen opens with the current status filled in.
		SubmitStatusScreen screen = Robolectric.buildActivity(SubmitStatusScreen.class).setup().get();
		assertEquals("Dancing", ((EditText) screen.findViewById(R.id.etStatus)).getText().toString());
		// The app bar button clears the status and leaves the screen open.
		screen.findViewById(R.id.tvAppBarButtonText).performClick();
		waitUntil("the status gone", () -> serverStatus() == null);
		// Runs the screen's follow-up work after the server shows the status gone, before its
		// field is checked.
		idle();
		assertFalse(screen.isFinishing());
		assertEquals("", ((EditText) screen.findViewById(R.id.etStatus)).getText().toString());
		assertNull(((MyApplicationContext) context).getUserInteraction().getCurUser().getBroadcast());
	}

	@Test
	public void venuePickerPagesListAndMapAndPicksOnTheMap() throws Exception {
		// Adds 55 venues far from the user, so the list needs a second page.
		addFarVenues(55);
		SelectVenueActivity select = Robolectric.buildActivity(SelectVenueActivity.class).setup().get();
		RecyclerView venues = select.findViewById(R.id.rvVenueList);
		// A first page of 50 and the loading row.
		waitUntil("the first page", () -> venues.getAdapter().getItemCount() == 51);
		venues.scrollToPosition(49);
		// Scrolling to row 50 loads the next page.
		waitUntil("the second page", () -> venues.getAdapter().getItemCount() == 63);

		// The app bar button switches to the map.
		select.findViewById(R.id.tvAppBarButtonText).performClick();
		// A one-element array lets the callback store the map for the test.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) select.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
		idle();
		assertEquals(63, map[0].getMarkers().size());
		// Centred where the user is.
		assertEquals(52.52, map[0].getCameraPosition().target.latitude, 1e-4);
		Marker barMitte = null;
		for (Marker m : map[0].getMarkers()) {
			// Matches Bar Mitte's coordinates to within 1e-4 degrees.
			if (Math.abs(m.getPosition().latitude - 52.525) < 1e-4 && Math.abs(m.getPosition().longitude - 13.402) < 1e-4) {
				barMitte = m;
			}
		}
		assertNotNull(barMitte);
		// Clicking the marker shows its info window, and clicking that window picks the venue and
		// finishes the picker with the venue's id.
		map[0].clickMarker(barMitte);
		assertEquals("Bar Mitte", ((TextView) map[0].getInfoWindowView().findViewById(R.id.tvInfoWindowTitle)).getText().toString());
		map[0].clickInfoWindow(barMitte);
		assertTrue(select.isFinishing());
		assertEquals("v2", shadowOf(select).getResultIntent().getStringExtra(SelectVenueActivity.KEY_VENUE_ID));
	}

	private Broadcast serverStatus() {
		// Reads the user fresh from the server; the result is null when no status is set.
		return PWALServerApi.getUserOnHref(tess.getAuth(), tess.getHref()).getUser().getBroadcast();
	}

	/** Venues far from Berlin, put straight into the server, which has no call to add them. */
	@SuppressWarnings("unchecked")
	private void addFarVenues(int count) throws Exception {
		// Reaches the server's private venues map by reflection, so the venues land in the same
		// server instance the app talks to.
		Field field = LocalServer.class.getDeclaredField("venues");
		field.setAccessible(true);
		Map<String, JsonObject> venues = (Map<String, JsonObject>) field.get(server);
		for (int i = 0; i < count; i++) {
			JsonObject v = new JsonObject();
			// Ids run far0 to far(count - 1); latitude steps 0.001 from 48.8, so i = 54 gives
			// 48.854. None are featured.
			v.addProperty("id", "far" + i);
			v.addProperty("name", "Far Bar " + i);
			v.addProperty("city_id", "c4");
			JsonArray at = new JsonArray();
			at.add(48.8 + i * 0.001);
			at.add(2.35);
			v.add("location", at);
			v.addProperty("featured", false);
			venues.put("far" + i, v);
		}
	}
}
