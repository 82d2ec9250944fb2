/*
 * Builds the "More" tab: it inflates one layout, routes every row's clicks through one shared
 * listener, and either expands a collapsible sub-section or opens an activity, a web page, a share
 * sheet or an invite dialog. Account deletion is a chain: the delete row starts a survey activity
 * for result, the result opens a confirmation dialog, and confirming sends an analytics event and
 * runs DeleteAccountTask, which ends in logOut(true). Logging out shows a progress dialog, runs
 * LogoutTask against the server and then logOut(false), which clears stored session data and
 * restarts at the splash screen. The screen registers with the app event bus when built and
 * unregisters in onDestroy, so an OptedIntoBetaEvent can hide the beta row while the screen is
 * alive.
 */
package com.evrario.appview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.evrario.BuildConfig;
import com.evrario.R;
import com.evrario.events.OptedIntoBetaEvent;
import com.evrario.model.Entity;
import com.evrario.model.User;
import com.evrario.model.responses.PwalResponse;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.BlockedUsersActivity;
import com.evrario.screen.DeleteAccountSurveyAct;
import com.evrario.screen.SettingsAct;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.HTMLUtils;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen hosted inside AppViewActivity; act, view and the app bar come from AppScreen.
 */
public class MoreScreen extends AppScreen{

    /**
     * Most of these are clickable rows; vwShareLoveSub, vwFollowUsSub, vwAboutSub and vwSettings
     * are the collapsible containers that their header rows show and hide, and they get no
     * listener of their own.
     */
    private View btAbout,btSettings,btNotificationSettings,btShare,btFeedback,btHelp,btTermsAndConds,btSafety, btLogOut, btDeleteProfile,
        btInviteFriends, btBeta, btRateThisApp, btShareTheLove, vwShareLoveSub, btFollowUs, vwFollowUsSub, vwAboutSub, vwSettings,
            btFollowUsFacebook, btFollowUsInstagram, btAboutTheApp, btDistanceSettings, btBlockedUsers;

