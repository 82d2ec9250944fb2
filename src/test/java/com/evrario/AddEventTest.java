/*
 * Robolectric tests of adding a Facebook event, from the dashboard's add button through the event
 * list and details screens to the local server that AppTestBase starts. Each test begins signed in
 * as a seeded user whose Facebook token holds only public_profile, with GetEventsJob's cached
 * lists cleared; tests that need the event list swap in a token that holds user_events. Screens
 * are built one at a time: a started activity's intent is taken from its shadow and used to build
 * the next screen, and results are handed back with receiveResult. Background work is awaited with
 * waitUntil, and server state is checked through PWALServerApi or serverGet.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.responses.EventListResponse;
import com.evrario.screen.AddEventActivity;
import com.evrario.screen.AddEventDetailsActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.SearchOtherCityActivity;
import com.evrario.server.PWALServerApi;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import localserver.LocalServer;

public class AddEventTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The cached lists are static, so they are cleared first; otherwise a list left by an earlier
	 * test could be shown in place of a fresh load.
	 */
	@Before
	public void logIn() throws Exception {
		GetEventsJob.splashResp = null;
		GetEventsJob.splashRespFeatured = null;
		logInAs("tess.tester@example.com");
		// Signed in with Facebook, without the events permission.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.singleton("public_profile")));
	}

	@Test
	public void addAFacebookEventSharedOnItsFeedAndOpenIt() throws Exception {
		// Loads the list from the server and stores it, marked not featured, where the splash
		// keeps its list, so the dashboard starts from it.
		EventListResponse cached = PWALServerApi.getEventList(context, false).getData();
		cached.setFeatured(false);
		GetEventsJob.splashResp = cached; // the list the splash loaded
		// Takes EventsTest's Picasso count now, so the check after the rows load can show that no
		// further instance was made.
		long picassos = EventsTest.picassos();
		Intent i = new Intent(context, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_EVENTS);
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, i).setup().get();
		// The app-bar button starts AddEventActivity for a result; its intent is kept so the
		// dashboard can be answered at the end.
		dash.findViewById(R.id.ivAppBarButtonImage).performClick();
		Intent addIntent = shadowOf(dash).getNextStartedActivityForResult().intent;
		AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, addIntent).setup().get();

		// The permission panel asks Facebook for user_events.
		assertEquals(View.VISIBLE, add.findViewById(R.id.vwAccessEventsPerm).getVisibility());
		// The button starts a Facebook login for a result, which grantFacebookLogin answers with
		// OK.
		add.findViewById(R.id.btGetEventPerm).performClick();
		grantFacebookLogin(add);
		RecyclerView list = add.findViewById(R.id.rwAddEventList);
		// The test treats a set adapter as the sign that the Facebook events have loaded.
		waitUntil("the Facebook events", () -> list.getAdapter() != null);
		// Header, Tess's Birthday Party, Canal Picnic and footer: Private Dinner is skipped.
		assertEquals(4, list.getAdapter().getItemCount());
		// Lets the rows bind and start loading their covers before the Picasso count is compared.
		idle();
		assertEquals("the rows' covers load through the shared Picasso", picassos, EventsTest.picassos());

		// findContainingItemView climbs from the title text to its row, and the row's click starts
		// the details step.
		list.findContainingItemView(EventsTest.text(list, "Tess's Birthday Party")).performClick();
		waitUntil("the details step", () -> shadowOf(add).peekNextStartedActivityForResult() != null);
		Intent detailsIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(AddEventDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		// The row's cover URL, the Graph picture path, answers without a token.
		String coverUrl = ((PwalEventData) detailsIntent.getSerializableExtra(AddEventDetailsActivity.KEY_EVENT)).getCoverUrl();
		// Opens the cover URL with no token attached; a 200 shows the picture path answers without
		// one.
		assertEquals(200, ((HttpURLConnection) new URL(coverUrl).openConnection()).getResponseCode());
		AddEventDetailsActivity details = Robolectric.buildActivity(AddEventDetailsActivity.class, detailsIntent).setup().get();
		((SwitchCompat) details.findViewById(R.id.switchShareOnFacebook)).setChecked(true);
		// Turning sharing on starts another Facebook login for a result, answered the same way as
		// the first.
		grantFacebookLogin(details);
		details.findViewById(R.id.btAddEvent).performClick();

		// The details screen finishes once the add is done and the event screen has been started.
		waitUntil("the added event to open", details::isFinishing);
		// The started screen carries the added event under the pwal_event extra, and the user who
		// added it must already be a participant.
		PwalEvent added = (PwalEvent) shadowOf(details).getNextStartedActivity().getSerializableExtra("pwal_event");
		assertEquals("Tess's Birthday Party", added.getEvent().getName());
		assertTrue(added.is_participant());
		String message = "Join me at Tess's Birthday Party!";
		// The first post on the new event's wall must be the share message.
		assertEquals(message, PWALServerApi.getEventWall(context, added.getEvent().get_id()).getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("text"));
		// The post to the Facebook feed arrives in the background, so the feed is polled rather
		// than read once.
		waitUntil("the post on the event's feed", () -> feedSize() == 1);

		// Both screens close with OK and the events list loads again with the new event.
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Handing OK to AddEventActivity must close it; the dashboard then gets OK for its own
		// request and loads the list again.
		shadowOf(add).receiveResult(detailsIntent, Activity.RESULT_OK, null);
		assertTrue(add.isFinishing());
		shadowOf(dash).receiveResult(addIntent, Activity.RESULT_OK, null);
		RecyclerView events = dash.findViewById(R.id.rwEventsList);
		// Four rows show that the reload happened; scrolling to position 2 makes that row bind, so
		// its title can be found.
		waitUntil("the new event in the list", () -> events.getAdapter().getItemCount() == 4);
		events.scrollToPosition(2);
		idle();
		assertNotNull(EventsTest.text(events, "Tess's Birthday Party"));
	}

	@Test
	public void theFirstEventAddedReplacesTheEmptyList() throws Exception {
		// Marks e1, e2 and e3 deleted, so the dashboard shows its empty view.
		for (String id : new String[]{"e1", "e2", "e3"}) {
			serverEvent(id, "deleted", true);
		}
		Intent i = new Intent(context, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_EVENTS);
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, i).setup().get();
		View empty = dash.findViewById(R.id.vwNoEvents);
		waitUntil("the empty list", () -> empty.getVisibility() == View.VISIBLE);
		// The add button shown on the empty view starts AddEventActivity for a result.
		dash.findViewById(R.id.btAddEventBackup).performClick();
		Intent addIntent = shadowOf(dash).getNextStartedActivityForResult().intent;
		// Imports the event straight through the API instead of through the add screens; only the
		// dashboard's handling of the OK result is tested here.
		PWALServerApi.importEvent(context, new Gson().fromJson("{\"id\":\"900777\",\"name\":\"Warehouse Rave\",\"type\":\"public\",\"start_time\":\"2030-01-01T23:00:00+0100\"}", PwalEventData.class));
		shadowOf(dash).receiveResult(addIntent, Activity.RESULT_OK, null);
		RecyclerView events = dash.findViewById(R.id.rwEventsList);
		// The adapter may still be null while the list is empty, hence the null check; two rows
		// are expected once the new event is in.
		waitUntil("the new event in the list", () -> events.getAdapter() != null && events.getAdapter().getItemCount() == 2);
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void alreadyAddedEventOffersToJoinAndADeletedOneWarns() throws Exception {
		// Rooftop Summer Party was added from Facebook event 900001; Jazz Night from 900002, since deleted.
		serverEvent("e1", "facebook_id", 900001);
		// Both keys go on e2, the Facebook link first and then the deleted flag, so its Facebook
		// event counts as added but deleted.
		serverEvent("e2", "facebook_id", 900002);
		serverEvent("e2", "deleted", true);
		// This token grants user_events, so the list loads without the permission step that the
		// first test goes through.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.singleton("user_events")));
		AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
		RecyclerView list = add.findViewById(R.id.rwAddEventList);
		waitUntil("the Facebook events", () -> EventsTest.text(list, "Canal Picnic") != null);

		list.findContainingItemView(EventsTest.text(list, "Canal Picnic")).performClick();
		// The warning is recognised by its dialog title; dismissing it must leave the add screen
		// open with nothing started.
		waitUntil("the warning", () -> context.getString(R.string.warning).equals(latestDialog().getTitleView().getText().toString()));
		latestDialog().dismiss();
		assertFalse(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());

		list.findContainingItemView(EventsTest.text(list, "Tess's Birthday Party")).performClick();
		// Picking the Facebook event already linked to e1 offers to join Rooftop Summer Party; the
		// positive button accepts.
		waitUntil("the offer to join", () -> latestDialog().getContentView().getText().toString().contains("Rooftop Summer Party"));
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(add.isFinishing());
		Intent open = shadowOf(add).getNextStartedActivity();
		assertEquals("e1", ((PwalEvent) open.getSerializableExtra("pwal_event")).getEvent().get_id());
		// The join is expected once the event screen is built from the started intent, so the
		// server is polled until e1 reports a participant.
		Robolectric.buildActivity(EventDetailsActivity.class, open).setup();
		waitUntil("Tess to join e1", () -> PWALServerApi.getSingleEvent(context, "e1").optBoolean("is_participant"));

		// An event added meanwhile is refused at the last step: the details screen stays open.
		PwalEventData taken = new Gson().fromJson("{\"id\":\"900001\",\"name\":\"Tess's Birthday Party\",\"start_time\":\"2030-01-01T20:00:00+0000\"}", PwalEventData.class);
		// Opens the details screen directly with Facebook id 900001, which is already linked to
		// e1, to reach the final add step.
		AddEventDetailsActivity details = Robolectric.buildActivity(AddEventDetailsActivity.class,
				new Intent(context, AddEventDetailsActivity.class).putExtra(AddEventDetailsActivity.KEY_EVENT, taken)).setup().get();
		details.findViewById(R.id.btAddEvent).performClick();
		// Waits until the latest dialog has closed; the screen must then stay open and must not
		// have started an event screen.
		waitUntil("the refusal", () -> !latestDialog().isShowing());
		assertFalse(details.isFinishing());
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void eventWithoutAPlaceAsksForItsCity() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.singleton("user_events")));
		AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
		PwalEventData rave = new Gson().fromJson("{\"id\":\"900777\",\"name\":\"Warehouse Rave\",\"type\":\"public\",\"start_time\":\"2030-01-01T23:00:00+0100\"}", PwalEventData.class);
		// Calls launchEventCheckJob directly with an event that has no place, skipping the list.
		add.launchEventCheckJob(rave);
		waitUntil("the city picker", () -> shadowOf(add).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(SearchOtherCityActivity.class.getName(), picker.getComponent().getClassName());
		// Answers the picker with city id c1 named Berlin, Germany; the details intent must then
		// carry only Berlin as the place's city.
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("loc_id", "c1").putExtra("loc_name", "Berlin, Germany"));

		Intent detailsIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		PwalEventData withCity = (PwalEventData) detailsIntent.getSerializableExtra(AddEventDetailsActivity.KEY_EVENT);
		assertEquals("Berlin", withCity.getPlace().getLocation().getCity());
		AddEventDetailsActivity details = Robolectric.buildActivity(AddEventDetailsActivity.class, detailsIntent).setup().get();
		((EditText) details.findViewById(R.id.etEventDesc)).setText("Bring friends");
		details.findViewById(R.id.btAddEvent).performClick();
		waitUntil("the added event to open", details::isFinishing);

		// Looks the event up by its Facebook id to check that it was stored with city c1; its _id
		// then finds the wall, whose first post must be the description.
		JSONObject check = PWALServerApi.checkEventIfAdded(context, "900777");
		assertEquals("c1", check.getJSONObject("event").getString("city_id"));
		String id = check.getJSONObject("event").getString("_id");
		assertEquals("Bring friends", PWALServerApi.getEventWall(context, id).getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("text"));
	}

	/** Answers the Facebook login the activity started, as the user granting what was asked. */
	private static void grantFacebookLogin(Activity activity) {
		// Takes the login the activity started for a result, answers it with OK and no data, then
		// idles so the activity handles the answer.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
		idle();
	}

	private int feedSize() {
		try {
			// Reads the Facebook feed of event 900001 from the local server; any failure is
			// rethrown as an AssertionError so that waitUntil's condition can throw it.
			return serverGet("/graph/900001/feed?access_token=local-fb-test-token").getAsJsonArray("data").size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static MaterialDialog latestDialog() {
		// Only valid while the latest dialog is a MaterialDialog; any other dialog makes the cast
		// throw.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** Sets a key of a server event directly: the server has no call that deletes or links one. */
	private void serverEvent(String id, String key, Object value) throws Exception {
		// Reaches LocalServer's private events map and the event's private d object by reflection;
		// the value is added to d as a Gson tree, so numbers, strings and booleans all fit. An id
		// that is not in the map gives null, and the getClass call below then throws.
		Field events = LocalServer.class.getDeclaredField("events");
		events.setAccessible(true);
		Object event = ((Map<?, ?>) events.get(server)).get(id);
		Field data = event.getClass().getDeclaredField("d");
		data.setAccessible(true);
		((JsonObject) data.get(event)).add(key, new Gson().toJsonTree(value));
	}
}
