// Stand-in for the Facebook SDK's LoginManager: Facebook sign-in is an outside service. A login
// starts com.facebook.FacebookActivity for result, as the real SDK does; when the caller hands
// that result to its CallbackManager, RESULT_OK signs in the local Facebook test user (token from
// system property "fb.token", default "local-fb-test-token"; user id from "fb.user", default
// "100001") with every permission asked granted, and any other result cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginManager {

    /** The real SDK's login request code. */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();
    private Set<String> askedPermissions;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        askedPermissions = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Called by CallbackManager; true when the result was a login's and was handled. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        Set<String> asked = askedPermissions;
        askedPermissions = null;
        if (resultCode != Activity.RESULT_OK || asked == null) {
            callback.onCancel();
            return true;
        }
        String userId = System.getProperty("fb.user", "100001");
        Set<String> granted = new HashSet<>(asked);
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && userId.equals(previous.getUserId())) {
            granted.addAll(previous.getPermissions()); // permissions granted before stay granted
        }
        AccessToken token = new AccessToken(System.getProperty("fb.token", "local-fb-test-token"), userId, granted);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token, asked, new HashSet<String>()));
        return true;
    }
}
