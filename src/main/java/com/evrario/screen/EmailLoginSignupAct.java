/*
 * Runs the sign-up flow. With the location-only extra it shows only the location picker. Otherwise
 * it shows the sign-up screen, with an optional pre-filled email, and wires that screen's Facebook
 * button through LoginScreen.setupFacebookStuff. getAppScreen turns screen IDs into screen
 * objects. The EmailRegistrationUser is kept on the activity, so it stays put while screens
 * change. Activity results go first to the Facebook callback manager, then to the city-pick case,
 * then to the base class.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evrario.R;
import com.evrario.task.LoginTask;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.evrario.appview.AppScreen;
import com.evrario.appview.SelectLocationScreen;
import com.evrario.appview.SignUpScreen;
import com.evrario.appview.UploadFirstImageScreen;
import com.evrario.model.EmailRegistrationUser;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.UserInteraction;

public class EmailLoginSignupAct extends AppViewActivity {
    private UserInteraction userInteraction;
    public static final String KEY_LOCATION_ONLY = "loc_only";
    public static final String KEY_EMAIL_PRE_FILLED = "email";
    private boolean locOnly = false;
    private String preFilledEmail = null;

    public static final int SCREEN_SIGN_UP = 0;
    public static final int SCREEN_SELECT_LOCATION = 1;
    public static final int SCREEN_MOBILE_LINK = 2;

    private EmailRegistrationUser emailRegistrationUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDoNotPingOnClose();

        userInteraction = ((MyApplicationContext) getApplication()).getUserInteraction();
        // The extra defaults to false, so a plain launch goes to sign-up.
        locOnly = getIntent().getBooleanExtra(KEY_LOCATION_ONLY, false);
        if (locOnly) {
            navigateToAppScreen(SCREEN_SELECT_LOCATION);
        } else {
            // Without the extra, preFilledEmail stays null and the sign-up screen gets null.
            if (getIntent().hasExtra(KEY_EMAIL_PRE_FILLED))
                preFilledEmail = getIntent().getStringExtra(KEY_EMAIL_PRE_FILLED);

            navigateToAppScreen(SCREEN_SIGN_UP);

            // The button is looked up in appScreen's view after the navigation above, so the
            // sign-up screen must already be in place.
            View btSignUpWithFacebook = appScreen.getView().findViewById(R.id.btSignUpWithFacebook);
            // This manager is what onActivityResult offers results to first; in location-only mode
            // this line is skipped.
            callbackManager = LoginScreen.setupFacebookStuff(this, btSignUpWithFacebook, userInteraction);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result the Facebook manager consumes goes no further.
        if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data)) {
            // The city picked for a new Facebook user (the server's 412) finishes that sign-up here.
            if (requestCode == LoginScreen.OPEN_LOCATION_SELECT && resultCode == RESULT_OK && data != null
                    && !TextUtils.isEmpty(data.getStringExtra("loc_id"))) {
                // The LoginResult wraps the current access token with null permission sets and is
                // sent together with the chosen location id.
                new LoginTask(this, userInteraction, new LoginResult(AccessToken.getCurrentAccessToken(), null, null),
                        data.getStringExtra("loc_id")).execute();
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean needsFacebookSetUp() {
        // Returns false because the callback manager comes from setupFacebookStuff in onCreate
        // instead.
        return false;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.email_login_signup_activity;
    }


    @Override
    protected int getTopMargin() {
        // Content starts below the app header, whose height is read in pixels.
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    @Override
    protected int getBottomMargin() {
        return 0;
    }

    @Override
    protected AppScreen getAppScreen(int screenID) {
        switch (screenID) {
            case SCREEN_SIGN_UP: {
                AppScreen screen = new SignUpScreen(this, mAppBarManager, actParent, savedInstanceState, preFilledEmail);
                // The email is used once; clearing it means a later return to the sign-up screen
                // starts empty.
                preFilledEmail = null;
                return screen;
            }
            case SCREEN_SELECT_LOCATION:
                // locOnly is passed through so the picker knows it is the whole flow.
                return new SelectLocationScreen(this, mAppBarManager, actParent, savedInstanceState, null,
                        true, locOnly, false, false, false);
            case SCREEN_MOBILE_LINK:
                return new UploadFirstImageScreen(this, mAppBarManager, actParent, savedInstanceState);
        }
        // An unknown screen ID yields null.
        return null;
    }


    public EmailRegistrationUser getEmailRegistrationUser() {
        return emailRegistrationUser;
    }

    public void setEmailRegistrationUser(EmailRegistrationUser emailRegistrationUser) {
        this.emailRegistrationUser = emailRegistrationUser;
    }

    /**
     * A photo pick is forwarded only when the sign-up screen is current; otherwise it is dropped.
     */
    public void onPhotoSelected() {
        if (appScreen instanceof SignUpScreen)
            ((SignUpScreen) appScreen).onPhotoSelected();
    }


}
