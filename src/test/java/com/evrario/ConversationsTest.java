/*
 * Tests the chats tab of the dashboard. It covers rows with preview, time, unread dot and badge, a
 * row for a conversation without a last message time, paging with a loading row, name search,
 * swipe to delete with undo, and the empty state. It also provides static helpers that the other
 * test classes use. session signs a user up or logs them in through the dev server and returns
 * their auth, send posts a message as that user, and settle idles the main looper for 100 ms. Some
 * tests synchronize on the shared server object to hold back replies while asserting on the state
 * before they land.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrario.adapters.ConvoAdapter;
import com.evrario.events.GetConversationsEvent;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.model.Conversation;
import com.evrario.model.Entity;
import com.evrario.model.db.Message;
import com.evrario.screen.DashboardScreen;
import com.evrario.server.BasePWALServerApi;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.google.gson.JsonObject;
import com.nispok.snackbar.SnackbarManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

public class ConversationsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		logInAs("tess.tester@example.com");
		// Left by another test's splash; the first chat list would show it.
		GetConversationsJob.splashEvent = null;
	}

	/** Signs a new person up (name given) or logs a seeded one in, and returns their session. */
	static String session(AppTestBase t, String email, String newName) throws Exception {
		// The request body is {"user":{"data":{...}}} with the email always set; a sign up adds
		// name, birthday and place to the same data object before sending.
		JSONObject data = new JSONObject().put("email", email);
		JSONObject user = new JSONObject().put("user", new JSONObject().put("data", data));
		if (newName != null) {
			data.put("first_name", newName).put("birthday", "1990/01/01").put("place", "c1");
			PWALServerApi.submitNewUser(user);
		} else {
			PWALServerApi.emailLogin(user);
		}
		// The dev endpoint returns the login link's user id and token, which confirmEmailSignUp
		// exchanges for the user and their auth.
		JsonObject link = t.serverGet("/dev/login-link?email=" + email);
		return PWALServerApi.confirmEmailSignUp(RuntimeEnvironment.getApplication(), link.get("user_id").getAsString(),
				link.get("token").getAsString()).getUser().getAuth();
	}

	/** Sends a message as the person of auth, the way the app posts one. */
	static void send(String auth, String toHref, String body) {
		// The message is wrapped in an Entity for the post; a null response fails the test.
		Message m = new Message();
		m.setBody(body);
		Entity e = new Entity();
		e.setMessage(m);
		assertNotNull(PWALServerApi.submitNewConversationMessage(auth, toHref, e));
	}

	static void settle() {
		// Runs main looper tasks due within the next 100 ms, enough for layout passes and short
		// delays but not for long timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private DashboardScreen openChats() {
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class).setup().get();
		dash.findViewById(R.id.tabChats).performClick();
		return dash;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String name(RecyclerView rv, int pos) {
		// Reads the bound row at an adapter position; this throws if that position has no view
		// holder laid out.
		return text(rv.findViewHolderForAdapterPosition(pos).itemView, R.id.tvUserName);
	}

	/**
	 * Counts the stored session's conversations on the server, independent of what the list shows.
	 */
	private static int serverConversations() {
		return PWALServerApi.getConversations(LogicUtil.getUserAuthFromSharedPreferences(RuntimeEnvironment.getApplication()), null)
				.getConversations().size();
	}

	@Test
	public void chatsTabShowsConversationsWithPreviewsDatesAndUnread() {
		DashboardScreen dash = openChats();
		RecyclerView rv = (RecyclerView) dash.findViewById(R.id.rvConvoList);
		waitUntil("the conversations", () -> rv.getChildCount() == 2);
		// Newest first.
		View anna = rv.getChildAt(0), chloe = rv.getChildAt(1);
		// Anna's shown name carries a mark after it that Chloe's row does not.
		assertEquals("Anna ✔️", text(anna, R.id.tvUserName));
		assertEquals("Great, I'll be at the rooftop.", text(anna, R.id.tvChatPreview));
		assertEquals("Chloe", text(chloe, R.id.tvUserName));
		assertEquals("Hey! Any tips for Kreuzberg?", text(chloe, R.id.tvChatPreview));
		// Only the hh:mm start of the date column is checked; the message argument prints the
		// actual text on failure.
		assertTrue(text(anna, R.id.tvLastChatDate), text(anna, R.id.tvLastChatDate).matches("\\d\\d:\\d\\d.*"));
		assertEquals(View.VISIBLE, anna.findViewById(R.id.ivUnreadDot).getVisibility());
		TextView badge = (TextView) dash.findViewById(R.id.tvChatsBadge);
		// The badge shows the unread total across all conversations.
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void aConversationWithoutALastMessageTimeShowsNoDate() {
		// Parsed with the app's Gson from JSON that has no last message time.
		Conversation noTime = BasePWALServerApi.getGson().fromJson("{\"with\":{\"id\":\"1\",\"name\":\"Anna\",\"href\":\"/2.0/users/1\"},"
				+ "\"href\":\"/2.0/users/1/messages\",\"last_message\":\"Hi\"}", Conversation.class);
		// Installed as the splash event, so it is the list the chats tab shows first.
		GetConversationsJob.splashEvent = new GetConversationsEvent(new ArrayList<>(Collections.singletonList(noTime)), 0, null, true);
		// Holding the server keeps the fresh list away, so the row bound is this one.
		synchronized (server) {
			RecyclerView rv = (RecyclerView) openChats().findViewById(R.id.rvConvoList);
			settle();
			// Without a time the date field stays empty rather than showing a formatted value.
			assertEquals("Hi", text(rv.getChildAt(0), R.id.tvChatPreview));
			assertEquals("", text(rv.getChildAt(0), R.id.tvLastChatDate));
		}
	}

	@Test
	public void scrollingDownShowsTheLastRowThenTheLoaderAndLoadsTheNextPage() throws Exception {
		// 29 more conversations, newer than the seeded ones: the first page of 30 ends with Anna.
		for (int i = 0; i < 29; i++) {
			// Each of the 29 new users is signed up with a name and then messages user 100.
			send(session(this, "p" + i + "@example.com", "P" + i), "/2.0/users/100", "hello " + i);
		}
		DashboardScreen dash = openChats();
		RecyclerView rv = (RecyclerView) dash.findViewById(R.id.rvConvoList);
		waitUntil("the first page", () -> rv.getChildCount() > 0);
		// Read as the end comes into view, before the next page (requested by that scroll) lands.
		String[] seen = new String[2];
		rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView r, int dx, int dy) {
				// Recorded once, the first time position 29 is bound while scrolling: the last row
				// of the first page and the loading row after it.
				if (seen[0] == null && r.findViewHolderForAdapterPosition(29) != null) {
					seen[0] = name(r, 29);
					seen[1] = text(r.findViewHolderForAdapterPosition(30).itemView, R.id.tvLoadingUsers);
				}
			}
		});
		// Holding the server keeps the next page away, so the loading row stays to be swiped: it stays.
		synchronized (server) {
			// Position 30 is the loading row after the 30 conversations of the first page.
			rv.scrollToPosition(30);
			settle();
			assertEquals("Anna ✔️", seen[0]);
			assertEquals("Loading conversations…", seen[1]);
			// Swiping the loading row must not remove it, so the count stays at 31.
			swipe(rv, rv.findViewHolderForAdapterPosition(30).itemView);
			assertEquals(31, rv.getAdapter().getItemCount());
		}
		// With the lock released the next page lands; hasMoreData turning false means it was the
		// last page.
		waitUntil("the next page", () -> !((ConvoAdapter) rv.getAdapter()).hasMoreData());
		rv.scrollToPosition(30);
		settle();
		// The loading row is replaced by the single remaining conversation, so the count is still
		// 31.
		assertEquals(31, rv.getAdapter().getItemCount());
		assertEquals("Chloe", name(rv, 30));
	}

	@Test
	public void searchMatchesNamesIgnoringCaseAndBackClosesIt() {
		DashboardScreen dash = openChats();
		RecyclerView rv = (RecyclerView) dash.findViewById(R.id.rvConvoList);
		waitUntil("the conversations", () -> rv.getChildCount() == 2);
		dash.findViewById(R.id.ivAppBarButtonImage).performClick();
		EditText search = (EditText) dash.findViewById(R.id.etChatSearch);
		RecyclerView results = (RecyclerView) dash.findViewById(R.id.rvSearchList);
		// An upper case query still matches, so name matching ignores case.
		search.setText("ANN");
		settle();
		assertEquals(1, results.getChildCount());
		assertEquals("Anna ✔️", text(results.getChildAt(0), R.id.tvUserName));
		search.setText("zz");
		settle();
		assertEquals(0, results.getChildCount());
		assertEquals(View.VISIBLE, dash.findViewById(R.id.tvNoSearchResults).getVisibility());
		dash.onBackPressed();
		// Back closes the search panel and shows the conversation list again.
		assertEquals(View.INVISIBLE, dash.findViewById(R.id.chatSearchParent).getVisibility());
		assertEquals(View.VISIBLE, dash.findViewById(R.id.rvConvoList).getVisibility());
	}

	/** Drags a row across the list from left to right, as a finger would. */
	private static void swipe(RecyclerView rv, View row) {
		long t = SystemClock.uptimeMillis();
		// The gesture runs along the row's vertical centre, from x 1 to the full width of the
		// list.
		float y = row.getTop() + row.getHeight() / 2f, w = rv.getWidth();
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart, each a tenth of the width further on; with a width of 1000
			// they land at x 101, 201 and so on up to 1001.
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 1 + w * i / 10, y, 0));
		}
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w, y, 0));
		// Idling for a second lets the swipe animation and the removal finish before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void swipeDeletesAfterTheUndoTimeAndUndoBringsTheRowBack() {
		DashboardScreen dash = openChats();
		RecyclerView rv = (RecyclerView) dash.findViewById(R.id.rvConvoList);
		waitUntil("the conversations", () -> rv.getChildCount() == 2);
		swipe(rv, rv.getChildAt(0));
		// The swiped row leaves the adapter at once.
		assertEquals(1, rv.getAdapter().getItemCount());
		// The snackbar's action is undo, which puts the row back in its place.
		SnackbarManager.getCurrentSnackbar().findViewById(R.id.sb__action).performClick();
		settle();
		assertEquals(2, rv.getAdapter().getItemCount());
		assertEquals("Anna ✔️", name(rv, 0));

		swipe(rv, rv.getChildAt(0));
		assertEquals("Chloe", name(rv, 0));
		// Nothing is deleted while undo is still offered.
		assertEquals(2, serverConversations());
		// Advancing the looper six seconds runs out the undo time, after which the deletion
		// reaches the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitUntil("the deletion on the server", () -> serverConversations() == 1);
	}

	@Test
	public void anEmptyListOffersToFindPeople() throws Exception {
		// This user has no conversations.
		logInAs("ben@example.com");
		DashboardScreen dash = openChats();
		View findPeople = dash.findViewById(R.id.chatFindPeople);
		waitUntil("the empty list", () -> findPeople.getVisibility() == View.VISIBLE);
		// No badge is shown when there is nothing unread.
		assertEquals(View.GONE, dash.findViewById(R.id.tvChatsBadge).getVisibility());
		dash.findViewById(R.id.btPeople).performClick();
		// The find people button leaves the chats view, so the empty panel is no longer in the
		// view hierarchy.
		assertNull(dash.findViewById(R.id.chatFindPeople));
	}
}
