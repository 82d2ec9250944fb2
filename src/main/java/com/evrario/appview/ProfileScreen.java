/*
 * Shows a user's profile inside an app screen hosted by an activity, either the signed-in user's
 * own profile or someone else's. The constructor decides which case applies, wires the views and
 * app bar for it, and queues three background jobs for details, reviews and photos. Each result
 * comes back as an event on the shared event bus. The handlers drop events for other users, store
 * the data, post view updates to the UI thread and set their own loaded flag. When all three flags
 * are set, one combined analytics report goes out, and any pending referral event is reported and
 * cleared; onDestroy unregisters from the bus and cancels queued jobs by tag.
 */
package com.evrario.appview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.HorizontalCircleItemAdapter;
import com.evrario.adapters.ProfileImagePagerAdapter;
import com.evrario.events.AddedReviewVisualEvent;
import com.evrario.events.UserDetailsEvent;
import com.evrario.events.UserPhotosEvent;
import com.evrario.events.UserReviewsEvent;
import com.evrario.jobs.BlockUserJob;
import com.evrario.jobs.GetUserDetailsJob;
import com.evrario.jobs.GetUserPhotosJob;
import com.evrario.jobs.GetUserReviewsJob;
import com.evrario.model.Broadcast;
import com.evrario.model.Photo;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.Review;
import com.evrario.model.User;
import com.evrario.model.UserDao;
import com.evrario.model.responses.PwalResponse;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.MyProfileActivity;
import com.evrario.screen.SingleMapAct;
import com.evrario.screen.SplashScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.CommonConstants;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.ProfileStatsManager;
import com.evrario.util.Translate;
import com.evrario.util.UserInteraction;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileScreen extends AppScreen {
  /**
   * Request code for the profile editor started from the edit column; onActivityResult matches it
   * to flag a reload on the next resume.
   */
  public static final int EDIT_REQUEST = 21315;

  public static final String TAG = "ProfileScreen";
  /**
   * Set only in the constructor. It picks which app bar buttons, click handlers and columns are
   * set up, and it is passed to every load job.
   */
  private boolean isMyProfile = false;
  /**
   * Set when the editor returns. onResume clears it and reloads, so the edits show once the user
   * is back on this screen.
   */
  private boolean reUpdateData = false;
  private boolean chatButtonShown = false;
  /**
   * One loaded flag per job result, with userPhotosLoaded and userReviewsLoaded below.
   * requestUserDetails clears all three, each handler sets its own, and sendLoadedMixpanelEvent
   * acts only when all are true.
   */
  private boolean userDetailsLoaded;
  /**
   * When true, the review screen opens by itself once. Whichever of the details or reviews handler
   * sees the other flag already set opens it, and it clears this flag first so it cannot open
   * twice.
   */
  private boolean openMyReviews;
  private boolean userPhotosLoaded;
  private boolean userReviewsLoaded;

  /**
   * Set by the venue span's click and read by the status view's click listener, which opens the
   * map instead of the chat when it is set and then resets it.
   */
  private boolean isClickingLink;

  private ViewPager profileImagePager;
  private TextView tvIndicator;
  private ProfileImagePagerAdapter mProfileImagePagerAdapter;
  private ProfileStatsManager mProfileStatsManager;
  private ImageView ivProfileBadge;
  private TextView tvChampBadge;
  private TextView tvVerified;
  private TextView tvUserStatus;
  private TextView tvProfileNearby;
  private TextView tvProfileDistance;
  private TextView tvProfileNumReviews;
  private TextView tvNumProfileFacebookFriends;
  private View btProfileOpenChat;
  private TextView tvBio;
  private View bioContainer;
  private View collumDistance;
  private View collumReviews;
  private View collumFBFriends;
  private View collumEditProfile;
  private ArrayList<Review> userReviews;
  private TextView tvMutualFriendsHeader;
  private TextView tvMutualInterestsHeader;
  /**
   * Format for the photo indicator, filled with the 1-based current page and the page count.
   */
  private String ofText;
  private RecyclerView rvMutualFriends;
  private HorizontalCircleItemAdapter mutualFriendsAdapter;
  private RecyclerView rvMutualInterests;
  private HorizontalCircleItemAdapter mutualInterestsAdapter;
  private ArrayList<Photo> userPhotos;
  /**
   * Last details response for this user, or null after a failed load; the combined analytics read
   * the mutual friend and like counts from it.
   */
  private PwalResponse userResponse;
  private ScrollView userDetailsParent;
  /**
   * Event the profile was opened from, if any. It is reported once with the loaded analytics and
   * then cleared.
   */
  private PwalEvent refferalEvent;
  /**
   * Passes the scroll offset to the pager adapter for the image margins, clamped so an over-scroll
   * of -12 becomes 0. showScreen adds it and requestUserDetails removes it while the content is
   * hidden.
   */
  private ViewTreeObserver.OnScrollChangedListener oscl = new ViewTreeObserver.OnScrollChangedListener() {
    @Override
    public void onScrollChanged() {
      int scrollY = userDetailsParent.getScrollY();
      mProfileImagePagerAdapter.updateImageMargins(scrollY < 0 ? 0 : scrollY);
    }
  };
  /**
   * User on display. The details handler replaces it with the loaded user, and the event handlers
   * compare its href to filter out events for other users.
   */
  private User currentUser;


  /**
   * Opens the profile without a referral event.
   */
  public ProfileScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent,
                       Bundle savedInstanceState, User user, boolean openMyReviews) {
    this(act, mAppBarManager, parent, savedInstanceState, user, openMyReviews, null);
  }

  public ProfileScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent,
                       Bundle savedInstanceState, User user, boolean openMyReviews, PwalEvent refferalEvent) {
    super(act, mAppBarManager, parent, savedInstanceState);
    setView(R.layout.user_profile_appscreen);
    // Registered before any job is queued, so no result event can arrive before the screen
    // listens.
    MyApplicationContext.eventBus.register(this);
    this.currentUser = user;
    this.openMyReviews = openMyReviews;
    this.refferalEvent = refferalEvent;


    // A null href, or one equal to the signed-in user's stored href, means the user's own profile.
    // The href is then set to the stored one, so later href matches and reloads use it.
    String myHref = LogicUtil.getUserHrefFromSharedPreferences(act);
    if (currentUser.getHref() == null || currentUser.getHref().equalsIgnoreCase(myHref)) {
      isMyProfile = true;
      currentUser.setHref(myHref);
    }

    userDetailsParent = (ScrollView) view.findViewById(R.id.userDetailsParent);

    profileImagePager = (ViewPager) view.findViewById(R.id.profileImagePager);
    tvIndicator = (TextView) view.findViewById(R.id.tvIndicator);

    ivProfileBadge = (ImageView) view.findViewById(R.id.ivProfileBadge);
    tvChampBadge = (TextView) view.findViewById(R.id.tvChampBadge);
    tvVerified = (TextView) view.findViewById(R.id.tvVerified);
    tvUserStatus = (TextView) view.findViewById(R.id.tvUserStatus);
    tvProfileNearby = (TextView) view.findViewById(R.id.tvProfileNearby);
    tvProfileDistance = (TextView) view.findViewById(R.id.tvProfileDistance);
    tvProfileNumReviews = (TextView) view.findViewById(R.id.tvProfileNumReviews);
    tvNumProfileFacebookFriends = (TextView) view.findViewById(R.id.tvNumProfileFacebookFriends);
    btProfileOpenChat = view.findViewById(R.id.btProfileOpenChat);
    tvBio = (TextView) view.findViewById(R.id.tvBio);
    bioContainer = view.findViewById(R.id.bioContainer);
    collumDistance = view.findViewById(R.id.collumDistance);
    collumReviews = view.findViewById(R.id.collumReviews);
    collumFBFriends = view.findViewById(R.id.collumFBFriends);
    collumEditProfile = view.findViewById(R.id.collumEditProfile);
    tvMutualFriendsHeader = (TextView) view.findViewById(R.id.tvMutualFriendsHeader);
    tvMutualInterestsHeader = (TextView) view.findViewById(R.id.tvMutualInterestsHeader);
    rvMutualFriends = (RecyclerView) view.findViewById(R.id.rvMutualFriends);
    rvMutualInterests = (RecyclerView) view.findViewById(R.id.rvMutualInterests);

    // Both use the user passed in; fillOutUserDetails runs them again once the loaded user is
    // known.
    showSubtitle();
    showMoreDotsButton();

    // Another user's profile gets a back button, a title, and click handlers for chat, status and
    // badges.
    if (!isMyProfile) {
      // open user profile
      mAppBarManager.showBackButton(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          act.onBackPressed();
        }
      });
      if (currentUser.getName() != null) {
        mAppBarManager.setTitle(currentUser.getNameVerified());
      } else {
        mAppBarManager.setTitle(R.string.app_name);
      }

      btProfileOpenChat.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openChat(false);
        }
      });

      // If the venue span set isClickingLink, this tap opens the map; any other tap on the status
      // opens the chat. The flag is reset after each tap, so the next tap starts clear.
      tvUserStatus.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!isClickingLink) {
            openChat(true);
          } else {
            openMap();
          }
          isClickingLink = false;
        }
      });

      ivProfileBadge.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openSuperLocalWindow();
        }
      });

      tvChampBadge.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openChampWindow();
        }
      });
      tvChampBadge.setText(" \uD83C\uDFC6");

      tvVerified.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openVerifiedWindow();
        }
      });
    } else {
      // open your profile
      btProfileOpenChat.setVisibility(View.GONE);
      // Own profile: no chat button or distance, an edit column that starts the editor for a
      // result, and badges that ignore taps.
      collumDistance.setVisibility(View.GONE);
      collumEditProfile.setVisibility(View.VISIBLE);
      collumEditProfile.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(act, MyProfileActivity.class);
          act.startActivityForResult(i, EDIT_REQUEST);
        }
      });

      ivProfileBadge.setClickable(false);
      tvChampBadge.setClickable(false);

      // The settings button first moves the host to its More screen, then opens the user options
      // dialog.
      mAppBarManager.setImageButtonLarge(R.drawable.ic_tabs_settings, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          act.navigateToAppScreen(DashboardScreen.SCREEN_MORE);
          openUserDialog();
        }
      });
      mAppBarManager.setTitle(R.string.my_profile);
    }

    // Read once here; updatePagerIndicatorText formats it on each page change.
    ofText = act.getString(R.string.of);


    // Works on the same scroll view. It receives the user in fillOutUserDetails and is torn down
    // in onDestroy.
    mProfileStatsManager = new ProfileStatsManager(userDetailsParent, false);

    // Starts with no photos; showPhotos fills it and attaches it to the pager.
    mProfileImagePagerAdapter = new ProfileImagePagerAdapter(null);

    collumReviews.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openReviews();
      }
    });

    // The own profile loads by the stored href, another user's profile by that user's href.
    if (!isMyProfile) {
      myHref = currentUser.getHref();
    }
    requestUserDetails(myHref);

    bindFonts();
  }

  /**
   * Rebuilds only the app bar when the screen is added again, since the bar is shared with other
   * screens; the view listeners from the constructor stay in place.
   */
  private void setupScreen() {
    if (!isMyProfile) {
      // open user profile
      mAppBarManager.showBackButton(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          act.onBackPressed();
        }
      });
      if (currentUser.getName() != null) {
        mAppBarManager.setTitle(currentUser.getNameVerified());
      } else {
        mAppBarManager.setTitle(R.string.app_name);
      }
    } else {
      // open your profile
      mAppBarManager.setImageButtonLarge(R.drawable.ic_tabs_settings, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // More is a dashboard screen. Elsewhere (the /my-profile link) the dashboard is opened
          // on it through the splash screen, as links open it.
          if (act instanceof DashboardScreen) {
            act.navigateToAppScreen(DashboardScreen.SCREEN_MORE);
          } else {
            act.startActivity(new Intent(act, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open_screen", DashboardScreen.SCREEN_MORE));
          }
        }
      });
      mAppBarManager.setTitle(R.string.my_profile);
    }
  }

  @Override
  public void onAdded() {
    setupScreen();
    showMoreDotsButton();
    showScreen();
  }

  /**
   * Reached only after a tap on the venue span, and that span exists only when the broadcast has a
   * named venue.
   */
  private void openMap() {
    Intent i = new Intent(act, SingleMapAct.class);
    i.putExtra("venue", currentUser.getBroadcast().getVenue());
    act.startActivity(i);
  }

  private void showMoreDotsButton() {
    // Shown only for another user with a known id.
    if (!isMyProfile && currentUser.getId() != null) {
      mAppBarManager.setImageButton(R.drawable.ic_profile_more_dots, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openUserDialog();
        }
      });
    }
  }

  private void openReviews() {
    // Does nothing until reviews have loaded. The host activity type picks which screen shows
    // them; other hosts ignore the tap.
    if (userReviewsLoaded) {
      if (act instanceof UserScreenActivity) {
        ((UserScreenActivity) act).showReviewScreen(userReviews);
      } else if (act instanceof DashboardScreen) {
        ((DashboardScreen) act).showReviewScreen(userReviews);
      }
    }
  }

  /**
   * Routes to the host activity's window; other host types do nothing.
   */
  private void openSuperLocalWindow() {
    if (act instanceof UserScreenActivity) {
      ((UserScreenActivity) act).showSuperLocalWindow();
    } else if (act instanceof DashboardScreen) {
      ((DashboardScreen) act).showSuperLocalWindow();
    }
  }

  /**
   * Only a UserScreenActivity host shows this window.
   */
  private void openChampWindow() {
    if (act instanceof UserScreenActivity) {
      ((UserScreenActivity) act).showChampionWindow();
    } else if (act instanceof DashboardScreen) {

    }
  }

  /**
   * Only a UserScreenActivity host shows this window.
   */
  private void openVerifiedWindow() {
    if (act instanceof UserScreenActivity) {
      ((UserScreenActivity) act).showVerifiedWindow();
    } else if (act instanceof DashboardScreen) {

    }
  }

  /**
   * options to make a user dialog
   */
  private void openUserDialog() {
    // Positions 0 to 3 of the options array run chat, write review, report and block; any other
    // position does nothing.
    new MaterialDialog.Builder(act)
        .title(R.string.user_options)
        .items(R.array.user_options_popup)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            if (which == 0) {
              openChat(false);
            } else if (which == 1) {
              ((UserScreenActivity) act).showWriteReviewScreen();
            } else if (which == 2) {
              reportUser(act, currentUser);
            } else if (which == 3) {
              blockUser();
            }
          }
        })
        .build()
        .show();
  }

  /**
   * Adds the id to the signed-in user's blocked list in memory, creating the list on first use,
   * queues the block job and logs analytics. It then asks whether to report the user; both buttons
   * finish the activity.
   */
  private void blockUser() {
    MyApplicationContext con = ((MyApplicationContext) act.getApplication());
    UserInteraction userInteraction = con.getUserInteraction();
    if (userInteraction.getCurUser().getBlockedUsers() == null) {
      userInteraction.getCurUser()
          .setBlockedUsers(new ArrayList<>());
    }
    userInteraction.getCurUser().getBlockedUsers().add(currentUser.getId());
    MyApplicationContext.jobManager.addJobInBackground(new BlockUserJob(currentUser.getId()));

    try {
      JSONObject props = new JSONObject();
      props.put("Target User Id", currentUser.getId());
      props.put("Target user name", currentUser.getName());
      LogicUtil.sendMixpanelEvent(act, "DidBlockUser", props);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Not cancelable, so the user has to pick one of the two buttons.
    new MaterialDialog.Builder(act)
        .title(R.string.warning)
        .content(String.format(act.getString(R.string.would_you_like_to_report), currentUser.getName()))
        .positiveText(R.string.report_user)
        .negativeText(R.string.close)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            // Report opens the email composer before the activity finishes.
            reportUser(act, currentUser);
            act.finish();
          }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        act.finish();
      }
    })
        .cancelable(false)
        .build().show();
  }


  @Override
  public void onResume() {
    super.onResume();
    // Reload once after returning from the editor. The flag is cleared first, so a later resume
    // does not repeat it.
    if (reUpdateData) {
      reUpdateData = false;
      requestUserDetails(currentUser.getHref());
    }
  }

  /**
   * An empty subtitle leaves whatever subtitle the bar already shows.
   */
  private void showSubtitle() {
    String subtitle = currentUser.getHeaderSubtitleDisplay();
    if (!TextUtils.isEmpty(subtitle)) {
      mAppBarManager.setSubTitle(subtitle);
    }
  }

  /**
   * Views of one kind share an index: counts use 2, labels and status 0, headers 1, bio 3.
   */
  private void bindFonts() {
    FontLoader.set(act, tvUserStatus, 0);
    FontLoader.set(act, tvProfileNearby, 0);
    FontLoader.set(act, tvProfileDistance, 2);
    FontLoader.set(act, tvProfileNumReviews, 2);
    FontLoader.set(act, tvNumProfileFacebookFriends, 2);
    FontLoader.set(act, view, R.id.tvProfileDistanceLabel, 0);
    FontLoader.set(act, view, R.id.tvProfileNumReviewsLabel, 0);
    FontLoader.set(act, view, R.id.tvNumProfileFacebookFriendsLabel, 0);
    FontLoader.set(act, tvBio, 3);
    FontLoader.set(act, view, R.id.tvPartyStats, 1);
    FontLoader.set(act, tvIndicator, 0);
    FontLoader.set(act, tvMutualFriendsHeader, 1);
    FontLoader.set(act, tvMutualInterestsHeader, 1);

    FontLoader.set(act, tvVerified, 0);
  }


  @Override
  public void onDestroy() {
    // Unregisters so no more job events reach this screen, and cancels queued jobs with three
    // tags.
    mProfileStatsManager.onDestroy();
    MyApplicationContext.eventBus.unregister(this);
    MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "UpdateProfileJob");
    MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetUserReviewsJob");
    MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetUserPhotosJob");
    super.onDestroy();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    if (requestCode == EDIT_REQUEST) {
      handled = true;
      reUpdateData = true;
    }
    return handled;
  }

  /**
   * execute a job to load all the user data
   */
  private void requestUserDetails(String userHref) {
    // Hides the content and stops scroll tracking until details arrive; showScreen restores both.
    userDetailsParent.getViewTreeObserver().removeOnScrollChangedListener(oscl);
    userDetailsParent.setVisibility(View.GONE);
    // A reload waits for all three answers again, so the loaded analytics go out once per load.
    userDetailsLoaded = userPhotosLoaded = userReviewsLoaded = false;
    // The three jobs run at the same time and may finish in any order, which is why each handler
    // checks the other flags.
    MyApplicationContext.jobManager.addJobInBackground(new GetUserDetailsJob(userHref, isMyProfile));
    MyApplicationContext.jobManager.addJobInBackground(new GetUserReviewsJob(userHref, isMyProfile));
    MyApplicationContext.jobManager.addJobInBackground(new GetUserPhotosJob(userHref, isMyProfile));
  }

  /**
   * increase the number of reviews count
   */
  @Subscribe
  public void onEvent(AddedReviewVisualEvent event) {
    // Only counts reviews added for the shown user. The count is bumped locally instead of
    // reloading the profile.
    if (event.href.equalsIgnoreCase(currentUser.getHref())) {
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (currentUser != null) {
            currentUser.setNum_reviews(currentUser.getNum_reviews() + 1);
            setNumReviewsDisplay(currentUser.getNum_reviews());
          }
        }
      });
    }
  }

  @Subscribe
  public void onEvent(UserDetailsEvent event) {
    // A failed load posts no response.
    final User user = event.response != null ? event.response.getUser() : null;

    // The event bus is shared, so details for another user are ignored. A null user still goes
    // through: it is logged as an error and still counts as loaded, and the shown user is kept.
    if (user != null && !currentUser.doesHrefMatch(event.response.getUser().getHref())) {
      return;
    }

    // Stored even when null, so after a failed load the combined analytics skip the user grid
    // report.
    userResponse = event.response;
    currentUser = user != null ? user : currentUser;


    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (user != null) {
          fillOutUserDetails(userResponse);
          showScreen();
        } else {
          Log.e(TAG, "OnUserResponse ERROR");
        }
        // Reviews that arrived first are opened now.
        if (userReviewsLoaded && openMyReviews) {
          openMyReviews = false;
          openReviews();
        }
      }
    });

    userDetailsLoaded = true;
    sendLoadedMixpanelEvent();
    if (user != null) {
      // A successful load is cached in the local database, replacing any existing row for that
      // user.
      UserDao userDao = MyApplicationContext.daoSession.getUserDao();
      userDao.insertOrReplaceInTx(user);
    }
  }

  @Subscribe
  public void onEvent(UserReviewsEvent event) {
    // Reviews for another user are ignored.
    if (event != null && !currentUser.doesHrefMatch(event.reviewedUserHref)) {
      return;
    }
    userReviews = event.reviews;

    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The review screen opens automatically only once, and only if details have already
        // arrived. If reviews come first, the details handler opens them.
        if (userDetailsLoaded && openMyReviews) {
          openMyReviews = false;
          openReviews();
        }
      }
    });

    userReviewsLoaded = true;
    sendLoadedMixpanelEvent();
  }


  @Subscribe
  public void onEvent(final UserPhotosEvent event) {
    if (event != null && !currentUser.doesHrefMatch(event.userPhotosHref)) {
      return;
    }
    userPhotos = event.photos;

    // For the own profile, stores the photo count (0 for a null list); sendLoadedMixpanelEvent
    // reads it back as the user's own photo count.
    if (isMyProfile) {
      int photoCount = event.photos != null ? event.photos.size() : 0;
      LogicUtil.setUserNumPhotos(act, photoCount);
    }

    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showPhotos(event.photos);
      }
    });

    userPhotosLoaded = true;
    sendLoadedMixpanelEvent();
  }


  /**
   * Scrolls to the top before showing, so a reload always starts at the header.
   */
  private void showScreen() {
    userDetailsParent.scrollTo(0, 0);
    userDetailsParent.setVisibility(View.VISIBLE);
    userDetailsParent.getViewTreeObserver().addOnScrollChangedListener(oscl);
  }

  /**
   * Span over the venue part of the status. Its click only sets the flag that the status view's
   * listener reads.
   */
  class MySpan extends ClickableSpan {

    public MySpan() {
      super();
    }

    @Override
    public void onClick(View widget) {
      isClickingLink = true;
    }
  }


  private void fillOutUserDetails(PwalResponse response) {
    User user = response.getUser();

    // Uses currentUser, which the details handler has already set to the loaded user.
    mAppBarManager.setTitle(currentUser.getNameVerified());
    showSubtitle();
    showMoreDotsButton();

    boolean showSuperLocalPin = user.isSuperLocal();
    if (showSuperLocalPin) {
      ivProfileBadge.setVisibility(View.VISIBLE);
    } else {
      ivProfileBadge.setVisibility(View.GONE);
    }

    if (user.isChampion()) {
      tvChampBadge.setVisibility(View.VISIBLE);
    } else {
      tvChampBadge.setVisibility(View.GONE);
    }

    if (user.isVerified()) {
      tvVerified.setVisibility(View.VISIBLE);
      // The text goes through Html.fromHtml, so any markup in the name or in the string resource
      // is interpreted.
      tvVerified.setText(Html.fromHtml(" \u2714\uFE0F " + user.getName() + " " + act.getString(R.string.is_a_verifed_member)));
    } else {
      tvVerified.setVisibility(View.GONE);
    }

    // setup user status display
    String msg = null;
    Broadcast broadcast = user.getBroadcast();
    String atString = act.getString(R.string.at);
    boolean hasVenueName = false;

    // The venue name is appended after the at string; for example, message "Dancing" at venue
    // "Bar" gives "Dancing at Bar".
    if (broadcast != null) {
      msg = broadcast.getMessage();
      if (broadcast.getVenue() != null && !TextUtils.isEmpty(broadcast.getVenue().getName())) {
        msg += " " + atString + " " + broadcast.getVenue().getName();
        hasVenueName = true;
      }
    }

    if (!TextUtils.isEmpty(msg)) {
      String statusToShow = "\"" + msg + "\"";

      if (hasVenueName) {
        int clickLength = atString.length();
        SpannableString ss = new SpannableString(statusToShow);
        MySpan clickableSpan = new MySpan() {
          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
          }
        };
        // The span runs from the at string to just before the closing quote. With "\"Dancing at
        // Bar\"" of length 16, at length 2 and venue length 3, the start is 16-2-2-3 = 9, the 'a'
        // of "at", and the end is 15, so "at Bar" is the clickable part.
        ss.setSpan(clickableSpan, statusToShow.length() - 2 - clickLength - broadcast.getVenue().getName().length(), statusToShow.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvUserStatus.setText(ss);
        // The movement method is what delivers taps to the span; the transparent highlight hides
        // the tap highlight.
        tvUserStatus.setMovementMethod(LinkMovementMethod.getInstance());
        tvUserStatus.setHighlightColor(Color.TRANSPARENT);
      } else {
        tvUserStatus.setText(statusToShow);
      }
      tvUserStatus.setVisibility(View.VISIBLE);
    } else {
      tvUserStatus.setVisibility(View.GONE);
    }

    String nearby = user.getNearby();
    if (!TextUtils.isEmpty(nearby)) {
      tvProfileNearby.setText(Translate.fromStartIfNeeded(act, nearby, 14, R.string.currently_near));
    } else {
      tvProfileNearby.setVisibility(View.GONE);
    }

    String userBio = user.getBio();
    if (!TextUtils.isEmpty(userBio)) {
      tvBio.setText(userBio);
      bioContainer.setVisibility(View.VISIBLE);
    } else {
      bioContainer.setVisibility(View.GONE);
    }

    String userDistance = user.getDistance();
    // A missing distance shows "?" instead of a number.
    if (TextUtils.isEmpty(userDistance)) {
      tvProfileDistance.setText("?");
    } else {
      tvProfileDistance.setText(userDistance);
    }


    setNumReviewsDisplay(user.getNum_reviews());

    // A null or zero friend count shows "?".
    if (user.getNum_friends() != null && user.getNum_friends() != 0) {
      tvNumProfileFacebookFriends.setText(String.valueOf(user.getNum_friends()));
    } else {
      tvNumProfileFacebookFriends.setText("?");
    }

    mProfileStatsManager.passUser(user);

    // MUTUALS
    if (response.getMutualFriends() != null && !response.getMutualFriends().isEmpty()) {
      // Each mutual list is shown only when it has items; a new adapter is built for each load and
      // the header is formatted with the item count.
      mutualFriendsAdapter = new HorizontalCircleItemAdapter(act, response.getMutualFriends());
      rvMutualFriends.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.HORIZONTAL, false));
      rvMutualFriends.setAdapter(mutualFriendsAdapter);
      tvMutualFriendsHeader.setText(
          String.format(act.getString(R.string.mutual_friends_header), response.getMutualFriends().size()));
      setVisibilityMutualFriends(true);
    }
    if (response.getMutualLikes() != null && !response.getMutualLikes().isEmpty()) {
      mutualInterestsAdapter = new HorizontalCircleItemAdapter(act, response.getMutualLikes());
      rvMutualInterests.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.HORIZONTAL, false));
      rvMutualInterests.setAdapter(mutualInterestsAdapter);
      tvMutualInterestsHeader.setText(String.format(act.getString(R.string.shared_interests_header), response.getMutualLikes().size()));
      setVisibilityMutualInterests(true);
    }

  }

  private void setNumReviewsDisplay(int numReveiws) {
    tvProfileNumReviews.setText(String.valueOf(numReveiws));
  }

  /**
   * load the adapter with the photos
   */
  private void showPhotos(List<Photo> selectedUserPhotos) {
    // Null is treated as no photos, so the adapter always gets a list.
    if (selectedUserPhotos == null) selectedUserPhotos = new ArrayList<Photo>();

    if (isMyProfile && selectedUserPhotos.size() > 0) {
      LogicUtil.setMixpanelProperty(act, "Number of photos", selectedUserPhotos.size());
    }
    mProfileImagePagerAdapter.setNewPhotos(selectedUserPhotos);
    // The adapter is set again after new photos so the pager rebuilds its pages.
    profileImagePager.setAdapter(mProfileImagePagerAdapter);

    // The indicator appears only with two or more photos; for example, on the second of 3 photos
    // it shows 2 and 3 through ofText.
    if (selectedUserPhotos.size() > 1) {
      updatePagerIndicatorText();
      tvIndicator.setVisibility(View.VISIBLE);
      // A reload replaces the listener of the previous load.
      profileImagePager.clearOnPageChangeListeners();
      profileImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          updatePagerIndicatorText();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
    } else if (selectedUserPhotos.size() <= 1) {
      tvIndicator.setVisibility(View.GONE);
    }
  }

  private void updatePagerIndicatorText() {
    // getCurrentItem is 0-based, so adding 1 gives the page number shown; on the first page of 4
    // photos the text is formatted with 1 and 4.
    int currentPage = profileImagePager.getCurrentItem() + 1;
    int maxPages = mProfileImagePagerAdapter.getCount();
    tvIndicator.setText(String.format(ofText, currentPage, maxPages));
  }

  @Override
  public boolean shouldDestroyOnRemoval() {
    // UserScreenActivity keeps this screen and shows it again; it is destroyed with the activity.
    return !(act instanceof UserScreenActivity);
  }

  @Override
  public View getScrollingView() {
    return userDetailsParent;
  }

  /**
   * Logs the tap, then starts an email composer through ACTION_SENDTO with a mailto URI. The
   * subject carries the user's name and id, and the body repeats the subject before the report
   * text. A null context does nothing.
   */
  private static void reportUser(Context context, User user) {
    if (context != null) {

      try {
        JSONObject props = new JSONObject();
        props.put("Target User Id", user.getId());
        props.put("Target User Name", user.getName());
        LogicUtil.sendMixpanelEvent(context, "Send Report Tapped", props);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String subject = String.format(context.getString(R.string.report_email_subject), user.getName(), user.getId());
      String body = subject + "\n\n" + context.getString(R.string.report_email_body) + "\n\n";

      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setType("text/plain");
      intent.setData(Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_EMAIL, CommonConstants.REPORT_EMAIL);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      context.startActivity(intent);
    }
  }

  /**
   * Only a tap on the status sends the status-to-chat analytics event; the other entry points go
   * straight to the chat.
   */
  private void openChat(boolean openedFromStatusMenu) {

    try {
      JSONObject props = new JSONObject();
      props.put("Target User Id", currentUser.getId());
      props.put("Target User Name", currentUser.getName());
      if (openedFromStatusMenu) {
        LogicUtil.sendMixpanelEvent(act, "Status2Chat Tapped", props);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    moveToChatScreen();
  }


  /**
   * The chat is a screen of the hosting user activity.
   */
  private void moveToChatScreen() {
    ((UserScreenActivity) act).navigateToAppScreen(UserScreenActivity.SCREEN_CHAT);
  }

  private void setVisibilityMutualFriends(boolean show) {
    rvMutualFriends.setVisibility(show ? View.VISIBLE : View.GONE);
    tvMutualFriendsHeader.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void setVisibilityMutualInterests(boolean show) {
    rvMutualInterests.setVisibility(show ? View.VISIBLE : View.GONE);
    tvMutualInterestsHeader.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Called after each of the three handlers, but acts only when all three flags are set. The user
   * grid report needs a details response and a UserScreenActivity host; the mutual counts are 0
   * when their lists are null.
   */
  private void sendLoadedMixpanelEvent() {
    if (userDetailsLoaded && userPhotosLoaded && userReviewsLoaded) {
      if (userResponse != null && act instanceof UserScreenActivity) {
        UserScreenActivity userAct = ((UserScreenActivity) act);
        userAct.setTargetUser(currentUser);

        int numMutualFriends = 0;
        if (userResponse.getMutualFriends() != null) {
          numMutualFriends = userResponse.getMutualFriends().size();
        }
        int numSharedInterests = 0;
        if (userResponse.getMutualLikes() != null) {
          numSharedInterests = userResponse.getMutualLikes().size();
        }
        int numUserPhotos = LogicUtil.getUserNumPhotos(act);
        userAct.sendMixPanelUserGridTapped(
            numUserPhotos,
            userPhotos != null ? userPhotos.size() : 0,
            numMutualFriends,
            numSharedInterests
        );
      }
      // Referral analytics fire once per screen, because the field is cleared after the send; the
      // city is added only when both place and location exist.
      if (refferalEvent != null) {
        PwalEventData eventData = refferalEvent.getEvent();
        try {
          JSONObject props = new JSONObject();
          props.put("Featured", (eventData.getFeatured() ? "Yes" : "No"));
          props.put("Event name", eventData.getName());
          props.put("Event date", eventData.getStartTime());
          if (eventData.getPlace() != null && eventData.getPlace().getLocation() != null) {
            props.put("Event city", eventData.getPlace().getLocation().getCity());
          }
          props.put("Event ID", eventData.getFacebookId());
          props.put("Attending", eventData.getAttendingCount());

          props.put("Target user ID", currentUser.getId());
          props.put("Target user age", currentUser.getAge());
          props.put("Target user gender", currentUser.getGender());
          props.put("Target User Name", currentUser.getName());

          LogicUtil.sendMixpanelEvent(act, "EventParticipantTapped", props);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        refferalEvent = null;
      }
    }
  }
}
