package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.appview.ChatListScreen;
import com.evrario.appview.EventsScreen;
import com.evrario.appview.MoreScreen;
import com.evrario.appview.PeopleScreen;
import com.evrario.appview.ProfileScreen;
import com.evrario.appview.ReviewAppView;
import com.evrario.events.ChangeNumUnreadMessagesEvent;
import com.evrario.events.GetConversationsEvent;
import com.evrario.events.IncrementUnreadMessagesEvent;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.model.Review;
import com.evrario.model.User;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The main screen after login: people, chats, events and the user's own profile (with More behind
 * its gear) under a tab bar, plus a review view laid over them. Opens the screen asked for by the
 * "open_screen" extra of a link, or by the "notif_action"/"notif_href"/"notif_name" extras of a
 * push.
 */
public class DashboardScreen extends AppViewActivity {

    public static final String TAG = "DashboardScreen";

    /**
     * Screen ids, as used by navigateToAppScreen, the tab bar and the "open_screen" extra.
     */
    public static final int SCREEN_PEOPLE = 0;
    public static final int SCREEN_CHATS = 1;
    public static final int SCREEN_MY_PROFILE = 3;
    public static final int SCREEN_MORE = 4;
    public static final int SCREEN_EVENTS = 5;
    /**
     * "open_screen" value of the party status link: people, with the status screen on top.
     */
    public static final int OPEN_PARTY_STATUS = 61636;

    public static final String KEY_OPEN_SCREEN = "open_screen";
    public static final String KEY_NOTIF_ACTION = "notif_action";
    public static final String KEY_NOTIF_HREF = "notif_href";
    public static final String KEY_NOTIF_NAME = "notif_name";

    /**
     * People and chats are kept between visits (their shouldDestroyOnRemoval is false); the other
     * screens are made again on every visit.
     */
    private PeopleScreen peopleScreen;
    private ChatListScreen chatListScreen;
    private ReviewAppView reviewAppView;

    /**
     * Handed to the next chat list or own profile that is made: the chat to open from a push, and
     * whether a review push asked for the reviews.
     */
    private String chatHrefToOpen;
    private boolean openMyReviews = false;

    private TextView tabPeople, tabChats, tabEvents, tabMyProfile;
    private TextView tvChatsBadge;
    private int numUnreadMessages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindTabs();

        Bundle b = getIntent().getExtras();
        int screenToOpen = SCREEN_PEOPLE;
        String notifAction = null;
        String notifHref = null;
        // A restored activity shows its first tab again instead of repeating the push or link.
        if (b != null && savedInstanceState == null) {
            screenToOpen = b.getInt(KEY_OPEN_SCREEN, SCREEN_PEOPLE);
            notifAction = b.getString(KEY_NOTIF_ACTION);
            notifHref = b.getString(KEY_NOTIF_HREF);
        }
        if ("PUSH_PAYLOAD_CHAT".equals(notifAction)) {
            chatHrefToOpen = notifHref;
            screenToOpen = SCREEN_CHATS;
        } else if ("PUSH_PAYLOAD_REVIEW".equals(notifAction)) {
            openMyReviews = true;
            screenToOpen = SCREEN_MY_PROFILE;
        }

        reviewAppView = new ReviewAppView(this, actParent, false, getOwnUser(), true);
        navigateToAppScreen(screenToOpen == OPEN_PARTY_STATUS ? SCREEN_PEOPLE : screenToOpen);
        // Added after the first screen so it lies above the screens; the show methods bring it to
        // the front again.
        actParent.addView(reviewAppView.getView());

        if (screenToOpen == OPEN_PARTY_STATUS) {
            startActivity(new Intent(this, SubmitStatusScreen.class));
        } else if ("PUSH_PAYLOAD_DETAIL".equals(notifAction)) {
            UserScreenActivity.open(this, notifHref, b.getString(KEY_NOTIF_NAME), UserScreenActivity.SCREEN_PROFILE);
        } else if ("PUSH_PAYLOAD_EVENT".equals(notifAction)) {
            EventDetailsActivity.open(this, notifHref);
        }

