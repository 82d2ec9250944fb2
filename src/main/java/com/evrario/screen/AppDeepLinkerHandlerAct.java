/*
 * Routes an incoming link intent by its URI path and always finishes without showing its own
 * screen. For "/profile" it compares the user_id query value with the stored user id. A match
 * opens MyProfileActivity through openEditMyProfile, and any other value opens that user's screen.
 * "/complete_bio" goes straight to the profile editor, and any other path only leaves an error log
 * line.
 */
package com.evrario.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;

public class AppDeepLinkerHandlerAct extends LaunchActivity {

	private static final String TAG = "AppDeepLinkerHandlerAct";

	private static final String KEY_USER_ID = "user_id";

	private static final String OPEN_PROFILE = "/profile";
	private static final String OPEN_EDIT_PROFILE = "/complete_bio";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(getApplication());
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			Log.i(TAG, "uri -> " + uri.toString());
		} else {
			Log.i(TAG, "uri is null");
		}
		// Only decides whether the error line is logged; finish() runs either way.
		boolean intentHandled = false;
		try {
			if (uri != null) {
				// A URI with no path gives null here, and switching on a null String throws
				// NullPointerException, which the catch below absorbs.
				switch (uri.getPath()) {
					case OPEN_PROFILE: {
						String userID = uri.getQueryParameter(KEY_USER_ID);
						String myID = LogicUtil.getUserIdFromSharedPreferences(this);
						// With no user_id query, userID is null, equalsIgnoreCase(null) returns
						// false, and the other-user branch gets a null id.
						if (myID.equalsIgnoreCase(userID)) {
							openEditMyProfile();
						} else {
							UserScreenActivity.open(this, userID);
						}
						intentHandled = true;
						break;
					}
					case OPEN_EDIT_PROFILE: {
						openEditMyProfile();
						intentHandled = true;
						break;
					}
				}
				Log.i(TAG, "uri -> " + uri.getPath());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (!intentHandled) {
			Log.e(TAG, "WRONG INTENT SHOULD CLOSE");
		}
		finish();
	}


	@Override protected boolean needsFacebookSetUp() { return false; }

	private void openEditMyProfile() {
		Intent i = new Intent(this, MyProfileActivity.class);
		startActivity(i);
	}

}
