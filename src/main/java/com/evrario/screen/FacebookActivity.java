/*
 * Base activity for Facebook login. It creates a CallbackManager on start only when the subclass
 * asks for it through needsFacebookSetUp and an access token already exists. Activity results are
 * offered to that manager first, and only the ones it does not handle reach the default handling.
 * Getters expose the manager and callback to other code.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public abstract class FacebookActivity extends AppCompatActivity {

    // facebook objects
    protected CallbackManager callbackManager;
    protected FacebookCallback<LoginResult> fbCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (needsFacebookSetUp() && AccessToken.getCurrentAccessToken() != null) {
            callbackManager = CallbackManager.Factory.create();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no manager, every result goes straight to super.
        if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    protected abstract boolean needsFacebookSetUp();


    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public FacebookCallback<LoginResult> getFbCallback() {
        return fbCallback;
    }


}