        // The splash's conversation load already has the unread count.
        if (GetConversationsJob.splashEvent != null) {
            setNumUnreadMessages(GetConversationsJob.splashEvent.numUnreadMessages);
        }
        MyApplicationContext.eventBus.register(this);
    }

    private void bindTabs() {
        tabPeople = (TextView) findViewById(R.id.tabPeople);
        tabChats = (TextView) findViewById(R.id.tabChats);
        tabEvents = (TextView) findViewById(R.id.tabEvents);
        tabMyProfile = (TextView) findViewById(R.id.tabMyProfile);
        tvChatsBadge = (TextView) findViewById(R.id.tvChatsBadge);
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == tabPeople) {
                    navigateToAppScreen(SCREEN_PEOPLE);
                } else if (v == tabChats) {
                    navigateToAppScreen(SCREEN_CHATS);
                } else if (v == tabEvents) {
                    navigateToAppScreen(SCREEN_EVENTS);
                } else if (v == tabMyProfile) {
                    navigateToAppScreen(SCREEN_MY_PROFILE);
                }
            }
        };
        for (TextView tab : new TextView[]{tabPeople, tabChats, tabEvents, tabMyProfile}) {
            tab.setOnClickListener(tabListener);
            FontLoader.set(this, tab, 0);
        }
        FontLoader.set(this, tvChatsBadge, 0);
    }

    @Override
    public void navigateToAppScreen(int screenID) {
        super.navigateToAppScreen(screenID);
        // More belongs to the profile tab, since it is reached from the profile's gear.
        int selected = getResources().getColor(R.color.pwal_blue);
        int normal = getResources().getColor(R.color.middle_grey);
        tabPeople.setTextColor(currentScreen == SCREEN_PEOPLE ? selected : normal);
        tabChats.setTextColor(currentScreen == SCREEN_CHATS ? selected : normal);
        tabEvents.setTextColor(currentScreen == SCREEN_EVENTS ? selected : normal);
        tabMyProfile.setTextColor(currentScreen == SCREEN_MY_PROFILE || currentScreen == SCREEN_MORE ? selected : normal);
    }

    /**
     * Unknown ids show the people screen.
     */
    @Override
    protected AppScreen getAppScreen(int screenID) {
        AppScreen screen;
        switch (screenID) {
            case SCREEN_CHATS:
                if (chatListScreen == null) {
                    // The splash's conversations are shown once, by the first chat list.
                    chatListScreen = new ChatListScreen(this, mAppBarManager, actParent, savedInstanceState, chatHrefToOpen, GetConversationsJob.splashEvent);
                    GetConversationsJob.splashEvent = null;
                    chatHrefToOpen = null;
                }
                screen = chatListScreen;
                break;
            case SCREEN_MY_PROFILE:
                screen = new ProfileScreen(this, mAppBarManager, actParent, savedInstanceState, getOwnUser(), openMyReviews);
                openMyReviews = false;
                break;
            case SCREEN_MORE:
                screen = new MoreScreen(this, mAppBarManager, actParent, savedInstanceState);
                mAppBarManager.showBackButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                break;
            case SCREEN_EVENTS:
                screen = new EventsScreen(this, mAppBarManager, actParent, savedInstanceState);
                break;
            default:
                if (peopleScreen == null) {
                    peopleScreen = new PeopleScreen(this, mAppBarManager, actParent, savedInstanceState);
                }
                screen = peopleScreen;
        }
        return screen;
    }

    /**
     * The user's own profile: a user with the stored href, which ProfileScreen and ReviewAppView
     * load in full.
     */
    private User getOwnUser() {
        User user = new User(LogicUtil.getUserProfilePicUrlFromSharedPreferences(this),
                LogicUtil.getUserNameFromSharedPreferences(this),
                LogicUtil.getUserIdFromSharedPreferences(this));
        user.setHref(LogicUtil.getUserHrefFromSharedPreferences(this));
        return user;
    }

    public void showReviewScreen(ArrayList<Review> userReviews) {
        reviewAppView.passNewReviews(userReviews);
        reviewAppView.getView().bringToFront();
        reviewAppView.show(false, true);
    }

    public void showSuperLocalWindow() {
        reviewAppView.getView().bringToFront();
        reviewAppView.showSuperLocalPopUp();
    }

    /**
     * Loads the first page of conversations; its unread count goes on the chats tab.
     */
    public void requestChatMessagesForBadge() {
        MyApplicationContext.jobManager.addJobInBackground(new GetConversationsJob(null, true, false));
    }

    private void setNumUnreadMessages(int numUnreadMessages) {
        this.numUnreadMessages = numUnreadMessages;
        tvChatsBadge.setText(String.valueOf(numUnreadMessages));
        tvChatsBadge.setVisibility(numUnreadMessages > 0 ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GetConversationsEvent event) {
        // Only a first page that arrived carries the total.
        if (event.isFirstRequest && event.convos != null) {
            setNumUnreadMessages(event.numUnreadMessages);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IncrementUnreadMessagesEvent event) {
        setNumUnreadMessages(numUnreadMessages + event.amount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChangeNumUnreadMessagesEvent event) {
        setNumUnreadMessages(event.amount);
    }

    /**
     * The review view goes first, then More returns to the profile; everything else is left to the
     * current screen and then the activity.
     */
    @Override
    public void onBackPressed() {
        if (!reviewAppView.onBackPressed()) {
            if (currentScreen == SCREEN_MORE) {
                navigateToAppScreen(SCREEN_MY_PROFILE);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected boolean needsFacebookSetUp() {
        // MoreScreen's beta opt-in registers a Facebook login callback on this activity.
        return true;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.dashboard_activity;
    }

    @Override
    protected int getTopMargin() {
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    @Override
    protected int getBottomMargin() {
        // The tab bar is as high as the app bar.
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    @Override
    protected void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        reviewAppView.onDestroy();
        // AppViewActivity destroys only the current screen; the kept ones are destroyed here.
        if (peopleScreen != null && peopleScreen != appScreen) {
            peopleScreen.onDestroy();
        }
        if (chatListScreen != null && chatListScreen != appScreen) {
            chatListScreen.onDestroy();
        }
        super.onDestroy();
    }
}
