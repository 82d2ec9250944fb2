/*
 * Turns login and navigation links into app actions. A "chrome_login" scheme carries token and
 * user_id in the extras, and other intents are routed by URI path. Login queues a LoginJob in the
 * background and keeps this activity open behind a progress dialog. It is registered on the event
 * bus only between onResume and onPause, and it waits for a LoginEvent that either opens the
 * dashboard or returns to SplashScreen. Every other path needs a stored auth value, starts the
 * matching screen, mostly via SplashScreen with extras, and then finishes.
 */
package com.evrario.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amplitude.api.Amplitude;
import com.evrario.R;
import com.evrario.events.LoginEvent;
import com.evrario.fragment.PWALPreferenceFragment;
import com.evrario.jobs.LoginJob;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.greenrobot.eventbus.Subscribe;

public class AppLoginLinkerHandlerAct extends LaunchActivity {

	private static final String TAG = "AppLoginLinkerHandlerAct";


	private static final String KEY_ACTION_CHROME_LOGIN = "chrome_login";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_TOKEN = "token";

	/**
	 * Progress dialog shown from onCreate until login finishes; kept so hideProgressDialog can
	 * dismiss it.
	 */
	private MaterialDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(getApplication());
		showProgressDialog(R.string.login);
		SplashScreen.sendMixPanelAppOpen(this, null);
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		Uri uri = intent.getData();
		boolean handled = false;
		if (uri != null) {
			Log.i(TAG, "uri -> " + uri.toString());
		} else {
			Log.i(TAG, "uri is null");
		}
		// The isEmpty test covers a null scheme before equalsIgnoreCase is called on it.
		if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(KEY_ACTION_CHROME_LOGIN)) {
			Bundle b = intent.getExtras();
			if (b != null) {
				String token = b.getString(KEY_TOKEN, null);
				String userID = b.getString(KEY_USER_ID, null);
				loginUser(token, userID);
				// Keeps the activity alive to receive LoginEvent; when loginUser rejects the
				// values, it finishes the activity itself.
				handled = true;
			}
		} else {
			// Returns straight away because the finish at the end of onCreate would otherwise run
			// a second time.
			if (uri == null) { finish(); return; }
			String path = uri.getPath();
			boolean isLoggedIn = !TextUtils.isEmpty(LogicUtil.getUserAuthFromSharedPreferences(this));
			// Checked before the logged-in gate so a link can sign in a logged-out user; it
			// returns without finishing so the LoginEvent can still arrive.
			if (path.equalsIgnoreCase("/login")) {
				String token = uri.getQueryParameter(KEY_TOKEN);
				String userID = uri.getQueryParameter(KEY_USER_ID);
				loginUser(token, userID);
				return;
			}
			if (!isLoggedIn){
				Toast.makeText(AppLoginLinkerHandlerAct.this, R.string.you_must_be_logged_in, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// All path matches ignore case, so "/People" also opens the people tab; an unmatched
			// path opens nothing, and the activity still finishes.
			if (path.equalsIgnoreCase("/people")) {
				openMainActWithExtraFlag(DashboardScreen.SCREEN_PEOPLE);
			} else if(path.equalsIgnoreCase("/messages")) {
				openMainActWithExtraFlag(DashboardScreen.SCREEN_CHATS);
			} else if (path.equalsIgnoreCase("/party-status")) {
				openMainActWithExtraFlag(DashboardScreen.OPEN_PARTY_STATUS);
			} else if (path.equalsIgnoreCase("/profile")) {
				String userProfileToOpen = null;
				try {
					userProfileToOpen = uri.getQueryParameter(KEY_USER_ID);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(userProfileToOpen)) {
					UserScreenActivity.open(AppLoginLinkerHandlerAct.this, userProfileToOpen);
				}
			} else if (path.equalsIgnoreCase("/my-profile")) {
				UserScreenActivity.open(AppLoginLinkerHandlerAct.this, LogicUtil.getUserIdFromSharedPreferences(this));
			} else if (path.equalsIgnoreCase("/settings")) {
				openMainActWithExtraFlag(DashboardScreen.SCREEN_MY_PROFILE);
				// Started after the dashboard launch so the settings screen is the later of the
				// two starts.
				Intent i = new Intent(this, SettingsAct.class);
				startActivity(i);
			} else if (path.equalsIgnoreCase("/globetrotter")) {
				Toast.makeText(AppLoginLinkerHandlerAct.this, R.string.android_app_globetrotter_support, Toast.LENGTH_LONG).show();
			} else if (path.equalsIgnoreCase("/events")) {
				openMainActWithExtraFlag(DashboardScreen.SCREEN_EVENTS);
			} else if (path.equalsIgnoreCase("/add-event")) {
				openMainActWithExtraFlag(DashboardScreen.SCREEN_EVENTS);
				Intent i = new Intent(this, AddEventActivity.class);
				startActivity(i);
			} else if (path.equalsIgnoreCase("/event") || path.equalsIgnoreCase("/event/")) {
				String eventIDToOpen = null;
				try {
					eventIDToOpen = uri.getQueryParameter("id");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(eventIDToOpen)) {
					// The id is appended to a fixed prefix, so id=42 gives "2.0/event/42".
					EventDetailsActivity.open(this, "2.0/event/" + eventIDToOpen);
				}
			} else if (path.equalsIgnoreCase("/complete-bio")) {
				Intent i = new Intent(this, MyProfileActivity.class);
				startActivity(i);
			}
		}
		// Only the chrome_login route with extras sets handled, so every other route that reaches
		// this point finishes.
		if (!handled) {
			finish();
		}
	}

	private void openMainActWithExtraFlag(int screenToOpen) {
		// -1 marks that no extra flag applies.
		openMainActWithExtraFlag(screenToOpen, -1);
	}

	private void openMainActWithExtraFlag(int screenToOpen, int extraFlag) {
		Intent intent = new Intent(this, SplashScreen.class);
		// CLEAR_TOP makes an existing SplashScreen in the task take the intent instead of a new
		// instance stacking on it; it reads open_screen and open_extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("open_screen", screenToOpen);
		intent.putExtra("open_extra", extraFlag);
		startActivity(intent);
	}

	private void loginUser(String token, String userID) {
		// Token and user id must both be non-empty, or the activity closes without attempting
		// login.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userID)) {
			Log.i(TAG, "userID -> " + userID);
			MyApplicationContext.jobManager.addJobInBackground(new LoginJob(userID, token, true));
		} else {
			Log.e(TAG, "WRONG INTENT SHOULD CLOSE");
			finish();
		}
	}

	@Override protected boolean needsFacebookSetUp() { return false; }

	@Override
	protected void onPause() {
		// Unregistering here pairs with the register call in onResume, so events are only
		// delivered while the activity is resumed.
		MyApplicationContext.eventBus.unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the stored success flag is already set, the app opens at once instead of waiting on
		// the bus for an event.
		if (LogicUtil.getLoginSuccessful(this)) {
			openApp();
		} else {
			MyApplicationContext.eventBus.register(this);
		}
	}

	@Subscribe
	public void onEvent(final LoginEvent event){
		final boolean wasSuccess = event.wasSuccess;
		// greenrobot subscribers run by default on the posting thread, so the dialog and toast
		// work is moved to the UI thread.
		runOnUiThread(new Runnable(){
			@Override public void run(){
				hideProgressDialog();
				if(wasSuccess) {
					openApp();
				} else {	//LOG IN was NOT successful
					Log.e(TAG, "ERROR LOGGING IN");
					Toast.makeText(AppLoginLinkerHandlerAct.this, R.string.there_was_an_error_logging_in, Toast.LENGTH_LONG).show();
					Intent i = new Intent(AppLoginLinkerHandlerAct.this, SplashScreen.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing so it is not left attached to the destroyed activity's
		// window.
		hideProgressDialog();
		super.onDestroy();
	}

	private void openApp() {
		// Clears the success flag so a later onResume does not open the app a second time.
		LogicUtil.setLoginSuccessful(this, false);
		PWALPreferenceFragment.setPushEnabledProperty(this, true);
		LoginScreen.openDashboard(this);
	}

	//########### PROGRESSBARS ##################
	public void showProgressDialog(int text){
		// Indeterminate and not cancelable, so the user cannot dismiss it while the login job
		// runs.
		dialog = new MaterialDialog.Builder(this)
				.content(text)
				.progress(true, 0)
				.cancelable(false)
				.show();
	}

	private void hideProgressDialog(){
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
