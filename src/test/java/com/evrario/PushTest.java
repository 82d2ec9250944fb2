/*
 * Sends GCM messages as broadcasts, runs the service the receiver starts, and checks the
 * notifications it posts, the screens they open through the splash and dashboard, and the settings
 * that mute pushes or change their sound. push waits for the service's wake lock to be released,
 * so a test can read the notification manager right after it; single expects exactly one
 * notification, so tests cancel all between pushes. open follows a notification through the splash
 * and returns the dashboard intent, which tests build and then wait for the screen the dashboard
 * starts. An open chat or chat list takes a chat push instead of notifying.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.evrario.adapters.ChatAdapter;
import com.evrario.fragment.PWALPreferenceFragment;
import com.evrario.model.User;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.SettingsAct;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.service.GcmIntentService;
import com.evrario.util.LogicUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** GCM messages through the manifest's receiver and GcmIntentService to notifications and the screens they open. */
public class PushTest extends AppTestBase {
	/**
	 * ANNA is the user href sent in the pushes' "h" value, and SENT fills the "lmsa" value of chat
	 * pushes.
	 */
	private static final String ANNA = "/2.0/users/1", SENT = "2030-01-01T21:00:00+0000";
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void chatPushShowsANotificationThatOpensTheChat() throws Exception {
		logInAs("tess.tester@example.com");
		push("t", "chat", "title", "Anna", "gcm.notification.body", "Anna: Great, see you at 9", "h", ANNA, "lmsa", SENT);
		Notification n = single();
		assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification text drops the "Name: " prefix the body carries, so only the message
		// itself is shown.
		assertEquals("Great, see you at 9", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, open(n)).setup().get();
		Intent chat = waitForStart(dash, UserScreenActivity.class);
		assertEquals(ANNA, ((User) chat.getSerializableExtra(UserScreenActivity.KEY_USER)).getHref());
		// The dashboard passes the sender's user and the chat target on to the user screen it
		// starts.
		assertEquals(UserScreenActivity.SCREEN_CHAT, chat.getIntExtra(UserScreenActivity.KEY_OPEN_TARGET, -1));
	}

	@Test
	public void profileReviewAndEventPushesOpenTheirScreens() throws Exception {
		logInAs("tess.tester@example.com");
		push("t", "profile", "title", "Anna is out tonight", "h", ANNA);
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, open(single())).setup().get();
		Intent profile = waitForStart(dash, UserScreenActivity.class);
		assertEquals(ANNA, ((User) profile.getSerializableExtra(UserScreenActivity.KEY_USER)).getHref());
		assertEquals(UserScreenActivity.SCREEN_PROFILE, profile.getIntExtra(UserScreenActivity.KEY_OPEN_TARGET, -1));

