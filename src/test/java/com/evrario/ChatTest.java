/*
 * Exercises the chat screen of UserScreenActivity end to end. It covers loading a conversation
 * from the chats tab, sending and confirming messages, and reading them back as the other party.
 * It also covers paging in older messages, merging a server copy that arrives before the local
 * confirmation, sharing a location or venue as map messages, resending after a refused post, and
 * the bio gate on new chats. openChat builds the screen from a user fetched from the server.
 * chats, bodies and count read the ChatAdapter's list directly, so assertions see items whether or
 * not their rows are laid out. Helpers from ConversationsTest open other sessions, post as other
 * users and idle the main looper.
 */
package com.evrario;

import static com.evrario.ConversationsTest.send;
import static com.evrario.ConversationsTest.session;
import static com.evrario.ConversationsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evrario.adapters.ChatAdapter;
import com.evrario.adapters.VenueAdapter;
import com.evrario.events.ChatMessagesEvent;
import com.evrario.events.GetVenuesEvent;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.model.db.Message;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.PickShareLocationAct;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ChatTest extends AppTestBase {
	/**
	 * The Robolectric application, used for the stored session, system services and permissions.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() throws Exception {
		logInAs("tess.tester@example.com");
		// Clearing the cached splash event makes the chat list load from the server rather than
		// replay one left by an earlier test.
		GetConversationsJob.splashEvent = null;
	}

	/**
	 * Returns the session of whoever logged in last, so it follows any later logInAs.
	 */
	private String auth() {
		return LogicUtil.getUserAuthFromSharedPreferences(app);
	}

	/** The chat with a person, opened as the people grid and profiles open it. */
	private ActivityController<UserScreenActivity> openChat(String userId) {
		// The user is fetched from the server with the current session and passed as KEY_USER,
		// while KEY_OPEN_TARGET makes the screen open on the chat instead of the profile.
		Intent i = new Intent(app, UserScreenActivity.class)
				.putExtra(UserScreenActivity.KEY_USER, PWALServerApi.getUserOnHref(auth(), "/2.0/users/" + userId).getUser())
				.putExtra(UserScreenActivity.KEY_OPEN_TARGET, UserScreenActivity.SCREEN_CHAT);
		// setup runs create, start and resume, so the chat is already loading when the controller
		// is returned; callers pause and resume it to simulate coming back.
		return Robolectric.buildActivity(UserScreenActivity.class, i).setup();
	}

	private static ChatAdapter chats(UserScreenActivity act) {
		return (ChatAdapter) ((RecyclerView) act.findViewById(R.id.rvChat)).getAdapter();
	}

	private static List<String> bodies(UserScreenActivity act) {
		List<String> l = new ArrayList<>();
		for (Message m : chats(act).getChats()) {
			l.add(m.getBody());
		}
		return l;
	}

	private static int count(UserScreenActivity act) {
		// Returns -1 instead of throwing while no adapter is attached, so waitUntil can keep
		// polling.
		return chats(act) == null ? -1 : chats(act).getItemCount();
	}

	@Test
	public void chatFromTheListLoadsSendsReceivesAndMarksRead() throws Exception {
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class).setup().get();
		dash.findViewById(R.id.tabChats).performClick();
		RecyclerView convos = (RecyclerView) dash.findViewById(R.id.rvConvoList);
		// Two conversations are seeded, and the newest one is in the first row.
		waitUntil("the conversations", () -> convos.getChildCount() == 2);
		convos.getChildAt(0).performClick();
		ActivityController<UserScreenActivity> c = Robolectric.buildActivity(UserScreenActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup();
		UserScreenActivity act = c.get();
		RecyclerView rv = (RecyclerView) act.findViewById(R.id.rvChat);
		// Three seeded messages; the last in adapter order is the newest.
		waitUntil("the messages", () -> rv.getChildCount() == 3);
		assertEquals("Great, I'll be at the rooftop.", ((TextView) rv.getChildAt(2).findViewById(R.id.tvChatBody)).getText().toString());
		assertEquals("[Hi Tess, are you coming tonight?, Sure, see you at 9!, Great, I'll be at the rooftop.]", bodies(act).toString());
		// Opening the chat read Anna's two; Chloe's one is left.
		assertEquals(1, PWALServerApi.getConversations(auth(), null).getUnreadCount());

		EditText box = (EditText) act.findViewById(R.id.etChatSubmitText);
		box.setText("See you there");
		act.findViewById(R.id.btSubmitChat).performClick();
		// Submitting clears the box at once and appends the message locally, before the server
		// replies.
		assertEquals("", box.getText().toString());
		Message sent = chats(act).getChats().get(3);
		// The new message sits at index 3, marked unconfirmed until the post job stores a server
		// id on it.
		assertTrue(sent.isUnConfirmed());
		waitUntil("the confirmation", () -> chats(act).getChats().get(3).getServerID() != null);
		// settle lets the adapter rebind the confirmed row before its text colour is compared.
		settle();
		assertEquals(app.getResources().getColor(R.color.white),
				((TextView) rv.getChildAt(3).findViewById(R.id.tvChatBody)).getCurrentTextColor());
		// A second session for Anna, logged in rather than signed up because the name is null,
		// reads the conversation from her side without changing the app's stored login.
		String anna = session(this, "anna@example.com", null);
		List<Message> annas = PWALServerApi.getConversationDetails(anna, "/2.0/users/100", null, null).getConversation().getMessages();
		assertEquals("See you there", annas.get(3).getBody());
		// On Anna's side index 3 holds the same text, flagged as not from her.
		assertFalse(annas.get(3).isFromYou());

		send(anna, "/2.0/users/100", "On my way");
		// Pausing and resuming makes the screen fetch again. Five items are then expected: three
		// seeded, the one sent and Anna's reply.
		c.pause().resume();
		waitUntil("the new message", () -> bodies(act).contains("On my way"));
		assertEquals(5, count(act));
	}

	@Test
	public void anUnconfirmedAppLinkMessageIsNotShownTwiceWhenTheServerCopyComesFirst() throws Exception {
		UserScreenActivity act = openChat("1").get();
		waitUntil("the messages", () -> count(act) == 3);
		// Stopping the job manager holds back the post job, so the local copy stays unconfirmed
		// while the server already stores the same body.
		MyApplicationContext.jobManager.stop(); // the message's own confirmation is still to come
		String body = "Join me pwal://app/event/e1";
		((EditText) act.findViewById(R.id.etChatSubmitText)).setText(body);
		act.findViewById(R.id.btSubmitChat).performClick();
		// Posts the same body directly, so the server has a message matching the unconfirmed local
		// one.
		send(auth(), "/2.0/users/1", body);
		ArrayList<Message> onServer = PWALServerApi.getConversationDetails(auth(), "/2.0/users/1", null, null).getConversation().getMessages();
		// Index 3 is the server copy, after the three seeded messages. Delivering it as a chat
		// messages event must merge it with the unconfirmed local copy, giving four items rather
		// than five.
		MyApplicationContext.eventBus.post(new ChatMessagesEvent(new ArrayList<>(onServer.subList(3, 4)), true, false, null));
		assertEquals(4, count(act));
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() throws Exception {
		String anna = session(this, "anna@example.com", null);
		// Fifty messages from Anna on top of the three seeded ones make 53, more than the first
		// page of 50.
		for (int i = 0; i < 50; i++) {
			send(anna, "/2.0/users/100", "m" + i);
		}
		UserScreenActivity act = openChat("1").get();
		// The first page holds the newest 50, so m0 comes first and m49 last.
		waitUntil("the newest 50", () -> count(act) == 50);
		assertEquals("m0", bodies(act).get(0));
		assertEquals("m49", bodies(act).get(49));
		((RecyclerView) act.findViewById(R.id.rvChat)).scrollToPosition(0);
		// Reaching the top requests the older page; the three seeded messages are prepended, which
		// moves m0 to index 3.
		waitUntil("the older ones", () -> count(act) == 53);
		assertEquals("Hi Tess, are you coming tonight?", bodies(act).get(0));
		assertEquals("m0", bodies(act).get(3));
	}

	/** Opens the picker from the chat, picks there, and hands its result back to the chat. */
	private static void share(UserScreenActivity act, Consumer<PickShareLocationAct> pick) {
		act.findViewById(R.id.btShareLocation).performClick();
		// The picker is started for a result, and its request intent is kept so the result can be
		// handed back against it.
		Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
		PickShareLocationAct p = Robolectric.buildActivity(PickShareLocationAct.class, request).setup().get();
		pick.accept(p);
		// The picker must finish once a choice is made; its result code and data are then
		// delivered to the chat as a returning activity result.
		assertTrue(p.isFinishing());
		shadowOf(act).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void sharedLocationAndVenueAreMapMessagesOnBothSides() throws Exception {
		// The permission and an enabled GPS provider let the picker's use my location option
		// obtain the fix simulated below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		UserScreenActivity act = openChat("1").get();
		waitUntil("the messages", () -> count(act) == 3);

		share(act, p -> {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(52.52);
			here.setLongitude(13.405);
			// This fix is what the location message carries, as the body "52.52,13.405" on Anna's
			// side shows.
			shadowOf(lm).simulateLocation(here);
			settle();
			p.findViewById(R.id.useMyLocation).performClick();
		});
		// A one-element array lets the lambda hand the chosen venue's name back out.
		String[] venue = new String[1];
		share(act, p -> {
			RecyclerView venues = (RecyclerView) p.findViewById(R.id.rvVenueList);
			waitUntil("the venues", () -> venues.getChildCount() > 0);
			venue[0] = ((TextView) venues.getChildAt(0).findViewById(R.id.tvVenueListName)).getText().toString();
			venues.getChildAt(0).performClick();
		});
		// Both shares become map rows from you, at positions 3 and 4 after the three seeded
		// messages.
		assertEquals(ChatAdapter.TYPE_FROM_YOU_MAP, chats(act).getItemViewType(3));
		assertEquals(ChatAdapter.TYPE_FROM_YOU_MAP, chats(act).getItemViewType(4));
		waitUntil("both confirmed", () -> chats(act).getChats().get(4).getServerID() != null
				&& chats(act).getChats().get(3).getServerID() != null);

		// Switching the login opens the chat from Anna's side with user 100, and auth now returns
		// her session.
		logInAs("anna@example.com");
		UserScreenActivity annas = openChat("100").get();
		waitUntil("Anna's chat", () -> count(annas) == 5);
		assertEquals("52.52,13.405", bodies(annas).get(3));
		// A venue body is "v", one digit, the venue name, then two coordinates, all comma
		// separated; the regex checks exactly that shape.
		assertTrue(bodies(annas).get(4), bodies(annas).get(4).matches("v\\d," + venue[0] + ",[\\d.]+,[\\d.]+"));
		assertEquals(ChatAdapter.TYPE_FROM_OTHER_MAP, chats(annas).getItemViewType(3));
		assertEquals(ChatAdapter.TYPE_FROM_OTHER_MAP, chats(annas).getItemViewType(4));
		RecyclerView rv = (RecyclerView) annas.findViewById(R.id.rvChat);
		// settle lets the map row finish binding before its MapView is checked as shown.
		settle();
		assertTrue(rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.mapView).isShown());
	}

	/** The first venue page can come before the map is ready (posted here as the job posts it). */
	@Test
	public void venuesListedBeforeTheMapIsReadyAreMarkedOnIt() {
		// Only create runs, so the map is not ready yet when the venues event below arrives.
		PickShareLocationAct p = Robolectric.buildActivity(PickShareLocationAct.class).create().get(); // the map comes later, on the looper
		// Posts a venue page straight onto the event bus, as the job does, before the map callback
		// has run.
		MyApplicationContext.eventBus.post(new GetVenuesEvent(PWALServerApi.getVenues(auth(), 52.52f, 13.405f, 30, null).getVenues(), null));
		RecyclerView venues = (RecyclerView) p.findViewById(R.id.rvVenueList);
		assertEquals(View.VISIBLE, venues.getVisibility());
		GoogleMap[] map = new GoogleMap[1];
		((MapView) p.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
		waitUntil("the map", () -> map[0] != null);
		// Once the map is ready it must hold one marker per listed venue, so venues that arrived
		// earlier were kept and marked.
		assertEquals(((VenueAdapter) venues.getAdapter()).getVenues().size(), map[0].getMarkers().size());
	}

	@Test
	public void aRefusedMessageIsSentAgainAfterItsBackoff() throws Exception {
		UserScreenActivity act = openChat("1").get();
		waitUntil("the messages", () -> count(act) == 3);
		// While the pair is blocked the server refuses the post. The test waits for two log
		// entries from the post job, the attempt and its failure, then unblocks and expects the
		// retry to obtain a server id.
		PWALServerApi.blockUser(app, "1"); // the server refuses messages between the two for now
		EditText box = (EditText) act.findViewById(R.id.etChatSubmitText);
		box.setText("Are you there?");
		act.findViewById(R.id.btSubmitChat).performClick();
		waitUntil("the refused send", () -> ShadowLog.getLogsForTag("PostChatMessageJob").size() >= 2); // sending, then its failure
		PWALServerApi.unblockUser(app, "1");
		waitUntil("the confirmation", () -> chats(act).getChats().get(3).getServerID() != null);
	}

	@Test
	public void blankTextIsNotSentAndANewChatNeedsABio() throws Exception {
		// A bio length of 0 makes the app treat the profile as blank, which gates starting a new
		// conversation.
		LogicUtil.setBioLengthLocal(app, 0);
		ActivityController<UserScreenActivity> c = openChat("2");
		UserScreenActivity act = c.get();
		// User 2 has no conversation yet, so the say hi panel shows.
		waitUntil("the empty chat", () -> act.findViewById(R.id.chatSayHiParent).getVisibility() == View.VISIBLE);
		View catcher = act.findViewById(R.id.vwZeroChatCatch), prompt = act.findViewById(R.id.vwEditProfile);
		// The catcher over the empty chat shows the edit profile prompt instead of letting the
		// user write.
		catcher.performClick();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals("Your profile is blank", ((TextView) act.findViewById(R.id.tvSuperLocalExplanationHeader)).getText().toString());
		// Back closes the prompt first and leaves the activity running.
		act.onBackPressed();
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		assertFalse(act.isFinishing());
		EditText box = (EditText) act.findViewById(R.id.etChatSubmitText);
		box.setText("Hi Ben");
		// The keyboard send action is gated as well: the prompt returns and nothing is added.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(0, count(act));

		// Back from filling in the bio.
		LogicUtil.setBioLengthLocal(app, 12);
		// Resuming rereads the bio length; with 12 the prompt and the catcher go away.
		c.pause().resume();
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		assertEquals(View.GONE, catcher.getVisibility());
		// Text of only spaces is not sent, so the count stays 0.
		box.setText("   ");
		act.findViewById(R.id.btSubmitChat).performClick();
		assertEquals(0, count(act));
		box.setText("Hi Ben");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(1, count(act));
		assertEquals(View.GONE, act.findViewById(R.id.chatSayHiParent).getVisibility());
		// Three conversations on the server means the new chat was created next to the two seeded
		// ones.
		waitUntil("the message on the server", () -> PWALServerApi.getConversations(auth(), null).getConversations().size() == 3);
	}

	@Test
	public void withoutABioTheKeyboardStillSendsInAConversation() throws Exception {
		LogicUtil.setBioLengthLocal(app, 0);
		UserScreenActivity act = openChat("1").get();
		waitUntil("the messages", () -> count(act) == 3);
		EditText box = (EditText) act.findViewById(R.id.etChatSubmitText);
		box.setText("See you there");
		// In an existing conversation the bio gate does not apply, so the keyboard send adds a
		// fourth item and the prompt stays hidden.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(4, count(act));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.vwEditProfile).getVisibility());
	}
}