    /**
     * The lookups below read from view, so they must follow setView; a row missing from
     * more_appscreen would come back null and fail when its listener is set.
     */
    public MoreScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState) {
        super(act,mAppBarManager,parent,savedInstanceState);
        setView(R.layout.more_appscreen);
        mAppBarManager.setTitle(R.string.more);

        btAbout = (View)view.findViewById(R.id.btAbout);
        btSettings =(View)view.findViewById(R.id.btSettings);
        btNotificationSettings = (View) view.findViewById(R.id.btNotificationSettings);
        btShare = (View)view.findViewById(R.id.btShare);
        btFeedback = (View)view.findViewById(R.id.btFeedback);
        btHelp =(View)view.findViewById(R.id.btHelp);
        btTermsAndConds = (View)view.findViewById(R.id.btTermsAndConds);
        btSafety = (View)view.findViewById(R.id.btSafety);
        btLogOut = (View)view.findViewById(R.id.btLogOut);
        btDeleteProfile = (View)view.findViewById(R.id.btDeleteProfile);
        btInviteFriends = (View)view.findViewById(R.id.btInviteFriends);
        btBeta = (View)view.findViewById(R.id.btBeta);
        btRateThisApp = (View)view.findViewById(R.id.btRateThisApp);
        btShareTheLove = (View)view.findViewById(R.id.btShareTheLove);
        vwShareLoveSub = view.findViewById(R.id.vwShareLoveSub);
        btFollowUs = (View)view.findViewById(R.id.btFollowUs);
        vwFollowUsSub = view.findViewById(R.id.vwFollowUsSub);
        vwAboutSub = view.findViewById(R.id.vwAboutSub);
        vwSettings = view.findViewById(R.id.vwSettings);
        btFollowUsFacebook = (View)view.findViewById(R.id.btFollowUsFacebook);
        btFollowUsInstagram = (View)view.findViewById(R.id.btFollowUsInstagram);
        btAboutTheApp = (View)view.findViewById(R.id.btAboutTheApp);
        btDistanceSettings = view.findViewById(R.id.btDistanceSettings);
        btBlockedUsers = view.findViewById(R.id.btBlockedUsers);

        // The version label is filled once here and is not refreshed later.
        TextView tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
        // The version name is formatted into the app_version string.
        tvAppVersion.setText(String.format(act.getString(R.string.app_version), BuildConfig.VERSION_NAME));

        // Every row, header rows included, shares the single ocl listener, which tells them apart
        // by reference.
        btAbout.setOnClickListener(ocl);
        btSettings.setOnClickListener(ocl);
        btNotificationSettings.setOnClickListener(ocl);
        btShare.setOnClickListener(ocl);
        btFeedback.setOnClickListener(ocl);

        btHelp.setOnClickListener(ocl);
        btTermsAndConds.setOnClickListener(ocl);
        btSafety.setOnClickListener(ocl);
        btLogOut.setOnClickListener(ocl);
        btDeleteProfile.setOnClickListener(ocl);
        btInviteFriends.setOnClickListener(ocl);
        btBeta.setOnClickListener(ocl);
        btRateThisApp.setOnClickListener(ocl);
        btShareTheLove.setOnClickListener(ocl);
        btFollowUs.setOnClickListener(ocl);
        btFollowUsFacebook.setOnClickListener(ocl);
        btFollowUsInstagram.setOnClickListener(ocl);
        btAboutTheApp.setOnClickListener(ocl);
        btDistanceSettings.setOnClickListener(ocl);
        btBlockedUsers.setOnClickListener(ocl);

        // Each row label and the version label get the same FontLoader argument, so they share one
        // typeface.
        FontLoader.set(view, R.id.tvAbout, 0);
        FontLoader.set(view, R.id.tvSettings, 0);
        FontLoader.set(view, R.id.tvNotificationSettings, 0);
        FontLoader.set(view, R.id.tvShare, 0);
        FontLoader.set(view, R.id.tvFeedback, 0);
        FontLoader.set(view, R.id.tvDistanceSettings, 0);
        FontLoader.set(view, R.id.tvBlockedUsers, 0);
        FontLoader.set(view, R.id.tvHelp, 0);
        FontLoader.set(view, R.id.tvTermsAndConds, 0);
        FontLoader.set(view, R.id.tvSafety, 0);
        FontLoader.set(view, R.id.tvLogOut, 0);
        FontLoader.set(view, R.id.tvDeleteProfile, 0);
        FontLoader.set(view, R.id.tvInviteFriends, 0);
        FontLoader.set(view, R.id.tvBeta, 0);
        FontLoader.set(view, R.id.tvFollowUs, 0);
        FontLoader.set(view, R.id.tvShareTheLove, 0);
        FontLoader.set(view, R.id.tvRateThisApp, 0);
        FontLoader.set(view, R.id.tvFollowUsFacebook, 0);
        FontLoader.set(view, R.id.tvFollowUsInstagram, 0);
        FontLoader.set(view, R.id.tvAboutTheApp, 0);
        FontLoader.set(act, tvAppVersion, 0);

        // The beta row stays visible only when the user is logged into Facebook and has not yet
        // allowed the Facebook permissions; in any other case it is hidden from the start.
        if (!LogicUtil.isUserLoggedIntoFB() || UserScreenActivity.didAllowFBPermissions()) {
            hideBetaButton();
        }

        // Paired with the unregister in onDestroy; until then the bus holds this screen and
        // delivers OptedIntoBetaEvent to it.
        MyApplicationContext.eventBus.register(this);
    }

    /**
     * A VISIBLE view becomes GONE; an INVISIBLE or GONE view becomes VISIBLE, so repeated taps on
     * a header alternate the section open and closed.
     */
    private void toggleExpandView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus events from reaching a screen that is being torn down.
        MyApplicationContext.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Matching is by object identity against the fields found in the constructor; a view that
     * matches none of them does nothing. btNotificationSettings opens SettingsAct, while
     * btSettings only expands the vwSettings section.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btNotificationSettings) {
                openSettings();
            } else if (v == btFeedback) {
                openFeedback();
            } else if (v == btLogOut) {
                openLogOut();
            } else if (v == btDeleteProfile) {
                openDeleteProfile();
            } else if (v == btBeta) {
                optIntoBeta();
            } else if (v == btInviteFriends) {
                openInviteFriends(act);
            } else if (v == btShare) {
                openShare(act);
            } else if (v == btRateThisApp) {
                openAppRating(act);
            } else if (v == btAboutTheApp) {
                openAbout();
            } else if (v == btHelp) {
                openHelp();
            } else if (v == btTermsAndConds) {
                openTerms();
            } else if (v == btSafety) {
                openSafety();
            } else if (v == btFollowUsFacebook) {
                openFollowFacebook();
            } else if (v == btFollowUsInstagram) {
                openFollowInstagram();
            } else if (v == btDistanceSettings) {
                openDistanceSettings();
            } else if (v == btBlockedUsers) {
                openBlockedUsers();
            } else if (v == btAbout) {
                toggleExpandView(vwAboutSub);
            } else if (v == btSettings) {
                toggleExpandView(vwSettings);
            } else if (v == btShareTheLove) {
                toggleExpandView(vwShareLoveSub);
            } else if (v == btFollowUs) {
                toggleExpandView(vwFollowUsSub);
            }
        }
    };

    private void openDistanceSettings() {

    }

    /**
     * Opens the blocked-users list as a separate activity on top of the host activity.
     */
    private void openBlockedUsers() {
        Intent i = new Intent(act, BlockedUsersActivity.class);
        act.startActivity(i);
    }

    /**
     * Static and driven only by the passed activity, so it does not depend on this screen's state.
     */
    private static void openAppRating(AppViewActivity act) {
        HTMLUtils.openURLOutsideOfApp(act, "https://play.google.com/store/apps/details?id=com.evrario");
    }

    private void openFollowInstagram() {
        HTMLUtils.openURLOutsideOfApp(act, "https://www.instagram.com/example.account/");
    }

    /**
     * getPackageInfo throws when the package is not installed, so the catch sends the user to the
     * web page instead; the same catch also covers a failure to start the app-specific view
     * intent.
     */
    private void openFollowFacebook() {
        try {
            act.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")));
        } catch (Exception e) {
            HTMLUtils.openURLOutsideOfApp(act, "https://www.facebook.com/example.page/");
        }
    }

    private void optIntoBeta() {
        if (UserScreenActivity.canOpenProfile(act, null)) {
        }
    }

    private void openSettings() {
        Intent i = new Intent(act, SettingsAct.class);
        act.startActivity(i);
    }

    private void openDeleteProfile() {
        openDeleteSurvey();
    }

    /**
     * The progress dialog is shown before the background task starts, and logOut dismisses it once
     * the server call has returned.
     */
    private void openLogOut() {
        showDialog(R.string.logging_out);
        LogicUtil.sendMixpanelEvent(act, "DidLogOut");
        new LogoutTask().execute();
    }

    /**
     * openURL gets a localized title and the page address; openHelp, openTerms and openAbout
     * follow the same pattern with their own strings.
     */
    private void openSafety() {
        HTMLUtils.openURL(act, act.getString(R.string.safety), "http://static.nightlife-app.example/content/safety");
    }

    private void openTerms() {
        HTMLUtils.openURL(act, act.getString(R.string.terms_and_conds), "http://static.nightlife-app.example/content/terms-conditions");
    }

    private void openHelp() {
        HTMLUtils.openURL(act, act.getString(R.string.help), "http://static.nightlife-app.example/content/help");
    }

    /**
     * Opens the feedback form through openChromeTab instead of openURL, so it does not get a
     * localized title.
     */
    private void openFeedback() {
        HTMLUtils.openChromeTab(act, "https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform?c=0&w=1");

    }

    /**
     * Static so other activities can reuse it; the invite link carries the stored user id as
     * referrer_id, and when the SDK reports that the invite dialog cannot be shown it falls back
     * to the plain share sheet.
     */
    public static void openInviteFriends(Activity act) {
        if(AppInviteDialog.canShow()) {
            String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID" + "?referrer_id=" + LogicUtil.getUserIdFromSharedPreferences(act);

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .build();

            AppInviteDialog.show(act, content);
        } else {
            openShare(act);
        }
    }

    /**
     * Sends the share_text string as plain text through a system chooser titled with share_via, so
     * the user picks the target app every time.
     */
    public static void openShare(Activity act) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.share_text));
        act.startActivity(Intent.createChooser(sendIntent, act.getResources().getText(R.string.share_via)));
    }

    private void openAbout() {
        HTMLUtils.openURL(act, act.getString(R.string.about), "http://static.nightlife-app.example/content/about");
    }

    private void showConfirmationPopUp() {
        showConfirmationPopUp(-1, null);
    }

    /**
     * Both values are only read inside the positive handler, so they are final. Choosing yes
     * reports the reason first and then starts the deletion; choosing no or cancelling the dialog
     * leaves the account untouched.
     */
    private void showConfirmationPopUp(final int surveyReason, final String otherText) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(act);
        builder.setMessage(R.string.deletion_confirmation_text)
                .setPositiveButton(R.string.deletion_confirmation_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendMixpanelSurveyReason(surveyReason, otherText);
                        executeDeleteAccount();
                    }
                })
                .setNegativeButton(R.string.deletion_confirmation_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * A reason of -1 skips reporting altogether. Non-empty free text wins over the preset answer;
     * otherwise surveyReason indexes account_deletion_answers, for example 2 with empty text
     * reports the third entry. Any other value must be a valid index into that array.
     */
    private void sendMixpanelSurveyReason(int surveyReason, String otherText) {
        if (surveyReason != -1) {
            try {
                JSONObject props = new JSONObject();
                if (!TextUtils.isEmpty(otherText)) {
                    props.put("Reason", otherText);
                } else {
                    props.put("Reason", act.getResources().getStringArray(R.array.account_deletion_answers)[surveyReason]);
                }
                // The JSONException catch only covers building the properties object.
                LogicUtil.sendMixpanelEvent(act, "DidDeleteAccount", props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 123 is the one openDeleteSurvey uses, and it is reported as handled even when
     * no data comes back. resultCode is not consulted; the presence of delete_survey_reason alone
     * decides whether the confirmation dialog appears.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result;
        if (requestCode == 123) {
            if (data != null && data.hasExtra("delete_survey_reason")) {
                // The -1 default matches the "no reason" value that sendMixpanelSurveyReason
                // skips.
                int reason = data.getIntExtra("delete_survey_reason", -1);
                String otherText = data.getStringExtra("delete_survey_other_text");
                showConfirmationPopUp(reason, otherText);
            }
            result = true;
        } else {
            result = super.onActivityResult(requestCode, resultCode, data);
        }

        return result;
    }

    /**
     * Launched for result through the host activity; the result is expected to come back through
     * onActivityResult with the same request code.
     */
    private void openDeleteSurvey() {
        Intent i = new Intent(act, DeleteAccountSurveyAct.class);
        act.startActivityForResult(i, 123);
    }

    /**
     * The id is read from preferences on the main thread before the task starts, because logOut
     * clears it afterwards.
     */
    private void executeDeleteAccount() {
        showDialog(R.string.deleting_account);
        String userID = LogicUtil.getUserIdFromSharedPreferences(act);
        new DeleteAccountTask().execute(userID);
    }

    /**
     * Holds only the latest progress dialog: showDialog replaces it, and logOut dismisses whatever
     * is still showing.
     */
    private MaterialDialog dialog;

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while a server call is in
     * progress.
     */
    private void showDialog(int textResID) {
        dialog = new MaterialDialog.Builder(act)
                .content(textResID)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    /**
     * Non-static inner task, so it reaches act and logOut on this screen. The server response is
     * ignored: onPostExecute logs out with deleteAccount true whatever deleteProfile returned.
     */
    class DeleteAccountTask extends AsyncTask<String, Void, PwalResponse> {

        @Override
        protected PwalResponse doInBackground(String... params) {
            String id = params[0];
            Log.i("DeleteAccountTask", "doInBackground");
            return PWALServerApi.deleteProfile(
                    LogicUtil.getUserAuthFromSharedPreferences(act), id);
        }

        @Override
        protected void onPostExecute(PwalResponse result) {
            logOut(true);
        }
    }

    /**
     * Builds an entity from a fresh User carrying only the stored id, an empty device token and
     * the platform "gcm", and sends it with putUser using the stored auth. The return value of
     * putUser is discarded, and logOut(false) follows in every case.
     */
    class LogoutTask extends AsyncTask<User, Void, Void> {

        @Override
        protected Void doInBackground(User... params) {
            Entity entity = new Entity();
            User user = new User();
            user.setId(LogicUtil.getUserIdFromSharedPreferences(act));
            user.setDevice_token("");
            user.setDevice_token_platform("gcm");
            entity.setUser(user);
            Log.i("LogoutTask", "doInBackground");
            PWALServerApi.putUser(LogicUtil.getUserAuthFromSharedPreferences(act), entity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            logOut(false);
        }
    }

    /**
     * Runs on the main thread from either task's onPostExecute. The flag is forwarded only to
     * clearMixPanelSettings; every other step is the same for logout and deletion. Latitude and
     * longitude are reset to 0 and the stored ids and names to null.
     */
    private void logOut(boolean deleteAccount) {
        Crashlytics.setUserEmail(null);
        LogicUtil.clearMixPanelSettings(act, deleteAccount);
        LogicUtil.setUserAuthToSharedPreferences(act, null);
        LogicUtil.setLoginSuccessful(act, false);
        LogicUtil.clearFilters(act);
        LogicUtil.clearRegistrationPhotoURI(act);
        LogicUtil.setUserCurrentLatitude(act, 0);
        LogicUtil.setUserCurrentLongitude(act, 0);
        LogicUtil.setUserIdToSharedPreferences(act, null);
        LogicUtil.setUserHrefToSharedPreferences(act, null);
        LogicUtil.setUserNameToSharedPreferences(act, null);
        LogicUtil.setUserProfilePictureUrlToSharedPreferences(act, null);
        LogicUtil.setFbAppInviteRefId(act, null);
        SharedPreferences sharedPref = LogicUtil.getDefaultSharedPreferences(act);
        // Removes the notification and ringtone preference keys; apply writes them asynchronously,
        // which is fine because nothing reads them before the restart.
        sharedPref.edit().remove("ring_tone_enabled").remove("ring_tone_choice")
            .remove("user_nearby_enabled").remove("user_messages_enabled").remove("user_tips_enabled").apply();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so Back
        // cannot return to the signed-in screens.
        Intent intent = new Intent(act, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
    }

    /**
     * The handler may not be called on the main thread, so the view change and dialog are posted
     * with runOnUiThread.
     */
    @Subscribe
    public void onEvent(OptedIntoBetaEvent event) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideBetaButton();
                new MaterialDialog.Builder(act)
                        .title(R.string.feature_unlocked)
                        .content(R.string.feature_unlocked_text)
                        .positiveText(R.string.ok)
                        .build()
                        .show();
            }
        });

    }

    /**
     * GONE rather than INVISIBLE, so the row also gives up its space in the list.
     */
    private void hideBetaButton() {
        btBeta.setVisibility(View.GONE);
    }

    /**
     * The whole screen root is reported as the scrolling view.
     */
    @Override
    public View getScrollingView() {
        return getView();
    }
}
