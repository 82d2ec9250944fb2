/*
 * Signs a user in with a Facebook login result and routes the UI by the server's answer.
 * onPreExecute shows a blocking progress dialog. doInBackground submits a User built from the
 * Facebook token, referrer id and place. On status 412 it decides between a denied-permissions
 * message and location selection. On success it stores the user's auth, id, href and details in
 * shared preferences and sends analytics events. onPostExecute reads the flags set in the
 * background and opens exactly one of five outcomes: permissions dialog, location picker,
 * dashboard, different-device alert or failure alert. It then dismisses the progress dialog.
 */
package com.evrario.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginResult;
import com.evrario.R;
import com.evrario.fragment.PWALPreferenceFragment;
import com.evrario.model.User;
import com.evrario.model.responses.PwalResponse;
import com.evrario.screen.LoginScreen;
import com.evrario.server.PWALServerApi;
import com.evrario.util.CommonConstants;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.UserInteraction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, PwalResponse> {

    /**
     * Parallel to permissionNames: index i of this array pairs with index i of that one, so both
     * must keep the same length and order.
     */
    private static final String[] requiredPermissions = {"user_birthday", "user_friends"};
    private static final int[] permissionNames = {
            R.string.permission_birthday,
            R.string.permission_friends
    };

    private final UserInteraction userInteraction;
    private final Activity mContext;

    private LoginResult fbLoginResult;
    private String locID;

    /**
     * Built only when at least one required permission was denied, and shown by onPostExecute.
     */
    private String permissionDeniedBody;

    private boolean permissionsDenied = false;
    /**
     * Set when the server answered 412 but no required permission was among the recently denied
     * ones.
     */
    private boolean needToSelectLocation = false;

    private MaterialDialog dlg;

    public LoginTask(Activity context, UserInteraction userInteraction, LoginResult fbLoginResult, String locID) {
        this.mContext = context;
        this.userInteraction = userInteraction;
        this.fbLoginResult = fbLoginResult;
        this.locID = locID;
    }

    @Override
    protected void onPreExecute() {
        // The indeterminate, non-cancelable dialog keeps the user from acting while the request
        // runs. It is dismissed at the end of onPostExecute.
        dlg = new
                MaterialDialog.Builder(mContext)
                .content(R.string.login).progress(true, 0)
                .cancelable(false).show();
    }

    @Override
    protected PwalResponse doInBackground(Void... params) {

        PwalResponse response = null;
        User user = new User();
        // fbLoginResult must be non-null and carry an access token, or the task fails here in the
        // background.
        user.setFacebook_access_token(fbLoginResult.getAccessToken().getToken());
        user.setVia("facebook");
        user.setReferrerId(LogicUtil.getFbAppInviteRefId(mContext));
        user.setPlace(locID);
        try {
            // An IOException skips all handling below and leaves response null, which sends
            // onPostExecute to the generic failure alert.
            response = PWALServerApi.submitNewUser(user);

            if (response != null && response.getStatusCode() == 412) {
                // Check which permissions were denied, if any
                ArrayList<Integer> deniedRequiredPermissionNames = new ArrayList<>();
                Set<String> perms = fbLoginResult.getRecentlyDeniedPermissions();
                // With no recently denied permissions, permissionsDenied stays false and the 412
                // is treated as needing a location.
                if (perms != null && !perms.isEmpty()) {
                    for (int i = 0; i < requiredPermissions.length; i++) {
                        if (perms.contains(requiredPermissions[i])) {
                            permissionsDenied = true;
                            deniedRequiredPermissionNames.add(permissionNames[i]);
                        }
                    }
                    if (permissionsDenied) {
                        // Example with both denied: the list is [birthday, friends]. In the multi
                        // branch the last name "friends" is removed and kept. The loop joins the
                        // rest into "birthday", and the multi string is formatted with
                        // ("birthday", "friends"). With one denial the single-permission string
                        // takes only that one name.
                        boolean moreThanOneDeniedPermission = deniedRequiredPermissionNames.size() > 1;
                        String permissionNamesString = "";
                        if (!moreThanOneDeniedPermission) {
                            permissionDeniedBody = mContext.getString(R.string.facebook_permissions_denied_body); // AKA: One permission was not agreed to
                            permissionNamesString = mContext.getString(deniedRequiredPermissionNames.get(0));
                            permissionDeniedBody = String.format(permissionDeniedBody, permissionNamesString);
                        }
                        else {
                            permissionDeniedBody = mContext.getString(R.string.facebook_permissions_denied_body_multi);
                            // The last name is removed first so the loop joins only the leading
                            // names with ", ", and the final name is passed as the second format
                            // argument.
                            String lastPermissionDenied = mContext.getString(deniedRequiredPermissionNames.remove(deniedRequiredPermissionNames.size() - 1));
                            // Create a list of every other permission that was denied
                            for (int i = 0; i < deniedRequiredPermissionNames.size(); i++) {
                                if (i == 0) {
                                    permissionNamesString = mContext.getString(deniedRequiredPermissionNames.get(i));
                                }
                                else {
                                    permissionNamesString = permissionNamesString + ", " + mContext.getString(deniedRequiredPermissionNames.get(i));
                                }
                            }
                            // Add the final permission separately
                            permissionDeniedBody = String.format(permissionDeniedBody, permissionNamesString, lastPermissionDenied);
                        }
                    }
                }
                if (!permissionsDenied) {
                    needToSelectLocation = true;
                }
            }
            else if (response != null && response.getUser() != null) {
                boolean isSignUp = response.getUser().getSignUp();

                Log.i("isSignUp", "isSignUp is " + isSignUp);
                Crashlytics.setUserEmail(response.getUser().getEmail());
                // Auth and identity are saved before the analytics calls, so later tasks that read
                // the auth token from shared preferences can use it.
                LogicUtil.setUserAuthToSharedPreferences(mContext, response.getUser().getAuth());
                LogicUtil.setUserIdToSharedPreferences(mContext, response.getUser().getId());
                LogicUtil.setUserHrefToSharedPreferences(mContext, response.getUser().getHref());
                LogicUtil.setUserDetailsToSharedPreferences(mContext, response.getUser());

                // Analytics errors of any kind are caught and printed, so they never stop the
                // login; the response is still returned.
                try {
                    LogicUtil.sendMixPanelIdentify(mContext.getApplicationContext(), isSignUp, response.getUser());
                    JSONObject props = new JSONObject();
                    if (isSignUp) {
                        props.put("Login type", "Facebook");
                        LogicUtil.sendMixpanelEvent(mContext, "DidSignUp", props);
                    }
                    else {
                        props.put("Login type", "Facebook");
                        LogicUtil.sendMixpanelEvent(mContext, "DidLogIn", props);
                    }

                    // The login counter is incremented for both sign-ups and returning logins.
                    LogicUtil.incrementMixpanelProperty(mContext, CommonConstants.MXP_LOGINS);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(PwalResponse response) {

        // The flags are checked first, so a 412 outcome never reaches the dashboard or failure
        // branches.
        if (permissionsDenied) {
            if (mContext != null) {
                LoginScreen.openFacebookDeniedPermissionsDialog(mContext, permissionDeniedBody);
            }
        }
        else if (needToSelectLocation) {
            LoginScreen.openSelectLocationForFBUser(mContext);
        }
        else if (response != null && (response.getUser() != null || response.getStatusCode() == 401)) {

            // everything is fine, we can login & continue to dashboard
            if (response != null) {
                if (response.getUser() != null) {

                    // Push is marked enabled before the dashboard opens.
                    PWALPreferenceFragment.setPushEnabledProperty(mContext, true);
                    LoginScreen.openDashboard(mContext);
                }
                else if (response.getStatusCode() == 401) {
                    // A 401 without a user shows the different-device message. Pressing OK
                    // finishes this activity and starts LoginScreen again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.logged_in_different_device).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            mContext.finish();
                            Intent intent = new Intent(mContext, LoginScreen.class);
                            mContext.startActivity(intent);
                        }
                    });
                    builder.create().show();
                }
            }
        }
        else {
            // Every other outcome, including a null response or an error status other than 401
            // without a user, shows this alert. Pressing OK finishes this activity and starts
            // LoginScreen again.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.failed_to_login_with_facebook).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    mContext.finish();
                    Intent intent = new Intent(mContext, LoginScreen.class);
                    mContext.startActivity(intent);
                }
            });
            builder.create().show();
        }

        // This runs after whichever dialog or screen was opened above. Any exception from
        // dismissing the progress dialog is printed and ignored.
        try {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
