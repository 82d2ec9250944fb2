/*
 * Checks the notification settings screen end to end. A tap on a row in each of the three lists
 * stores that choice in the default shared preferences, and a new screen shows the stored rows
 * checked again. The nearby choice is also sent to the local server, which the tests read back by
 * reflection. One test cuts the network to see the change queued as a job and delivered once the
 * connection returns. Another toggles the system notification switch to show and hide the banner.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.evrario.screen.SettingsAct;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import localserver.LocalServer;

/** The notification settings screen: its three option lists and the banner. */
public class SettingsTest extends AppTestBase {
	/**
	 * The application context gives the tests the preferences and the connectivity and
	 * notification services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void optionsAreStoredShownAgainAndNearbyReachesTheServer() throws Exception {
		logInAs("tess.tester@example.com");
		SettingsAct act = Robolectric.buildActivity(SettingsAct.class).setup().get();
		// Row 2 of the nearby list is stored as 2 and reaches the server as
		// "disable_push_notifications". The next test maps row 1 to highlights and row 0 to all.
		pick(act, R.id.nearbyList, 2);
		pick(act, R.id.newMessagesList, 1);
		pick(act, R.id.tipsAndRemindersList, 1);
		waitUntil("the nearby choice on the server", () -> "disable_push_notifications".equals(serverChoice()));
		SharedPreferences prefs = LogicUtil.getDefaultSharedPreferences(app);
		// The default of -1 tells a missing key apart from a stored row 0.
		assertEquals(2, prefs.getInt("user_nearby_enabled", -1));
		assertEquals(1, prefs.getInt("user_messages_enabled", -1));
		assertEquals(1, prefs.getInt("user_tips_enabled", -1));
		// A second instance has to find the choices in the preferences, not in the first screen's
		// views.
		SettingsAct again = Robolectric.buildActivity(SettingsAct.class).setup().get();
		assertEquals(2, checkedRow(again, R.id.nearbyList));
		assertEquals(1, checkedRow(again, R.id.newMessagesList));
		assertEquals(1, checkedRow(again, R.id.tipsAndRemindersList));
	}

	@Test
	public void eachNearbyChoiceSendsItsServerValue() throws Exception {
		logInAs("tess.tester@example.com");
		SettingsAct act = Robolectric.buildActivity(SettingsAct.class).setup().get();
		pick(act, R.id.nearbyList, 1);
		waitUntil("highlights on the server", () -> "highlight_push_notifications".equals(serverChoice()));
		pick(act, R.id.nearbyList, 0);
		waitUntil("all on the server", () -> "all_push_notifications".equals(serverChoice()));
	}

	@Test
	public void aNearbyChoiceMadeOfflineReachesTheServerOnceOnline() throws Exception {
		logInAs("tess.tester@example.com");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept here so it can be restored later; setting a null active
		// network means offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AtomicBoolean queued = new AtomicBoolean();
		// The callback is registered before the pick, so the job's addition cannot be missed.
		MyApplicationContext.jobManager.addCallback(new JobManagerCallbackAdapter() {
			@Override
			public void onJobAdded(Job job) {
				queued.set(true);
			}
		});
		pick(Robolectric.buildActivity(SettingsAct.class).setup().get(), R.id.nearbyList, 2);
		waitUntil("the change queued", queued::get);
		// Still null after queuing, which shows the job has not reached the server while offline.
		assertNull(serverChoice());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network info alone tells no listener, so each registered NetworkCallback
		// gets onAvailable by hand.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			callback.onAvailable(cm.getActiveNetwork());
		}
		waitUntil("the choice on the server", () -> "disable_push_notifications".equals(serverChoice()));
	}

	@Test
	public void bannerShowsWhileTheSystemBlocksNotificationsAndOpensAppSettings() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The switch is set before setup, so the screen sees notifications blocked when it is
		// first built.
		shadowOf(nm).setNotificationsEnabled(false);
		ActivityController<SettingsAct> controller = Robolectric.buildActivity(SettingsAct.class).setup();
		SettingsAct act = controller.get();
		View banner = act.findViewById(R.id.vwNotificationsTurnedOff);
		assertEquals(View.VISIBLE, banner.getVisibility());
		act.findViewById(R.id.btOpenAppSettings).performClick();
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
		assertEquals("package:com.evrario", opened.getDataString());
		// Back from the system settings with notifications allowed again.
		shadowOf(nm).setNotificationsEnabled(true);
		// Pause and resume let the screen check again after the switch changes, and the banner
		// view found earlier must then be GONE.
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}

	/**
	 * Clicks the child at index row of the list's ViewGroup, then runs idle so the work posted by
	 * the click gets done.
	 */
	private static void pick(SettingsAct act, int listId, int row) {
		((ViewGroup) act.findViewById(listId)).getChildAt(row).performClick();
		idle();
	}

	/**
	 * Scans every row for a visible check mark and returns its index, or -1 if none is visible. It
	 * fails the test if two rows are checked, so a passing call means exactly one or none.
	 */
	private static int checkedRow(SettingsAct act, int listId) {
		ViewGroup list = act.findViewById(listId);
		int checked = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.ivCheckMark).getVisibility() == View.VISIBLE) {
				assertEquals("two rows checked", -1, checked);
				checked = i;
			}
		}
		return checked;
	}

	/** The push setting the server holds for the app user (it keeps it but shows it in no reply). */
	private String serverChoice() {
		try {
			// Reads the notif field of the entry under key "100" in LocalServer's private users
			// map; a notif that was never set comes back as null.
			Field users = LocalServer.class.getDeclaredField("users");
			users.setAccessible(true);
			Object user = ((Map<?, ?>) users.get(server)).get("100");
			Field notif = user.getClass().getDeclaredField("notif");
			notif.setAccessible(true);
			return (String) notif.get(user);
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes an assertion error, so a renamed field fails the test.
			throw new AssertionError(e);
		}
	}
}
