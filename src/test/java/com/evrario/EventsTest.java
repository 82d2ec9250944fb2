/*
 * Tests the events area. It covers the dashboard list with day headers, opening details, joining
 * and posting the first wall message, and posting as a participant. It also covers switching
 * notifications off, leaving, an unknown event link and a cached list without a featured event.
 * Two adapters' header logic is tested directly. Screens are built through start from the intent
 * the previous screen started, with the target class checked on the way. Server state is polled
 * back through PWALServerApi, and text finds shown text anywhere in a view tree.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.adapters.AddFBEventsAdapter;
import com.evrario.adapters.EventsMainAdapter;
import com.evrario.adapters.HasMoreDataAdapter;
import com.evrario.adapters.PartyWallAdapter;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.responses.EventListResponse;
import com.evrario.screen.AddEventActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.PostFirstPartyWallMessageActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.model.responses.EventWallPost;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EventsTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() throws Exception {
		// Both splash caches are cleared so lists load from the server unless a test installs its
		// own.
		GetEventsJob.splashResp = null;
		GetEventsJob.splashRespFeatured = null;
		logInAs("tess.tester@example.com");
	}

	@Test
	public void joinAListedEventAndPostTheFirstWallMessage() {
		// Counted before any screen opens, so the later comparison shows the screens created no
		// extra Picasso instance.
		long picassos = picassos();
		DashboardScreen dash = openEventsTab();
		RecyclerView list = dash.findViewById(R.id.rwEventsList);
		// The list holds three items; the featured event is then found separately by its visible
		// text.
		waitUntil("the events list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		waitUntil("the featured event", () -> text(list, "Rooftop Summer Party") != null);
		EventsMainAdapter adapter = (EventsMainAdapter) list.getAdapter();
		// Jazz Night (in 52 h) and Techno Marathon (in 100 h) fall on different days.
		assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));

		// findContainingItemView turns the matched TextView into the list row that gets clicked.
		list.findContainingItemView(text(list, "Jazz Night")).performClick();
		EventDetailsActivity details = start(dash, EventDetailsActivity.class);
		RecyclerView parts = details.findViewById(R.id.rwEventParticipants);
		waitUntil("Ben among the participants", () -> parts.getAdapter() != null && parts.getAdapter().getItemCount() == 1);
		// Equal dispatcher thread counts mean the detail screen's images went through the shared
		// Picasso instance.
		assertEquals("the pager's and the header's covers load through the shared Picasso", picassos, picassos());
		View join = details.findViewById(R.id.btJoinEvent);
		assertEquals(View.VISIBLE, join.getVisibility());

		join.performClick();
		// Joined: Tess first, Ben, then the invite tile.
		waitUntil("the invite tile", () -> parts.getAdapter().getItemCount() == 3);
		assertEquals(View.GONE, join.getVisibility());
		// The server turns notifications on for a new participant.
		waitUntil("notifications on", () -> ((CompoundButton) details.findViewById(R.id.switchEventNotifications)).isChecked());
		// The invite tile is at position 2; scrolling and idling make sure its view holder is
		// bound before it is clicked.
		parts.scrollToPosition(2);
		idle();
		parts.findViewHolderForAdapterPosition(2).itemView.performClick();
		idle();
		PostFirstPartyWallMessageActivity intro = start(details, PostFirstPartyWallMessageActivity.class);
		((EditText) intro.findViewById(R.id.etShareText)).setText("Hi all, Tess here");
		// Submitting posts the text, and the screen finishes itself straight away.
		intro.findViewById(R.id.ivSubmitMessage).performClick();
		assertTrue(intro.isFinishing());

		RecyclerView wall = details.findViewById(R.id.rvPartyWall);
		waitUntil("the message on the wall", () -> wallTexts(wall).contains("Hi all, Tess here"));
	}

	@Test
	public void participantPostsOnTheWallSwitchesNotificationsOffAndLeaves() throws Exception {
		// Opened by link, as a push does: the event is loaded first.
		EventDetailsActivity.open(context, "2.0/event/e3");
		// open starts the details screen from the application, so the intent is taken from the
		// application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
		RecyclerView parts = details.findViewById(R.id.rwEventParticipants);
		waitUntil("Tess, Anna and the invite tile", () -> parts.getAdapter() != null && parts.getAdapter().getItemCount() == 3);
		TextView noPosts = details.findViewById(R.id.tvNoWallPosts);
		waitUntil("the empty wall", () -> noPosts.getVisibility() == View.VISIBLE);

		((EditText) details.findViewById(R.id.etChatSubmitText)).setText("See you there");
		details.findViewById(R.id.btSubmitChat).performClick();
		RecyclerView wall = details.findViewById(R.id.rvPartyWall);
		waitUntil("the post on the wall", () -> wallTexts(wall).contains("See you there"));
		assertEquals(View.GONE, noPosts.getVisibility());

		View notifications = details.findViewById(R.id.switchEventNotifications);
		notifications.performClick();
		// optBoolean defaults to true, so a missing notifications field keeps the wait going.
		waitUntil("notifications off on the server", () -> !PWALServerApi.getSingleEvent(context, "e3").optBoolean("notifications", true));

		// Tess's own entry comes first; tapping it asks before leaving.
		parts.findViewHolderForAdapterPosition(0).itemView.performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Leaving confirms through the dialog; afterwards only Anna remains and the server reports
		// Tess as no longer participating.
		waitUntil("the join button back", () -> details.findViewById(R.id.btJoinEvent).getVisibility() == View.VISIBLE);
		assertEquals(1, parts.getAdapter().getItemCount());
		assertFalse(PWALServerApi.getSingleEvent(context, "e3").getBoolean("is_participant"));
	}

	@Test
	public void anUnknownEventLinkClosesWithAMessage() {
		EventDetailsActivity.open(context, "2.0/event/e404");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
		// An unknown id makes the screen close and show the not found toast.
		waitUntil("the screen to close", details::isFinishing);
		assertEquals(context.getString(R.string.event_details_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cachedRegularListWithoutAFeaturedOneStillShows() {
		// A splash load whose featured request failed leaves only the regular list cached.
		EventListResponse regular = PWALServerApi.getEventList(context, false).getData();
		// Only the regular list is cached, with its featured flag off, as a failed featured
		// request would leave it.
		regular.setFeatured(false);
		GetEventsJob.splashResp = regular;
		DashboardScreen dash = openEventsTab();
		RecyclerView list = dash.findViewById(R.id.rwEventsList);
		idle();
		assertEquals(3, list.getAdapter().getItemCount());
		// The first regular event stands in for the featured one.
		assertNotNull(text(list, "Jazz Night"));
	}

	@Test
	public void dayHeadersTakeTheYearIntoAccount() throws Exception {
		// The activity is only built, not set up; it serves as a Context for strings and the
		// adapters.
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class).get();
		String today = dash.getString(R.string.today), tomorrow = dash.getString(R.string.tomorrow);
		Object[] adapters = {new EventsMainAdapter(dash, new ArrayList<>(), null), new AddFBEventsAdapter(null, new ArrayList<>(), null, null)};
		for (Object adapter : adapters) {
			// getStringHeader is private, so reflection calls it on both adapters to check they
			// label days alike.
			Method header = adapter.getClass().getDeclaredMethod("getStringHeader", Context.class, Calendar.class, Calendar.class);
			header.setAccessible(true);
			// The first calendar is the reference day and the second the event day. The same date
			// gives today, and the next date gives tomorrow, also across a year end.
			assertEquals(today, header.invoke(adapter, dash, day(2025, 3, 10), day(2025, 3, 10)));
			assertEquals(tomorrow, header.invoke(adapter, dash, day(2025, 3, 10), day(2025, 3, 11)));
			assertEquals(tomorrow, header.invoke(adapter, dash, day(2024, 12, 31), day(2025, 1, 1)));
			// 10 March 2025 plus three days is 13 March 2025, a Thursday, so the weekday name is
			// expected.
			assertEquals("THURSDAY", header.invoke(adapter, dash, day(2025, 3, 10), day(2025, 3, 13)));
			// The same day, the next day and the same week a year later are full dates.
			for (Calendar later : new Calendar[]{day(2026, 3, 10), day(2026, 3, 11), day(2026, 3, 12)}) {
				// A year later, the same date, the next day and the day after must not read as
				// today, tomorrow or a weekday; each label has to contain 2026.
				String label = (String) header.invoke(adapter, dash, day(2025, 3, 10), later);
				assertTrue(label, label.contains("2026"));
			}
		}
	}

	@Test
	public void aBadStartTimeOrALoadingRowStillHasAHeaderId() {
		Gson gson = new Gson();
		// The bad start time is not a date string at all, while the good one is a full timestamp
		// with an offset.
		String bad = "{\"name\":\"Bad\",\"start_time\":\"tonight\"}", good = "{\"name\":\"Good\",\"start_time\":\"2030-01-01T20:00:00+0000\"}";
		List<PwalEvent> listed = new ArrayList<>();
		ArrayList<PwalEventData> fromFacebook = new ArrayList<>();
		for (String event : new String[]{bad, good}) {
			// The same JSON feeds both adapters, wrapped in an event object for the main list.
			listed.add(gson.fromJson("{\"event\":" + event + "}", PwalEvent.class));
			fromFacebook.add(gson.fromJson(event, PwalEventData.class));
		}
		EventsMainAdapter main = new EventsMainAdapter(Robolectric.buildActivity(DashboardScreen.class).get(), listed, null);
		AddFBEventsAdapter fb = new AddFBEventsAdapter(Robolectric.buildActivity(AddEventActivity.class).get(), fromFacebook, null, null);
		// The Facebook adapter counts a header row and a footer row around the two events.
		assertEquals("header, both events and footer", 4, fb.getItemCount());
		for (HasMoreDataAdapter<?> adapter : new HasMoreDataAdapter<?>[]{main, fb}) {
			adapter.setHasMoreData(true);
			StickyRecyclerHeadersAdapter<?> sticky = (StickyRecyclerHeadersAdapter<?>) adapter;
			// Each position before the last is asked for a header id only to show it does not
			// throw, including for the unparseable start time.
			for (int pos = 0; pos < adapter.getItemCount() - 1; pos++) {
				sticky.getHeaderId(pos);
			}
			// With more data pending, the last position is the loading row, and it must report a
			// negative header id.
			assertTrue("no header for the loading row", sticky.getHeaderId(adapter.getItemCount() - 1) < 0);
		}
	}

	/** Picasso instances alive, the shared one included: each has its own dispatcher thread. */
	static long picassos() {
		// Calling with makes sure the shared instance exists, so its dispatcher thread is counted
		// too.
		Picasso.with(RuntimeEnvironment.getApplication());
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
	}

	private static Calendar day(int year, int month, int day) {
		// Months are 1-based here and converted to Calendar's 0-based months, with the time fixed
		// at 20:00; day(2025, 3, 10) is 10 March 2025 at 20:00.
		return new GregorianCalendar(year, month - 1, day, 20, 0);
	}

	private DashboardScreen openEventsTab() {
		// KEY_OPEN_SCREEN opens the dashboard straight on the events tab.
		Intent i = new Intent(context, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_EVENTS);
		return Robolectric.buildActivity(DashboardScreen.class, i).setup().get();
	}

	private static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the previous screen started an activity other than the expected one.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static ArrayList<String> wallTexts(RecyclerView wall) {
		ArrayList<String> texts = new ArrayList<>();
		// Stays empty until the wall adapter is attached, so waitUntil can poll before anything
		// has loaded.
		if (wall.getAdapter() != null) {
			for (EventWallPost post : ((PartyWallAdapter) wall.getAdapter()).getPosts()) {
				texts.add(post.getText());
			}
		}
		return texts;
	}

	/** The first shown TextView under root whose text contains this, or null. */
	static TextView text(View root, String text) {
		// A TextView matches only if its text contains the string and it is shown, with its
		// ancestors visible. Children are searched depth first in order, and the first match wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
