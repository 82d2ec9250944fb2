/*
 * Shows another user's chat or profile inside one activity, built from a User passed in the launch
 * intent by the static open helpers. onCreate reads the extras, builds a review overlay and shows
 * the requested screen. getAppScreen creates the chat and profile screens lazily and returns the
 * same instance on later requests, and onDestroy tears down whichever one is not showing. Back
 * goes to the overlay first, then flips between the two screens if the user moved away from the
 * first one, and only then closes. Static helpers check for Facebook read permissions and request
 * them before a profile is opened.
 */
package com.evrario.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.appview.ChatScreen;
import com.evrario.appview.ProfileScreen;
import com.evrario.appview.ReviewAppView;
import com.evrario.jobs.UpdateProfileJob;
import com.evrario.model.Conversation;
import com.evrario.model.PwalEvent;
import com.evrario.model.Review;
import com.evrario.model.User;
import com.evrario.model.responses.EventParticipant;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserScreenActivity extends AppViewActivity {

    public static final String TAG = "UserScreenActivity";

    /**
     * Intent extra keys that onCreate reads back, so the open helpers must put values under these
     * same keys.
     */
    public static final String KEY_USER = "user";

    public static final String KEY_OPEN_TARGET = "open_target";

    public static final String KEY_FROM_RECOMMENDED = "from_reco";

    public static final String KEY_OPEN_FROM_TAP = "open_from_tap";

    public static final String KEY_TRAVELERS_TAPPED_POS = "trav_pos";

    public static final String KEY_OPEN_FROM_EVENT = "from_event";

    private ChatScreen chatScreen;

    private ProfileScreen profileScreen;

    /**
     * Null unless openFromTap passed a position; only then is a Position property added to the tap
     * event.
     */
    private Integer travellersTappedPos;

    /**
     * Screen IDs passed as KEY_OPEN_TARGET and to navigateToAppScreen; getAppScreen returns null
     * for any other value.
     */
    public static final int SCREEN_CHAT    = 0;
    public static final int SCREEN_PROFILE = 1;
    protected User targetUser;
    private boolean reviewScreenShown = false;
    private ReviewAppView reviewAppView;
    /**
     * The screen requested at launch; onBackPressed compares it with currentScreen to decide
     * whether back switches screens or closes the activity.
     */
    private int initialScreen;
    private boolean isFromTap;
    private boolean isOpenedFromReco = false;
    private boolean firedMXPEventOnce = false; // MXP event should be sent only once

    /**
     * Event the user was opened from, handed to ProfileScreen when that screen is created; null
     * for every other open path.
     */
    private PwalEvent eventToPass = null;

    public static void open(FacebookActivity act, User user, int targetScreen) {
        Intent i = new Intent(act, UserScreenActivity.class);
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, targetScreen);
        act.startActivity(i);
    }

    /**
     * Marks the launch as a tap so onCreate records the recommended flag and the optional list
     * position for the one-time tap event. The position extra is put only when it is not null, so
     * onCreate can detect it with containsKey.
     */
    public static void openFromTap(FacebookActivity act, User user, int targetScreen, boolean isRecommended, Integer travelersTappedPos) {
        Intent i = new Intent(act, UserScreenActivity.class);
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, targetScreen);
        i.putExtra(KEY_OPEN_FROM_TAP, true);
        i.putExtra(KEY_FROM_RECOMMENDED, isRecommended);
        if (travelersTappedPos != null) {
            i.putExtra(KEY_TRAVELERS_TAPPED_POS, travelersTappedPos);
        }
        act.startActivity(i);
    }

    /**
     * Builds a partial User from the conversation partner, copying name, picture and the online,
     * verified and champion flags.
     */
    public static void open(Context context, Conversation.With userWith, int targetScreen) {
        Intent i = new Intent(context, UserScreenActivity.class);
        User user = new User();
        user.setName(userWith.getName());
        user.setId(userWith.getId());
        user.setHref(userWith.getHref());
        user.setPicture(userWith.getPicture());
        user.setIsOnline(userWith.isOnline());
        user.setIsVerified(userWith.isIs_verified());
        user.setIsChampion(userWith.isChampion());
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, targetScreen);
        context.startActivity(i);
    }

    /**
     * Always opens the profile screen, with the href derived from the participant's user ID and
     * the event kept for ProfileScreen.
     */
    public static void open(Context context, EventParticipant eventParticipant, PwalEvent event) {
        Intent i = new Intent(context, UserScreenActivity.class);
        User user = new User();
        user.setName(eventParticipant.getName());
        user.setId(eventParticipant.getUserId());
        user.setHref(User.hrefFromID(eventParticipant.getUserId()));
        user.setPicture(eventParticipant.getPicture());
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, SCREEN_PROFILE);
        i.putExtra(KEY_OPEN_FROM_EVENT, event);
        context.startActivity(i);
    }

    /**
     * A review author carries only an href, so the ID is derived back from it with idFromHref.
     */
    public static void open(Context context, Review.From from, int targetScreen) {
        Intent i = new Intent(context, UserScreenActivity.class);
        User user = new User();
        user.setHref(from.getHref());
        user.setName(from.getName());
        user.setPicture(from.getPicture());
        user.setId(User.idFromHref(from.getHref()));
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, targetScreen);
        context.startActivity(i);
    }

    /**
     * The User gets only an href and a name; its ID stays unset.
     */
    public static void open(Context context, String href, String name, int targetScreen) {
        Intent i = new Intent(context, UserScreenActivity.class);
        User user = new User();
        user.setHref(href);
        user.setName(name);
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, targetScreen);
        context.startActivity(i);
    }

    /**
     * The href is derived with hrefFromID so that the own-profile check in onCreate has an href to
     * compare.
     */
    public static void open(Context context, String id) {
        Intent i = new Intent(context, UserScreenActivity.class);
        User user = new User();
        user.setId(id);
        user.setHref(User.hrefFromID(id));
        i.putExtra(UserScreenActivity.KEY_USER, user);
        i.putExtra(KEY_OPEN_TARGET, SCREEN_PROFILE);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are required, since every open helper sets KEY_USER and KEY_OPEN_TARGET; if the
        // target is missing, getInt gives 0, which is SCREEN_CHAT.
        Bundle b = getIntent().getExtras();
        targetUser = (User) b.getSerializable(UserScreenActivity.KEY_USER);
        int newScreen = b.getInt(UserScreenActivity.KEY_OPEN_TARGET);
        
        if (b.containsKey(KEY_OPEN_FROM_EVENT)) {
        	eventToPass = (PwalEvent) b.getSerializable(KEY_OPEN_FROM_EVENT);
        }

        String myHref = LogicUtil.getUserHrefFromSharedPreferences(this);
        // A null href counts as the viewer's own profile; otherwise the hrefs are compared
        // ignoring case.
        boolean isMyProfile = targetUser.getHref() == null || targetUser.getHref().equalsIgnoreCase(myHref);
        
        if (b.getBoolean(KEY_OPEN_FROM_TAP, false)) {
            isFromTap = true;
            isOpenedFromReco = b.getBoolean(KEY_FROM_RECOMMENDED, false);
            if (b.containsKey(KEY_TRAVELERS_TAPPED_POS)) {
                travellersTappedPos = b.getInt(KEY_TRAVELERS_TAPPED_POS);
            }
        }

        reviewAppView = new ReviewAppView(this, actParent, !isMyProfile, targetUser, isMyProfile);

        // Stored before the first navigation so that back handling knows where the user started.
        initialScreen = newScreen;
        navigateToAppScreen(newScreen);
        actParent.addView(reviewAppView.getView());
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return true;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.user_profile;
    }

    @Override
    protected int getTopMargin() {
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    @Override
    protected int getBottomMargin() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        reviewAppView.onDestroy();
        // The cached screen not on show is not destroyed by AppViewActivity.
        if (chatScreen != null && chatScreen != appScreen) {
            chatScreen.onDestroy();
        }
        if (profileScreen != null && profileScreen != appScreen) {
            profileScreen.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Each screen is constructed on its first request only, and later requests return the cached
     * instance; ProfileScreen also receives the event from KEY_OPEN_FROM_EVENT, if there is one.
     */
    @Override
    protected AppScreen getAppScreen(int screenID) {
        AppScreen screen = null;
        if (screenID == SCREEN_CHAT) {
            if (chatScreen == null) {
                chatScreen = new ChatScreen(this, mAppBarManager, actParent, savedInstanceState, targetUser, false);
            }
            screen = chatScreen;
        } else if (screenID == SCREEN_PROFILE) {
            if (profileScreen == null) {
                profileScreen = new ProfileScreen(this, mAppBarManager, actParent, savedInstanceState, targetUser, false, eventToPass);
            }
            screen = profileScreen;
        }
        return screen;
	}

	/**
	 * Hands the reviews to the overlay and brings its view to the front before showing it; the
	 * first show argument is false here and true in showWriteReviewScreen.
	 */
	public void showReviewScreen(ArrayList<Review> userReviews) {
        reviewScreenShown = true;
        reviewAppView.passNewReviews(userReviews);
        reviewAppView.getView().bringToFront();
        reviewAppView.show(false, true);
    }

    public void showWriteReviewScreen() {
        reviewScreenShown = true;
        reviewAppView.getView().bringToFront();
        reviewAppView.show(true, true);
    }

    /**
     * The overlay gets the back press first, and only if it does not consume it does back switch
     * screens or close. Example: opened on profile and then moved to chat, back returns to
     * profile; a second back, now on the initial screen, closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!reviewAppView.onBackPressed()) {
            if (initialScreen != currentScreen) {
                // If currentScreen is chat screen, pressing back returns to profile screen and vice versa
                if (currentScreen == SCREEN_CHAT) {
                    navigateToAppScreen(SCREEN_PROFILE);
                } else {
                    navigateToAppScreen(SCREEN_CHAT);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    public void showSuperLocalWindow() {
        reviewScreenShown = true;
        reviewAppView.getView().bringToFront();
        reviewAppView.showSuperLocalPopUp();
    }

    public void showChampionWindow() {
        reviewScreenShown = true;
        reviewAppView.getView().bringToFront();
        reviewAppView.showChampionPopUp();
    }

    public void showVerifiedWindow() {
        reviewScreenShown = true;
        reviewAppView.getView().bringToFront();
        reviewAppView.showVerifiedPopUp();
    }

    public void setTargetUser(User targetUser) {
        this.targetUser = targetUser;
    }

    /**
     * Returns true when there is no current access token, so the check fails only for a logged-in
     * session that lacks any of the three permissions.
     */
    public static boolean didAllowFBPermissions() {
        boolean result = true;
        if (AccessToken.getCurrentAccessToken() != null) {
            Set<String> perms = AccessToken.getCurrentAccessToken().getPermissions();
            if (!perms.contains("user_likes") || !perms.contains("user_friends") || !perms.contains("user_location")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * When permissions are missing, this starts a Facebook read-permission login and returns
     * false, so the caller must not open the profile itself: the login's callback starts the
     * intent, when one is given, once the permissions are granted.
     */
    public static boolean canOpenProfile(FacebookActivity fbAct, Intent intent) {
        boolean result = true;
        if (!UserScreenActivity.didAllowFBPermissions()) {
            LoginManager.getInstance().registerCallback(fbAct.getCallbackManager(), getOpenProfileCallback(fbAct, intent));
            // Requests the same three permissions that didAllowFBPermissions checks.
            LoginManager.getInstance().logInWithReadPermissions(fbAct, Arrays.asList("user_friends", "user_likes", "user_location"));
            result = false;
        }
        return result;
    }

    /**
     * On success, permissions are checked again, a background profile update is queued that
     * carries only the new Facebook token, and the intent, if not null, is started. Creating the
     * callback also registers it with the activity's callback manager.
     */
    public static FacebookCallback<LoginResult> getOpenProfileCallback(final FacebookActivity fbAct, final Intent intent) {
        FacebookCallback<LoginResult> result = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful login is not enough on its own, because the user may have declined
                // some permissions, so they are checked again here.
                if (UserScreenActivity.didAllowFBPermissions()) {
                    Toast.makeText(fbAct, R.string.making_avatar_choice, Toast.LENGTH_SHORT).show();
                    User user = new User();
                    user.setFacebook_access_token(loginResult.getAccessToken().getToken());
                    // The job runs in the background, so the intent below is started without
                    // waiting for the profile update to finish.
                    MyApplicationContext.jobManager.addJobInBackground(new UpdateProfileJob(user, false, false, true));
                    if (intent != null) {
                        fbAct.startActivity(intent);
                    }
                }
                else {
                    Toast.makeText(fbAct, R.string.you_need_to_grant_profile_perm, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "onCancel login");
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        };
        LoginManager.getInstance().registerCallback(fbAct.getCallbackManager(), result);
        return result;
    }

    public void openProfile() {
        navigateToAppScreen(SCREEN_PROFILE);
    }

    /**
     * Sends at most one tap event per activity instance, and later calls return at once. The
     * properties come from fillUserPropertiesForTap plus the list position when it is known, and
     * the event name depends on whether the launch came from a recommendation.
     */
    public void sendMixPanelUserGridTapped(int currentUserPhotoNum, int targetUserPhotoNum, int numMutualFriends, int numSharedInterests) {
        if (!firedMXPEventOnce) {
            firedMXPEventOnce = true;
            try {
                JSONObject props = new JSONObject();
                if (travellersTappedPos != null) {
                    props.put("Position", travellersTappedPos);
                }
                LogicUtil.fillUserPropertiesForTap(getApplicationContext(), ((MyApplicationContext)getApplication()).getUserInteraction().getCurUser(), targetUser, props, currentUserPhotoNum, targetUserPhotoNum, numMutualFriends, numSharedInterests);
                LogicUtil.sendMixpanelEvent(this, isOpenedFromReco ? "DidClickRecommended" : "DidTapProfile", props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
