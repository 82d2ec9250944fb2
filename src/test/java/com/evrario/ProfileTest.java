/*
 * Opens user screens the way the app gets to them, through a profile link, from a conversation, or
 * from the own-profile link, and checks what the profile shows once the test server's answer
 * arrives. openLink runs the link handler activity and builds the user screen from the intent it
 * starts, and waitUntil polls until the needed views are shown. Two tests check failure paths: a
 * missing user must only log an error, and a champion flag stored as JSON null must still load the
 * profile. The helpers shown and text read views by id, and choose picks an item of the latest
 * list dialog.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.adapters.ChatAdapter;
import com.evrario.appview.ProfileScreen;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.screen.AppLoginLinkerHandlerAct;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

import localserver.LocalServer;

/** Viewing a user (issue 10, job 3): profile, photos, stats, badges and mutuals, and switching to the chat and back. */
public class ProfileTest extends AppTestBase {

	@Test
	public void viewAUserFromAProfileLink() throws Exception {
		logInAs("tess.tester@example.com");
		UserScreenActivity act = openLink("/profile?user_id=1");
		// Both views are awaited because the details and the photo indicator can come in with
		// separate loads.
		waitUntil("Anna's profile and photos", () -> shown(act, R.id.userDetailsParent) && shown(act, R.id.tvIndicator));
		assertTrue(text(act, R.id.tvMainTitle).startsWith("Anna"));
		assertEquals("1 of 2", text(act, R.id.tvIndicator));
		assertEquals("\"Drinks on the roof tonight at Rooftop Alex\"", text(act, R.id.tvUserStatus));
		// Distance is measured from the logged-in user's stored place, not from any simulated GPS
		// fix, since this test never calls launch.
		assertEquals("0.3", text(act, R.id.tvProfileDistance)); // from Tess's place
		assertEquals("Currently near Rooftop Alex", text(act, R.id.tvProfileNearby));
		assertEquals("2", text(act, R.id.tvProfileNumReviews));
		assertEquals("2", text(act, R.id.tvNumProfileFacebookFriends));
		assertEquals("Born and raised in Berlin. Ask me anything!", text(act, R.id.tvBio));
		assertTrue(shown(act, R.id.ivProfileBadge) && shown(act, R.id.tvVerified) && !shown(act, R.id.tvChampBadge));
		assertEquals("1 shared interests", text(act, R.id.tvMutualInterestsHeader)); // Techno
		// The header is hidden when there are no mutual friends, so only its visibility is
		// checked.
		assertTrue(!shown(act, R.id.tvMutualFriendsHeader));
	}

	@Test
	public void aProfileThatFailsToLoadLogsTheErrorAndThrowsNothing() throws Exception {
		logInAs("tess.tester@example.com");
		openLink("/profile?user_id=999"); // no such user
		// The load is asynchronous, so the error log line is polled for rather than checked right
		// after openLink.
		waitUntil("the error logged", () -> errors(ProfileScreen.TAG) > 0);
		// A subscriber that throws is reported under the EventBus tag, so zero errors there shows
		// the failed load threw nowhere.
		assertEquals(0, errors("EventBus")); // no subscriber threw
	}

