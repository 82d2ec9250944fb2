/*
 * Robolectric tests of the More screen's buttons: sharing, rating, settings, a beta opt-in behind
 * extra Facebook permissions, logging out and deleting the account. Each test logs in through the
 * base class, opens a DashboardScreen on the own profile and taps views by id with tap(). tap()
 * requires the view to be shown and idles the looper after the click. Results are read from
 * started intents, the latest dialog or toast, the stored preferences and the server's user record
 * through PWALServerApi. The Facebook AccessToken is process-wide and tests set it directly, so
 * every test ends by logging Facebook out.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.model.Entity;
import com.evrario.model.User;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.DeleteAccountSurveyAct;
import com.evrario.screen.SettingsAct;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The More screen, reached from the own profile's gear on the dashboard. */
public class MoreScreenTest extends AppTestBase {
	/**
	 * The same address serves logInAs and loginBody, which lets the delete test prove this account
	 * can no longer log in.
	 */
	private static final String EMAIL = "tess.tester@example.com";
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void facebookLogOut() {
		LoginManager.getInstance().logOut();
	}

	@Test
	public void inviteShareRateAndSettingsOpenTheirScreens() throws Exception {
		logInAs(EMAIL);
		DashboardScreen dash = openMore();
		// This must come first: tap() asserts each button is shown, and the invite, share and rate
		// buttons are tapped only after it.
		tap(dash, R.id.btShareTheLove);
		tap(dash, R.id.btInviteFriends); // no Facebook invite dialog here, so the text share instead
		// Both share paths must produce a chooser wrapping an ACTION_SEND with the share text.
		assertShareChooser(shadowOf(dash).getNextStartedActivity());
		tap(dash, R.id.btShare);
		assertShareChooser(shadowOf(dash).getNextStartedActivity());
		tap(dash, R.id.btRateThisApp);
		Intent rate = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.evrario", rate.getDataString());
		tap(dash, R.id.btSettings);
		// Notification settings is tapped after the settings tap and must start SettingsAct.
		tap(dash, R.id.btNotificationSettings);
		assertEquals(SettingsAct.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void betaOptInGetsFacebookPermissionsAndUpdatesTheProfile() throws Exception {
		logInAs(EMAIL);
		DashboardScreen dash = optIntoBeta();
		View beta = dash.findViewById(R.id.btBeta);
		// The beta button disappears once the server accepts the opt-in, and only then is the
		// latest dialog read as the unlocked notice.
		waitUntil("the beta button to go", () -> beta.getVisibility() == View.GONE);
		MaterialDialog unlocked = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.feature_unlocked), unlocked.getTitleView().getText().toString());
		// After the answered login, the current token must hold all three extra permissions the
		// beta asks for.
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList("user_friends", "user_likes", "user_location")));
	}

	/** A profile asked for behind the same Facebook permission gate opens once the login grants them. */
	@Test
	public void profileBehindTheFacebookGateOpensAfterTheLogin() throws Exception {
		logInAs(EMAIL);
		// A token holding only public_profile makes the gate find permissions missing, so
		// canOpenProfile must refuse and start a Facebook login for a result instead.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Arrays.asList("public_profile")));
		DashboardScreen dash = openMore();
		assertFalse(UserScreenActivity.canOpenProfile(dash, new Intent(app, UserScreenActivity.class)));
		IntentForResult login = shadowOf(dash).getNextStartedActivityForResult();
		shadowOf(dash).receiveResult(login.intent, Activity.RESULT_OK, null);
		// Once the login is answered, the profile opens by itself, without a second call.
		waitForStart(dash, UserScreenActivity.class);
	}

	@Test
	public void betaOptInWithAFacebookAccountOfAnotherUserShowsAnError() throws Exception {
		logInAs("anna@example.com"); // the Facebook stand-in signs in as Tess, whose account is taken
		DashboardScreen dash = optIntoBeta();
		// The toast is the generic error, and the beta button stays visible because the opt-in
		// failed.
		waitUntil("the error", () -> app.getString(R.string.there_was_a_generic_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, dash.findViewById(R.id.btBeta).getVisibility());
	}

	/** Taps Beta on the More screen with too few Facebook permissions, and answers the Facebook login it opens. */
	private DashboardScreen optIntoBeta() {
		// Only public_profile is granted, so tapping Beta has to start FacebookActivity for the
		// missing permissions.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Arrays.asList("public_profile")));
		DashboardScreen dash = openMore();
		tap(dash, R.id.btBeta);
		IntentForResult login = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(dash).receiveResult(login.intent, Activity.RESULT_OK, null);
		return dash;
	}

	@Test
	public void logOutClearsDeviceTokenAndStoredDataAndOpensSplash() throws Exception {
		User me = logInAs(EMAIL);
		User device = new User();
		device.setId(me.getId());
		device.setDevice_token("device-1");
		device.setDevice_token_platform("gcm");
		Entity entity = new Entity();
		entity.setUser(device);
		// A device token is stored on the server first, so log out can be shown to clear it; the
		// echoed value confirms it was saved.
		assertEquals("device-1", PWALServerApi.putUser(me.getAuth(), entity).getUser().getDevice_token());
		SharedPreferences prefs = LogicUtil.getDefaultSharedPreferences(app);
		// Both preferences are written only so the test can show log out removes them.
		prefs.edit().putBoolean("ring_tone_enabled", false).putInt("user_nearby_enabled", 2).commit();
		DashboardScreen dash = openMore();
		tap(dash, R.id.btSettings);
		tap(dash, R.id.btLogOut);
		Intent splash = waitForStart(dash, SplashScreen.class);
		// FLAG_ACTIVITY_CLEAR_TASK clears the task, so back cannot return to the dashboard.
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Log out must blank the server's device token, leaving "" rather than the earlier value.
		assertEquals("", PWALServerApi.getUserOnHref(me.getAuth(), me.getHref()).getUser().getDevice_token());
		assertNull(LogicUtil.getUserAuthFromSharedPreferences(app));
		assertNull(LogicUtil.getUserIdFromSharedPreferences(app));
		assertFalse(prefs.contains("ring_tone_enabled"));
		assertFalse(prefs.contains("user_nearby_enabled"));
	}

	@Test
	public void deleteAccountAfterTheSurveyRemovesTheUserFromTheServer() throws Exception {
		logInAs(EMAIL);
		DashboardScreen dash = openMore();
		IntentForResult survey = openSurvey(dash);
		DeleteAccountSurveyAct act = Robolectric.buildActivity(DeleteAccountSurveyAct.class, survey.intent).setup().get();
		((ViewGroup) act.findViewById(R.id.choicesParent)).getChildAt(1).performClick();
		act.findViewById(R.id.btDeleteProfile).performClick();
		assertTrue(act.isFinishing());
		assertEquals(1, shadowOf(act).getResultIntent().getIntExtra(DeleteAccountSurveyAct.KEY_REASON, -1));
		shadowOf(dash).receiveResult(survey.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		// The survey result raises a confirm dialog. Its positive button starts the deletion,
		// whose progress dialog must show the deleting text.
		confirm(DialogAction.POSITIVE);
		MaterialDialog deleting = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.deleting_account), deleting.getContentView().getText().toString());
		waitForStart(dash, SplashScreen.class);
		assertFalse(deleting.isShowing());
		// emailLogin returning false shows the server no longer knows the address.
		assertFalse("the server still knows the user", PWALServerApi.emailLogin(loginBody()));
		assertNull(LogicUtil.getUserAuthFromSharedPreferences(app));
	}

	@Test
	public void leavingTheSurveyAsksNothing() throws Exception {
		logInAs(EMAIL);
		DashboardScreen dash = openMore();
		// A cancelled survey result must raise no confirm dialog at all.
		shadowOf(dash).receiveResult(openSurvey(dash).intent, Activity.RESULT_CANCELED, null); // back on the survey
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Opens the dashboard on the own profile and taps its gear, as the user reaches More. */
	private DashboardScreen openMore() {
		// Opening on the own profile puts the gear in the app bar; the logout button existing
		// after the tap shows More is open.
		Intent i = new Intent(app, DashboardScreen.class).putExtra(DashboardScreen.KEY_OPEN_SCREEN, DashboardScreen.SCREEN_MY_PROFILE);
		DashboardScreen dash = Robolectric.buildActivity(DashboardScreen.class, i).setup().get();
		tap(dash, R.id.ivAppBarButtonImage);
		assertNotNull(dash.findViewById(R.id.btLogOut));
		return dash;
	}

	private IntentForResult openSurvey(DashboardScreen dash) {
		// The settings group is tapped only while the delete button is hidden, because tap() fails
		// on any view that is not shown.
		if (!dash.findViewById(R.id.btDeleteProfile).isShown()) {
			tap(dash, R.id.btSettings);
		}
		tap(dash, R.id.btDeleteProfile);
		IntentForResult survey = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals(DeleteAccountSurveyAct.class.getName(), survey.intent.getComponent().getClassName());
		return survey;
	}

	private static void tap(Activity act, int id) {
		View v = act.findViewById(id);
		// The failure message names the view's resource entry, so a missing button is easy to
		// identify.
		assertTrue("not shown: " + act.getResources().getResourceEntryName(id), v.isShown());
		v.performClick();
		idle();
	}

	private static void confirm(DialogAction action) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts; a dismissed latest dialog fails here instead of being
		// clicked.
		assertTrue(d.isShowing());
		((MaterialDialog) d).getActionButton(action).performClick();
	}

	private static void assertShareChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static JSONObject loginBody() throws Exception {
		// Builds the same user.data.email body as LinkTest.mailLink, for an email login attempt on
		// EMAIL.
		return new JSONObject().put("user", new JSONObject().put("data", new JSONObject().put("email", EMAIL)));
	}
}
