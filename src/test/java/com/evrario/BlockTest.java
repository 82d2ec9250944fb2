/*
 * Drives the app under Robolectric against the test server to check blocking and reporting. A user
 * is blocked from their profile menu, the server's blocked list is polled, and after a refresh the
 * dashboard grid and recommendation pager shrink. The blocked users screen then unblocks them
 * again. A second test checks that the report menu entry starts a mailto intent with a subject
 * built from the reported user's name and id. Each screen is built from the intent the previous
 * screen started, so every step depends on the one before it.
 */
package com.evrario;

import static com.evrario.ProfileTest.choose;
import static com.evrario.ProfileTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.adapters.RecoPagerAdapter;
import com.evrario.screen.BlockedUsersActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.CommonConstants;
import com.evrario.util.LogicUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reporting and blocking a user from the user menu, and unblocking in the blocked users list (issue 10, job 5). */
public class BlockTest extends AppTestBase {

	@Test
	public void blockFromTheUserMenuThenUnblock() throws Exception {
		// logInAs stores the session in shared preferences, and blockedOnServer later reads that
		// same session.
		logInAs("tess.tester@example.com");
		DashboardScreen dash = PeopleTest.launch(null).get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		// Six users are in the grid before the block, and position 1 is the one tapped next.
		waitUntil("the grid", () -> PeopleTest.count(grid) == 6);
		// tap returns the intent the grid started, so building the activity from it opens the
		// profile the way the app itself would.
		UserScreenActivity act = Robolectric.buildActivity(UserScreenActivity.class, PeopleTest.tap(dash, grid, 1)).setup().get(); // Anna
		waitUntil("Anna's profile", () -> shown(act, R.id.userDetailsParent));
		act.findViewById(R.id.ivAppBarButtonImage).performClick(); // the user menu
		// Menu entry 3 blocks the user. The dialog that follows is declined with its negative
		// button, and the profile screen then finishes itself.
		choose(3); // block
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick(); // no report
		assertTrue(act.isFinishing());
		// The check reads the server's copy of user 100, so it waits for the block request to land
		// rather than trusting local state.
		waitUntil("the block on the server", () -> blockedOnServer().contains("1"));

		// The grid only drops the blocked user after a fresh load, which is why it is refreshed
		// before counting five.
		PeopleTest.pullToRefresh(dash);
		waitUntil("the grid without Anna", () -> PeopleTest.count(grid) == 5);
		ViewPager pager = dash.findViewById(R.id.pager);
		// Three recommendations remain once the blocked user is left out of the pager's data.
		waitUntil("the recommendations without Anna", () -> ((RecoPagerAdapter) pager.getAdapter()).getDataCount() == 3);

		dash.findViewById(R.id.tabMyProfile).performClick();
		dash.findViewById(R.id.ivAppBarButtonImage).performClick(); // the gear: More
		dash.findViewById(R.id.btBlockedUsers).performClick();
		// The blocked users screen is built from the intent the dashboard started, not launched on
		// its own.
		BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		RecyclerView rows = blocked.findViewById(R.id.rvBlockedUsers);
		assertEquals(1, PeopleTest.count(rows));
		View row = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Anna", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		row.findViewById(R.id.btUnblock).performClick();
		// Once the only row is unblocked, the empty message shows at once, while the server side
		// is checked by polling.
		assertTrue(shown(blocked, R.id.tvNoBlockedUsers));
		waitUntil("the unblock on the server", () -> blockedOnServer().isEmpty());
	}

	@Test
	public void reportOpensAMailToSupport() throws Exception {
		logInAs("tess.tester@example.com");
		// The deep link opens the profile of user 3, the id the expected mail subject names.
		UserScreenActivity act = ProfileTest.openLink("/profile?user_id=3");
		waitUntil("Chloe's profile", () -> shown(act, R.id.userDetailsParent));
		act.findViewById(R.id.ivAppBarButtonImage).performClick(); // the user menu
		// Menu entry 2 reports the user, which starts a mail activity instead of showing a dialog.
		choose(2); // report
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(CommonConstants.REPORT_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Report of user Chloe (3)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Fetches user 100 with the stored session and returns the ids on that user's blocked list as
	 * the server holds it.
	 */
	private static List<String> blockedOnServer() {
		return PWALServerApi.getUserOnHref(LogicUtil.getUserAuthFromSharedPreferences(RuntimeEnvironment.getApplication()),
				"/2.0/users/100").getUser().getBlockedUsers();
	}
}