	private static long errors(String tag) {
		// Only ERROR-level entries count; info and debug lines under the same tag are ignored.
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == Log.ERROR).count();
	}

	@Test
	public void aChampionFlagSentAsNullReadsAsNoChampion() throws Exception {
		logInAs("tess.tester@example.com");
		// The running server's private user map is read by reflection so the stored record under
		// key "2" can be edited in place, without restarting the server with a new seed.
		Field users = LocalServer.class.getDeclaredField("users");
		users.setAccessible(true);
		Object ben = ((Map<?, ?>) users.get(server)).get("2");
		Field data = ben.getClass().getDeclaredField("j");
		data.setAccessible(true);
		((JsonObject) data.get(ben)).add("is_champion", JsonNull.INSTANCE); // as the server sends it: "is_champion": null
		UserScreenActivity act = openLink("/profile?user_id=2");
		waitUntil("Ben's profile", () -> shown(act, R.id.userDetailsParent));
		assertEquals("Ben", text(act, R.id.tvMainTitle));
	}

	@Test
	public void chatStillGetsResultsAfterVisitingTheProfile() throws Exception {
		logInAs("tess.tester@example.com");
		// splashEvent is static, so a value left by an earlier launch in the same JVM would
		// otherwise be reused instead of a fresh load.
		GetConversationsJob.splashEvent = null; // none from an earlier launch
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, new Intent().putExtra("open_screen", 1)).setup().get();
		RecyclerView convos = dash.findViewById(R.id.rvConvoList);
		// At least two conversations and a bound first view holder are awaited before clicking,
		// since the click needs the bound view.
		waitUntil("the conversations", () -> PeopleTest.count(convos) >= 2 && convos.findViewHolderForAdapterPosition(0) != null);
		convos.findViewHolderForAdapterPosition(0).itemView.performClick(); // the latest conversation
		UserScreenActivity act = Robolectric.buildActivity(UserScreenActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		RecyclerView chat = act.findViewById(R.id.rvChat);
		waitUntil("the chat", () -> PeopleTest.count(chat) > 0);
		// The message count is taken before the detour so the sent message can be found at index
		// before afterwards.
		int before = PeopleTest.count(chat);

		act.findViewById(R.id.headerAvatarParent).performClick();
		waitUntil("the profile", () -> shown(act, R.id.userDetailsParent));
		act.findViewById(R.id.backButton).performClick();
		// Back from the profile must return to the chat inside the same activity, not finish it.
		assertTrue(shown(act, R.id.rvChat));

		((TextView) act.findViewById(R.id.etChatSubmitText)).setText("Try the canal cafe!");
		act.findViewById(R.id.btSubmitChat).performClick();
		ChatAdapter messages = (ChatAdapter) chat.getAdapter();
		// The message must both be added and lose its unconfirmed state, which shows the chat
		// still receives the server's reply after the profile was visited.
		waitUntil("the sent message confirmed", () -> messages.getItemCount() == before + 1 && !messages.getChats().get(before).isUnConfirmed());
	}

	@Test
	public void ownProfileGearOpensMoreInTheDashboard() throws Exception {
		logInAs("tess.tester@example.com");
		UserScreenActivity act = openLink("/my-profile");
		waitUntil("Tess's profile", () -> shown(act, R.id.userDetailsParent));
		act.findViewById(R.id.ivAppBarButtonImage).performClick(); // the gear
		Intent next = shadowOf(act).getNextStartedActivity();
		// The gear goes back through the splash, which is why the intent is passed on to launch
		// instead of building the dashboard directly.
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		DashboardScreen dash = PeopleTest.launch(next).get();
		assertTrue(shown(dash, R.id.btSettings)); // More
	}

	/** Opens an app link (https://social-app.example/...) that leads to a user screen, and starts that. */
	static UserScreenActivity openLink(String path) {
		AppLoginLinkerHandlerAct link = Robolectric.buildActivity(AppLoginLinkerHandlerAct.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://social-app.example" + path))).setup().get();
		// The link handler only forwards: the user screen is built from the intent it started, so
		// that intent must carry the user to show.
		return Robolectric.buildActivity(UserScreenActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
	}

	/** Picks an item of the list dialog on show. */
	static void choose(int item) {
		MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The item's view is made with the adapter's getView, so onItemClick gets the same
		// arguments a real tap on that row would pass.
		menu.onItemClick(menu.getListView(), menu.getListView().getAdapter().getView(item, null, menu.getListView()), item, item);
	}

	static boolean shown(Activity act, int id) {
		View v = act.findViewById(id);
		// isShown is true only if the view and all its ancestors are visible, so a view inside a
		// hidden parent counts as not shown; a missing id counts as not shown too.
		return v != null && v.isShown();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