		// Cleared between pushes so single sees only the next notification.
		nm.cancelAll();
		push("t", "review", "title", "Anna: Great guide", "h", ANNA);
		Notification review = single();
		// For a review the title is built from the name before the colon plus the reviewed_you
		// string, not taken as sent.
		assertEquals("Anna " + app.getString(R.string.reviewed_you), review.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		DashboardScreen reviews = Robolectric.buildActivity(DashboardScreen.class, open(review)).setup().get();
		waitUntil("the own reviews", () -> reviews.findViewById(R.id.reviewParent).isShown());

		nm.cancelAll();
		push("t", "event", "title", "Rooftop Summer Party", "gcm.notification.body", "Anna. wrote on the wall", "h", "2.0/event/e1");
		Notification event = single();
		assertEquals(app.getString(R.string.app_name), event.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// An event push shows the app name as title and joins the first word of the body to the
		// push title with a colon as its text.
		assertEquals("Anna.: Rooftop Summer Party", event.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		DashboardScreen events = Robolectric.buildActivity(DashboardScreen.class, open(event)).setup().get();
		// The event id is the last part of the push's "h" path.
		assertEquals("e1", waitForStart(events, EventDetailsActivity.class).getStringExtra("event_id"));
	}

	@Test
	public void theStoredOptionsMuteTheirKindsOfPush() throws Exception {
		logInAs("tess.tester@example.com");
		SharedPreferences prefs = LogicUtil.getDefaultSharedPreferences(app);
		// With these values three of the five kinds sent by pushAllKinds are muted, leaving the
		// review and the event.
		prefs.edit().putInt("user_nearby_enabled", 2).putInt("user_messages_enabled", 1).putInt("user_tips_enabled", 1).commit();
		pushAllKinds();
		assertEquals("only the review and the event", 2, shadowOf(nm).size());
		nm.cancelAll();
		// All options at 0 let every one of the five kinds post its notification.
		prefs.edit().putInt("user_nearby_enabled", 0).putInt("user_messages_enabled", 0).putInt("user_tips_enabled", 0).commit();
		pushAllKinds();
		assertEquals(5, shadowOf(nm).size());
	}

	@Test
	public void anOpenChatTakesItsPushInsteadOfANotification() throws Exception {
		logInAs("tess.tester@example.com");
		User anna = new User();
		anna.setId("1");
		anna.setName("Anna");
		anna.setHref(ANNA);
		Intent i = new Intent(app, UserScreenActivity.class).putExtra(UserScreenActivity.KEY_USER, anna)
				.putExtra(UserScreenActivity.KEY_OPEN_TARGET, UserScreenActivity.SCREEN_CHAT);
		ActivityController<UserScreenActivity> chat = Robolectric.buildActivity(UserScreenActivity.class, i).setup();
		RecyclerView rv = chat.get().findViewById(R.id.rvChat);
		// The adapter is awaited so the chat screen has loaded before the push arrives and can
		// take it.
		waitUntil("the chat loaded", () -> rv.getAdapter() != null);
		push("t", "chat", "title", "Anna", "gcm.notification.body", "Anna: I'm at the door", "h", ANNA, "lmsa", SENT);
		idle();
		// No notification: the open chat with the same sender took the push and added the message
		// with its prefix removed.
		assertEquals(0, shadowOf(nm).size());
		List<com.evrario.model.db.Message> chats = ((ChatAdapter) rv.getAdapter()).getChats();
		assertEquals("I'm at the door", chats.get(chats.size() - 1).getBody());
		push("t", "chat", "title", "Tom", "gcm.notification.body", "Tom: Hi", "h", "/2.0/users/3", "lmsa", SENT);
		assertEquals("another person's message still notifies", 1, shadowOf(nm).size());
		// The chat is paused so it no longer takes pushes before the chat list screen is opened
		// below.
		chat.pause();

		nm.cancelAll();
		Intent chats2 = new Intent(app, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_CHATS);
		Robolectric.buildActivity(DashboardScreen.class, chats2).setup();
		push("t", "chat", "title", "Tom", "gcm.notification.body", "Tom: Hi again", "h", "/2.0/users/3", "lmsa", SENT);
		// A dashboard opened on its chat list also takes chat pushes, even from a sender whose
		// chat is not open.
		assertEquals("the open chat list shows it", 0, shadowOf(nm).size());
	}

	@Test
	public void ringToneSettingsAreWhatPushesPlay() throws Exception {
		logInAs("tess.tester@example.com");
		SettingsAct act = Robolectric.buildActivity(SettingsAct.class).setup().get();
		PWALPreferenceFragment prefs = (PWALPreferenceFragment) act.getFragmentManager().findFragmentById(R.id.prefParent);
		ListView rows = prefs.getView().findViewById(android.R.id.list);
		// With nothing stored the push plays the system's default notification sound.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), pushSound());

		rows.performItemClick(null, 1, 0); // the sound: the system's picker
		IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		// The picked ringtone comes back as an activity result to the settings screen, which
		// stores it for later pushes.
		shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		assertEquals(bell, pushSound());

		rows.performItemClick(null, 0, 0); // sound off
		Preference choice = prefs.findPreference(PWALPreferenceFragment.RING_TONE_CHOICE);
		// Turning the sound off disables the tone choice and the next push carries no sound.
		assertFalse(choice.isEnabled());
		assertNull(pushSound());
	}

	private void pushAllKinds() {
		// One push of each kind: profile, chat, the mp_message tip, review and event.
		push("t", "profile", "title", "Anna is out tonight", "h", ANNA);
		push("t", "chat", "title", "Anna", "gcm.notification.body", "Anna: Hi", "h", ANNA, "lmsa", SENT);
		push("mp_message", "Free entry tonight");
		push("t", "review", "title", "Anna: Great guide", "h", ANNA);
		push("t", "event", "title", "Rooftop Summer Party", "gcm.notification.body", "Anna. wrote on the wall", "h", "2.0/event/e1");
	}

	private Uri pushSound() {
		// The earlier notifications are cleared first so single finds only this one.
		nm.cancelAll();
		push("t", "profile", "title", "Anna is out tonight", "h", ANNA);
		return single().sound;
	}

	/** Sends a GCM message as the system does and runs the service the receiver starts until it lets its wake lock go. */
	private void push(String... keysAndValues) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments alternate key and value, so the array must have an even length; every value is
		// put as a String extra.
		for (int k = 0; k < keysAndValues.length; k += 2) {
			message.putExtra(keysAndValues[k], keysAndValues[k + 1]);
		}
		app.sendBroadcast(message);
		// Idling delivers the broadcast to the manifest's receiver, which starts the service
		// recorded below.
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The shadow only records the service start, so the service is built and its start command
		// run here by hand.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		// The latest wake lock released means the service has finished handling this message.
		waitUntil("the push handled", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private Notification single() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Fails unless exactly one notification is posted, which is why callers cancel all before
		// each push.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Taps the notification: the splash screen it opens, and the dashboard intent the splash passes it on in. */
	private static Intent open(Notification n) throws Exception {
		// Sending the content intent records the activity it starts on the shadow application, not
		// on any activity.
		n.contentIntent.send();
		Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
		Intent dash = shadowOf(splash).getNextStartedActivity();
		assertNotNull(dash);
		assertEquals(DashboardScreen.class.getName(), dash.getComponent().getClassName());
		// The splash must have passed the intent on and finished at once, without waiting on its
		// timer.
		assertTrue(splash.isFinishing());
		return dash;
	}
}
