/*
 * Shows a home screen with a grid of users below a swipeable header carousel of recommended users,
 * with both filled by background jobs once location settings are confirmed. The Google API client
 * connects in the constructor; onConnected then runs checkLocationSettings, and onResult calls
 * onResumeTasks, which either replays results cached by the splash screen or cancels and re-queues
 * a GetUsersJob. Job results come back through the event bus onEvent handlers, which replace or
 * extend the grid (loadUsersList, loadMoreUsers) or rebuild the carousel (loadRecoPager).
 * ProgressScrollHelper watches grid scrolling and asks for the next page using the link from the
 * last UsersLoadedEvent, and a 5-second timer advances the carousel while the screen is resumed.
 * The users and shownUsers lists, scrollAmount and several one-shot flags are shared between these
 * paths and must stay in step with the adapter.
 */
package com.evrario.appview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evrario.R;
import com.evrario.adapters.RecoPagerAdapter;
import com.evrario.adapters.UsersGridAdapter;
import com.evrario.events.UsersLoadedEvent;
import com.evrario.jobs.GetRecoUsersJob;
import com.evrario.jobs.GetUsersJob;
import com.evrario.jobs.UpdateProfileJob;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.CurrentLocation;
import com.evrario.model.LocationSuggestion;
import com.evrario.model.User;
import com.evrario.model.responses.RecommendedResponse;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.FilterScreen;
import com.evrario.screen.LoginScreen;
import com.evrario.screen.SearchOtherCityActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.UserInteraction;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own pull-to-refresh listener, location-settings result callback and Google API
 * connection callback, so every trigger for a reload ends in onResumeTasks.
 */
public class PeopleScreen extends AppScreen implements SwipeRefreshLayout.OnRefreshListener, ResultCallback<LocationSettingsResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Also used by the nested ProgressScrollHelper, which as a static nested class can read this
     * private constant.
     */
    private static final String TAG = "PeopleScreen";
    private RecyclerView usersGridView;
    /**
     * Full list from the last non-paginated load; paginated results are appended to it.
     */
    private List<User> users;
    /**
     * The exact list object last handed to the adapter: the same object as users after
     * loadUsersList, or a separate copy without the first user when no recommendations arrived.
     */
    private List<User> shownUsers;
    private UsersGridAdapter usersGridAdapter;

    private ViewGroup listHeaderViewGroup;
    private ViewPager pager;
    /**
     * Layout params of the header pager, whose top margin updateScrollParams changes so the header
     * moves at half the grid's scroll speed.
     */
    private ViewGroup.MarginLayoutParams pagerParams;
    private RecoPagerAdapter mPagerAdapter;

    /**
     * Filter string from the last searchQueryChanged call; null until the first comparison.
     */
    private String previousSearchQuery = null;
    /**
     * Set by pull-to-refresh so the next onResumeTasks reloads even if filters are unchanged;
     * cleared as soon as that reload starts.
     */
    protected boolean forceUpdate = false;
    private SwipeRefreshLayout swipeLayout;
    protected MyApplicationContext applicationContext;
    protected UserInteraction userInteraction;
    /**
     * True between onResume and onPause; scrollToNextRecoView restarts the carousel timer only
     * while this is set.
     */
    private boolean isLive = false;

    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Request code for the system location-settings dialog, matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 200;
    private static final int KEEP_ALIVE_TIME = 1000 * 30;
    private boolean locationRequestSent = false;
    /**
     * Keeps at most one settings check pending: set in checkLocationSettings, cleared at the end
     * of onResult whatever the status.
     */
    private boolean locationSettingsRequestSending = false;
    private boolean noLocationUIShown = false;
    private GoogleApiClient mGoogleApiClient;
    private TextView gettingUsersTextView;

    private IntentFilter intentFilter;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Running sum of vertical scroll deltas since the adapter last got a new list; setAdapter
     * resets it to 0.
     */
    private int scrollAmount = 0;
    /**
     * Records that the user already chose to reset filters from the empty-results dialog, so the
     * next empty result offers the filter screen instead; cleared by a non-empty load or by
     * accepting that second dialog.
     */
    private boolean hasSelectedClearFilterFromPopUp = false;
    /**
     * False until the first full list is shown; passed negated as the first GetUsersJob argument.
     */
    private boolean gottenFirstUsers = false;
    private View initialLoading;
    /**
     * Built once and reused, and shown only if not already showing, so repeated empty results
     * never stack copies of this dialog.
     */
    private MaterialDialog clearFilterDialog;
    /**
     * Kept even while the screen is detached, because setTitle only pushes to the app bar when
     * attached; onResume reapplies it.
     */
    private String currentTitle;
    private StickyRecyclerHeadersDecoration deco;
    /**
     * Records whether the last recommendation response had data.
     */
    private boolean broadcastUserExists;

    /**
     * Becomes true after the first list is loaded; from then on onResume no longer starts a
     * location settings check.
     */
    private boolean isLoaded = false;
    private View ivArrowLeftVisual, ivArrowRightVisual;
    private GridLayoutManager glm;
    private ProgressScrollHelper progressScrollHelper;

    /**
     * True until the first onResumeTasks, which consumes results prefetched into static fields of
     * the job classes instead of starting a new load.
     */
    private boolean splashCatcher = true;
    /**
     * One 5-second countdown whose onFinish advances the carousel; scrollToNextRecoView starts it
     * again while the screen is live, which turns it into a repeating loop.
     */
    private CountDownTimer autoScrollTimer = new CountDownTimer(5000, 5000) {
        public void onTick(long millisUntilFinished) {
            // not used
        }
        public void onFinish() {
            scrollToNextRecoView();
        }
    };

    /**
     * Builds the views, the location client and the paging helper; setUpPlayServices must run
     * before connectLocationClient, since that reads mGoogleApiClient.
     */
    public PeopleScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.home_appscreen);

        Log.i("TEST", "PERF TEST1 1");

        setTitle(R.string.app_name);
        applicationContext = (MyApplicationContext) act.getApplicationContext();
        userInteraction = applicationContext.getUserInteraction();
        // From here on the onEvent handlers can be called; the registration is undone in
        // onDestroy.
        MyApplicationContext.eventBus.register(this);
        setUpPlayServices();
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);

        usersGridView = (RecyclerView) view.findViewById(R.id.usersGridView);
        // Three columns; the span lookup below lets some rows take the full width.
        glm = new GridLayoutManager(act, 3, LinearLayoutManager.VERTICAL, false);
        // The header at position 0 and the loading row take all 3 columns and each user takes one
        // cell, so position 0 spans 3, position 1 spans 1.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (!usersGridAdapter.isLoadingView(position) && position!=0) ? 1 : 3;
            }
        });
        usersGridView.setLayoutManager(glm);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the grid as parent only for layout params and not attached; the adapter
        // receives it as its header row.
        listHeaderViewGroup = (ViewGroup)inflater.inflate(R.layout.listview_header, usersGridView, false);
        ivArrowLeftVisual = listHeaderViewGroup.findViewById(R.id.ivArrowLeftVisual);
        ivArrowRightVisual = listHeaderViewGroup.findViewById(R.id.ivArrowRightVisual);
        pager = (ViewPager) listHeaderViewGroup.findViewById(R.id.pager);
        pagerParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
        gettingUsersTextView = (TextView) view.findViewById(R.id.gettingUsersTextView);
        initialLoading = view.findViewById(R.id.initialLoading);
        bindFonts(listHeaderViewGroup);
        // While a finger is down or moving on the pager, the grid and the refresh layout are told
        // not to intercept, so horizontal swipes reach the pager; up or cancel hands interception
        // back. Returning false lets the pager still handle the touch itself.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (usersGridView != null && swipeLayout != null) {
                    if(motionEvent.getAction()==MotionEvent.ACTION_DOWN || motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                        usersGridView.requestDisallowInterceptTouchEvent(true);
                        swipeLayout.requestDisallowInterceptTouchEvent(true);
                    }else if (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                        usersGridView.requestDisallowInterceptTouchEvent(false);
                        swipeLayout.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        // Gives the pager an empty adapter until recommendation data arrives.
        setPagerAdapter();
        // Does nothing if the connect started in setUpPlayServices is still in progress, thanks to
        // the guard in connectLocationClient.
        connectLocationClient();

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                toggleArrowVisibility(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is off while the pager is being dragged or settling, so a
                // horizontal swipe is not taken as a refresh.
                swipeLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                // Restarting on idle makes the carousel wait a full 5 seconds after the user lets
                // go, and cancelling while dragging or settling keeps it from moving under the
                // finger.
                if (state==ViewPager.SCROLL_STATE_IDLE){
                    resetScrollTimer();
                }else if (state==ViewPager.SCROLL_STATE_DRAGGING) {
                    cancelScrollTimer();
                }else{//settling
                    cancelScrollTimer();
                }
            }
        });

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.evrario.LOGOUT");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                act.finish();
            }
        };
        // A local com.evrario.LOGOUT broadcast finishes the hosting activity. The receiver is
        // unregistered in onDestroy().
        LocalBroadcastManager.getInstance(act).registerReceiver(mBroadcastReceiver, intentFilter);

        // When the grid nears its end, the helper calls back here to queue the next page.
        progressScrollHelper = new ProgressScrollHelper(glm, new ProgressScrollHelper.OnRequestMoreDataListener() {
            @Override
            public void onRequestMoreData(String nextRel) {
                getMoreUsersToAddToList();
            }
        });

        Log.i("TEST", "PERF TEST1 1a onCreateEnd");
    }

    /**
     * Builds a high-accuracy request with 80 ms and 50 ms intervals, wraps it in the settings
     * request later checked by checkLocationSettings, and creates the client with this screen as
     * its connection callbacks.
     */
    private void setUpPlayServices() {
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(80);
        mLocationRequest.setFastestInterval(50);
        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Passed to the settings API so the resolution dialog is shown for this request.
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
        mGoogleApiClient = new GoogleApiClient.Builder(act)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        connectLocationClient();
    }

    /**
     * Connects only when neither connected nor connecting, so the repeated calls from the
     * constructor and onResume never start a second connect.
     */
    private void connectLocationClient() {
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Removes this screen's app bar listeners, stops the carousel loop and drops the location
     * connection while another screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAppBarManager.clearOnTitleClickListener();
        mAppBarManager.setScrollToTopClickListener(null);
        isLive = false;
        disconnectLocationClient();
        detachFromApplication();
        cancelScrollTimer();
    }

    /**
     * Reinstalls the app bar actions (title opens city search, button opens filters, scroll-to-top
     * targets the grid) and reapplies the saved title.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("TEST", "PERF TEST1 onResume");

        mAppBarManager.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchCity();
            }
        });

        mAppBarManager.setTextButton(R.string.filter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilter(false);
            }
        });

        mAppBarManager.setScrollToTopClickListener(usersGridView);

        setTitle(currentTitle);

        connectLocationClient();
        // If the client is not connected yet, checkLocationSettings does nothing here and
        // onConnected runs it once the connection comes up.
        if (!isLoaded()) {
            checkLocationSettings();
        }

        attachToApplication();
        isLive = true;
        startScrollTimer();
    }

    /**
     * The chosen city comes back in onActivityResult under LOCATION_REQUEST_CODE.
     */
    private void openSearchCity() {
        Intent i = new Intent(act, SearchOtherCityActivity.class);
        i.putExtra("slide_down", true);
        act.startActivityForResult(i, SelectLocationScreen.LOCATION_REQUEST_CODE);
    }

    /**
     * Tears down in reverse of the constructor and cancels every queued job tagged GetUsersJob.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(act).unregisterReceiver(mBroadcastReceiver);
        MyApplicationContext.eventBus.unregister(this);
        disconnectLocationClient();
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetUsersJob");
        super.onDestroy();
    }

    /**
     * Clears the stored filters, queues a profile update, then lets onResumeTasks decide whether
     * to reload.
     */
    private void clearFilterAndRequestUsersAgain() {
        LogicUtil.clearFilters(act);
        MyApplicationContext.jobManager.addJobInBackground(new UpdateProfileJob(userInteraction.getCurUser(), false, true));
        onResumeTasks();
    }

    private void openFilter(boolean forceOpenSearchCity) {
        Intent i = new Intent(act, FilterScreen.class);
        if (forceOpenSearchCity) {
            i.putExtra("search_city_open", true);
        }
        act.startActivity(i);
    }

    /**
     * Hides both arrows when there is no adapter or at most one page; otherwise hides only the
     * arrow at an end. With 3 pages, position 0 shows only the right arrow and position 2 only the
     * left.
     */
    private void toggleArrowVisibility(int position){
        if (mPagerAdapter == null || mPagerAdapter.getCount() <= 1) {
            ivArrowLeftVisual.setVisibility(View.GONE);
            ivArrowRightVisual.setVisibility(View.GONE);
        } else {
            ivArrowLeftVisual.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            ivArrowRightVisual.setVisibility(position != mPagerAdapter.getCount() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void bindFonts(ViewGroup listHeaderViewGroup) {
        // Only the status text gets a font here; the header views keep theirs.
        FontLoader.set(act, gettingUsersTextView, 1);
    }

    /**
     * Creates a new adapter on each call, replacing any pages the pager held.
     */
    private void setPagerAdapter() {
        mPagerAdapter = new RecoPagerAdapter(act, pager);
        pager.setAdapter(mPagerAdapter);
    }

    /**
     * Starts or skips a load; every path into loading users passes through here.
     */
    private void onResumeTasks() {
        Log.i("TEST", "PERF TEST1 3 onResumeTasks");

        Log.i("onResumeTasks", "onResumeTasks");

        // The first call delivers the splash screen's cached results straight to the event
        // handlers and nulls the static fields, so each cached result is used only once.
        if (splashCatcher) {
            splashCatcher = false;
            if (GetUsersJob.splashEvent != null) {
                UsersLoadedEvent resp = GetUsersJob.splashEvent;
                onEvent(resp);
                GetUsersJob.splashEvent = null;
            }
            if (GetRecoUsersJob.splashResponse != null) {
                RecommendedResponse response = GetRecoUsersJob.splashResponse;
                onEvent(response);
                GetRecoUsersJob.splashResponse = null;
            }
        } else {
            // Just a refresh call
            if (mGoogleApiClient.isConnected() && (forceUpdate || searchQueryChanged() || users == null || users.size() == 0)) {
                forceUpdate = false;

                Log.i("TEST", "PERF TEST1 4");

                // The new job is queued in the cancel callback, so it is added only after every
                // older GetUsersJob has been cancelled.
                MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                    @Override
                    public void onCancelled(CancelResult cancelResult) {
                        Log.i("TEST", "PERF TEST1 5");
                        MyApplicationContext.jobManager.addJobInBackground(new GetUsersJob(!gottenFirstUsers, mLocationRequest, mGoogleApiClient, false));
                    }
                }, TagConstraint.ALL, "GetUsersJob");
                // Cleared again by onEvent on a non-empty list or on an empty one.
                swipeLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Compares the current filter string with the stored one, ignoring case, then stores the
     * current one. The first call returns true; a later call with the same string returns false.
     */
    private boolean searchQueryChanged() {
        String currentQuery = PWALServerApi.getFilterParams(act, null, null, 30).toString();
        boolean changed = true;
        if (previousSearchQuery == null) {
            previousSearchQuery = currentQuery;
        } else {
            if (currentQuery.equalsIgnoreCase(previousSearchQuery)) {
                changed = false;
            }
            previousSearchQuery = currentQuery;
        }
        return changed;
    }

    /**
     * Appends one page to the grid; needs setAdapter to have run first so that shownUsers and the
     * adapter exist.
     */
    public void loadMoreUsers(List<User> returnedUsers) {
        int oldArraySize = shownUsers.size();
        // Without recommendations the grid shows a copy of the list (see loadRecoPager), which
        // gets the new users too.
        if (shownUsers != users) {
            shownUsers.addAll(returnedUsers);
        }
        users.addAll(returnedUsers);
        // The notified range starts one position past the shown list's old size, since
        // UsersGridAdapter has one header row ahead of the users. With 30 users shown and 20
        // returned, positions 31 to 50 are notified, ahead of the loading row.
        usersGridAdapter.notifyItemRangeInserted(oldArraySize+1, returnedUsers.size());

        // Re-arms scroll paging only if this response carried another next link.
        startListeningForScrollIfMore();

        usersGridAdapter.hideLoadingViewIfNeeded();
    }

    /**
     * Replaces the grid contents and picks the title in priority order: filter city, nearby name,
     * current location name, app name.
     */
    public void loadUsersList(List<User> returnedUsers) {
        swipeLayout.setVisibility(View.VISIBLE);
        initialLoading.setVisibility(View.GONE);
        // A null list becomes empty so that later appends and size checks work.
        users = (returnedUsers == null) ? new ArrayList<>() : returnedUsers;
        if (userInteraction.getCurUser() != null) {
            User me = userInteraction.getCurUser();
            String nearbyLocation = me.getNearbyName();
            CurrentLocation currentLocation = (me.getCurrently_in());
            String spoofLocName = LogicUtil.getFilterCity(act).getName();
            String spoofCityName = null;
            if (!TextUtils.isEmpty(spoofLocName)) {
                try {
                    // Keeps the text before the first comma, so a filter city named "Lisbon,
                    // Portugal" gives the title "Lisbon".
                    spoofCityName = spoofLocName.split(",")[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(spoofCityName)) {
                setTitle(spoofCityName);
            } else if (!TextUtils.isEmpty(nearbyLocation)) {
                setTitle(nearbyLocation);
            } else if (currentLocation != null && !TextUtils.isEmpty(currentLocation.getName())) {
                setTitle(currentLocation.getName());
            } else {
                setTitle(R.string.app_name);
            }
        }
        setAdapter(users);
        isLoaded = true;
        gottenFirstUsers = true;
    }

    /**
     * With recommendation data the pager gets a fresh adapter and the grid keeps every user.
     * Without it, the first user moves into the pager as a backup page and the grid shows the
     * rest, so that user is not shown twice.
     */
    private void loadRecoPager(RecommendedResponse recommendedResponse) {
        addOwnStatusToRecommended();

        if (recommendedResponse != null && recommendedResponse.hasData()) {
            broadcastUserExists = true;
            setPagerAdapter();
            mPagerAdapter.passNewItems(recommendedResponse);

            // Centres the pager on the newly passed items and updates the arrows for that
            // position.
            fixPagerArrowsAndBounds();

        } else {
            broadcastUserExists = false;
            broadcastFailedUpdatePager();
            List<User> allExceptTheFirst = new ArrayList<>();
            if (users != null) {
                allExceptTheFirst.addAll(users);
                if (!allExceptTheFirst.isEmpty()) {
                    allExceptTheFirst.remove(0);
                }
            }
            setAdapter(allExceptTheFirst);
        }

        // Restarts the 5-second countdown for the carousel that was just rebuilt.
        resetScrollTimer();
    }

    public void addOwnStatusToRecommended() {
    }

    /**
     * True only when no filter city id is set and the current user has a broadcast.
     */
    private boolean shouldAddOwnStatusToRecommended() {
        LocationSuggestion filteredLocation = LogicUtil.getFilterCity(act);

        // broadcastEligible if no filter location specified and user has a broadcast
        boolean broadcastEligible = TextUtils.isEmpty(filteredLocation.getId()) && userInteraction.getCurUser().getBroadcast() != null;
        return broadcastEligible;
    }

    /**
     * The first call creates the adapter, sticky header decoration and scroll listener; the else
     * branch does not add them again, so listeners never pile up. Later calls swap in the list and
     * reset the header offset to 0.
     */
    private void setAdapter(List<User> users) {
        shownUsers = users;
        if (usersGridAdapter == null) {
            usersGridAdapter = new UsersGridAdapter(((DashboardScreen) act), R.layout.user_grid_adapter, users, listHeaderViewGroup);
            usersGridView.setAdapter(usersGridAdapter);

            deco = new StickyRecyclerHeadersDecoration(usersGridAdapter);
            usersGridView.addItemDecoration(deco);
            usersGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Accumulates the total offset, feeds it to the header margin, then lets the
                    // helper check whether to fetch more.
                    scrollAmount += dy;
                    updateScrollParams();
                    progressScrollHelper.onScrolledPeople();
                }
            });
        } else {
            usersGridAdapter.passNewUsers(users);
            scrollAmount = 0;
            updateScrollParams();
        }

        startListeningForScrollIfMore();

        // Applies the stored locals-or-travelers choice before the headers are recomputed and the
        // grid redrawn.
        int typeChoice = LogicUtil.getFilterTypeChoice(act);
        usersGridAdapter.setLocalsOrTravelers(typeChoice);
        deco.invalidateHeaders();
        usersGridAdapter.notifyDataSetChanged();
    }

    /**
     * Arms scroll paging and shows the loading row when a next link exists; otherwise the loading
     * row is turned off. Disarming is left to ProgressScrollHelper.launchNewRequest.
     */
    private void startListeningForScrollIfMore() {
        if (!TextUtils.isEmpty(progressScrollHelper.getNextRel())) {
            progressScrollHelper.setListenForMoreOnScroll(true);
            usersGridAdapter.setHasMoreData(true);
        } else {
            usersGridAdapter.setHasMoreData(false);
        }
    }

    private void updateScrollParams() {
        // Half the scroll offset, clamped at 0: scrollAmount 300 gives a margin of 150, and -20
        // gives 0.
        pagerParams.topMargin = scrollAmount < 0 ? 0 : (scrollAmount / 2);
        pager.requestLayout();
    }

    @Override
    public void onRefresh() {
        // Forces the reload past the unchanged-filter check in onResumeTasks.
        forceUpdate = true;
        onResumeTasks();
    }

    /**
     * Shows only the first user, if any, in a fresh pager and resets the arrows for position 0.
     */
    private void broadcastFailedUpdatePager() {
        setPagerAdapter();
        if (users != null && !users.isEmpty()) {
            mPagerAdapter.passBackupUser(users.get(0));
        }
        toggleArrowVisibility(0);
    }

    /**
     * Called only after hasData() is true. Moves to the largest multiple of the data count not
     * above PAGER_MIDDLE: if PAGER_MIDDLE were 1000 with 3 items, 1000 % 3 = 1 and the pager moves
     * to 999.
     */
    private void fixPagerArrowsAndBounds() {
        int pagerMiddleOffset = RecoPagerAdapter.PAGER_MIDDLE % mPagerAdapter.getDataCount();
        int pagerMiddleAdjusted = RecoPagerAdapter.PAGER_MIDDLE - pagerMiddleOffset;
        pager.setCurrentItem(pagerMiddleAdjusted);
        toggleArrowVisibility(pagerMiddleAdjusted);
    }

    private void attachToApplication() {
        startRepeatingKeepAliveRequests();
    }

    private void startRepeatingKeepAliveRequests() {
    }

    private void detachFromApplication() {
    }

    private void resetScrollTimer() {
        // Cancelling first makes the countdown start again from the full 5 seconds.
        cancelScrollTimer();
        startScrollTimer();
    }

    private void cancelScrollTimer() {
        autoScrollTimer.cancel();
    }

    private void startScrollTimer() {
        autoScrollTimer.start();
    }

    /**
     * Advances one page with animation, or jumps back to page 0 without animation from the last
     * page.
     */
    private void scrollToNextRecoView() {
        if (pager != null && mPagerAdapter != null) {
            int currentPage = pager.getCurrentItem();
            int maxPage = mPagerAdapter.getCount();
            if (maxPage == 1) {
                // With a single page it returns before the restart below, so the loop stops until
                // resetScrollTimer is called again.
                return;
            }
            if (currentPage + 1 == maxPage) {
                pager.setCurrentItem(0, false);
            } else {
                pager.setCurrentItem(currentPage + 1, true);
            }
        }
        // Keeps the loop going only while the screen is resumed.
        if (isLive) {
            startScrollTimer();
        }
    }


    /* EVENT BUS LISTENERS */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecommendedResponse recommendedResponse) {
        // Delivered on the main thread, or called directly from onResumeTasks with the splash
        // response.
        loadRecoPager(recommendedResponse);
        ((DashboardScreen) act).requestChatMessagesForBadge();
    }

    /**
     * No thread mode is given, so it runs on the poster's thread; everything that touches views is
     * therefore posted through runOnUiThread.
     */
    @Subscribe
    public void onEvent(final UsersLoadedEvent event) {
        final List<User> users = event.users;
        final int statusCode = event.statusCode;

        if (event.noLocationFailure) {
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, R.string.there_was_location_error_restart, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            // The next link is stored before any UI work, so the re-arm check in loadMoreUsers or
            // setAdapter already sees it.
            progressScrollHelper.setNextRel(event.next);
            final boolean isPaginatedRequest = event.isPaginatedRequest;
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A paginated response only ever appends, and an empty page changes
                        // nothing.
                        if (isPaginatedRequest) {
                            if (users != null && users.size() > 0) {
                                loadMoreUsers(users);
                            }
                        } else {
                            if (users != null && users.size() > 0) {
                                loadUsersList(users);
                                swipeLayout.setRefreshing(false);
                                gettingUsersTextView.setVisibility(View.GONE);
                                usersGridView.setVisibility(View.VISIBLE);
                                hasSelectedClearFilterFromPopUp = false;
                            } else if (statusCode == 401) {
                                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(act);
                                builder.setMessage(R.string.logged_in_different_device)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                act.finish();
                                                Intent intent = new Intent(act, LoginScreen.class);
                                                intent.putExtra("SKIP_INTRO", true);
                                                act.startActivity(intent);
                                            }
                                        });
                                builder.setCancelable(false);
                                builder.create().show();
                            } else {
                                if (users != null && users.isEmpty()) {
                                    // The first empty result offers a filter reset; if a reset was
                                    // already tried, the next one offers the filter screen with
                                    // city search open.
                                    if (!hasSelectedClearFilterFromPopUp) {
                                        if (clearFilterDialog == null) {
                                            clearFilterDialog = new MaterialDialog.Builder(act)
                                                    .title(R.string.no_users_found)
                                                    .content(R.string.no_users_found_body)
                                                    .positiveText(R.string.reset_filters)
                                                    .negativeText(R.string.no)
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onPositive(MaterialDialog dialog) {
                                                            hasSelectedClearFilterFromPopUp = true;
                                                            clearFilterAndRequestUsersAgain();
                                                        }
                                                    }).build();
                                        }
                                        if (!clearFilterDialog.isShowing()) {
                                            clearFilterDialog.show();
                                        }
                                        swipeLayout.setRefreshing(false);
                                    } else {
                                        new MaterialDialog.Builder(act)
                                                .title(R.string.no_users_found)
                                                .content(R.string.no_users_found_body_open_filter)
                                                .positiveText(R.string.search_other_city)
                                                .negativeText(R.string.no)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        hasSelectedClearFilterFromPopUp = false;
                                                        openFilter(true);
                                                    }
                                                }).show();
                                        swipeLayout.setRefreshing(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("TEST", "PERF TEST1 2 onConnected");
        checkLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * SUCCESS loads users; RESOLUTION_REQUIRED opens the system dialog, whose answer comes back
     * under REQUEST_CHECK_SETTINGS; any other status only releases the pending flag.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "step" + " All location settings are satisfied.");
                onResumeTasks();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(act, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
        }
        locationSettingsRequestSending = false;
    }

    /**
     * Returns true for the two request codes handled here and the base class result for any other.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            handled = true;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The user turned location on, so loading can go ahead.
                    onResumeTasks();
                    break;
                case Activity.RESULT_CANCELED:
                    // Refusal leaves the screen showing the no-location message instead of a grid.
                    showNoLocationUI();
                    break;
                default:
                    break;
            }
        } else if (requestCode == SelectLocationScreen.LOCATION_REQUEST_CODE) {
            handled = true;
            if (resultCode == Activity.RESULT_OK) {
                // Stores the picked city as the filter, clears the event job's cached results so
                // they are fetched for the new city, queues a profile update, then reloads.
                String newLocationID = data.getStringExtra("loc_id");
                String newLocationName = data.getStringExtra("loc_name");
                LogicUtil.setFilterCity(act, newLocationID, newLocationName);
                setTitle(newLocationName);
                GetEventsJob.splashResp = null;
                GetEventsJob.splashRespFeatured = null;

                MyApplicationContext con = (MyApplicationContext) act.getApplication();
                UserInteraction userInteraction = con.getUserInteraction();
                MyApplicationContext.jobManager.addJobInBackground(new UpdateProfileJob(userInteraction.getCurUser(), false, true));
                onResumeTasks();
            }
        } else {
            handled = super.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * Hides the grid and reuses the status text for the no-location message.
     */
    private void showNoLocationUI() {
        Log.e(TAG, "SHOWING NO LOCATION UI");
        usersGridView.setVisibility(View.GONE);
        gettingUsersTextView.setVisibility(View.VISIBLE);
        gettingUsersTextView.setText(act.getString(R.string.location_not_available));
    }

    /**
     * The result arrives asynchronously in onResult.
     */
    protected void checkLocationSettings() {

        // Only send the request when none is pending and the google api client is ready to go
        if (!locationSettingsRequestSending && mGoogleApiClient.isConnected()) {
            locationSettingsRequestSending = true;

            // Check whether location settings are satisfied
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                            mLocationSettingsRequest);
            result.setResultCallback(this);
        }
    }

    /**
     * Queues a job for the stored next link; its response reaches onEvent, where a paginated event
     * is appended to the grid.
     */
    public void getMoreUsersToAddToList() {
        MyApplicationContext.jobManager.addJobInBackground(new GetUsersJob(progressScrollHelper.getNextRel()));
    }

    private void setTitle(int titleResID) {
        setTitle(act.getString(titleResID));
    }

    /**
     * The title is always stored but reaches the app bar only while attached.
     */
    private void setTitle(String title) {
        currentTitle = title;
        if (isAttached()) {
            mAppBarManager.setTitle(title);
        }
    }

    @Override
    public boolean shouldDestroyOnRemoval() {
        // Returns false, so the screen reports that it is not destroyed when it is removed.
        return false;
    }

    @Override
    public View getScrollingView() {
        return usersGridView;
    }

    private boolean isLoaded() {
        return isLoaded;
    }


    /**
     * Scroll-driven paging trigger for a grid or a linear list. Each arming allows one request:
     * launchNewRequest disarms, and the owner re-arms after a response with a next link. nextRel
     * holds that link between pages.
     */
    public static class ProgressScrollHelper {

        private boolean listenForMoreOnScroll = false;
        private String nextRel;
        private boolean isGrid = false;
        private boolean fromEnd = false;
        private GridLayoutManager glm;
        private LinearLayoutManager llm;
        private OnRequestMoreDataListener listener;

        public ProgressScrollHelper(GridLayoutManager glm, OnRequestMoreDataListener listener) {
            this.glm = glm;
            this.listener = listener;
            this.isGrid = true;
        }

        public ProgressScrollHelper(LinearLayoutManager llm, OnRequestMoreDataListener listener, boolean fromEnd) {
            this.llm = llm;
            this.listener = listener;
            this.isGrid = false;
            this.fromEnd = fromEnd;
        }

        /**
         * For a list that loads more near its top: fires once the first visible position is 10 or
         * less.
         */
        public void onScrolledChat() {
            if (listenForMoreOnScroll && llm.findFirstVisibleItemPosition() <= 10) {
                launchNewRequest();
            }
        }

        /**
         * Fires when the last visible position is within 9 of the item count: with 50 items,
         * position 41 gives 50 >= 50 and fires, while 40 gives 49 and does not.
         */
        public void onScrolledPeople() {
            if (listenForMoreOnScroll && glm.findLastVisibleItemPosition()+9 >= glm.getItemCount()) {
                launchNewRequest();
            }
        }

        /**
         * Same as onScrolledPeople with a margin of 8, using the linear manager.
         */
        public void onScrolledConversations() {
            if (listenForMoreOnScroll && llm.findLastVisibleItemPosition()+8 >= llm.getItemCount()) {
                launchNewRequest();
            }
        }

        /**
         * Disarms before calling out, so scroll events that arrive before the response cannot
         * launch a second request.
         */
        private void launchNewRequest() {
            listenForMoreOnScroll = false;
            Log.i(TAG, "LAUNCH REQUEST FOR MORE USERS");
            if (listener != null) {
                listener.onRequestMoreData(nextRel);
            }
        }

        public String getNextRel() {
            return nextRel;
        }

        public void setNextRel(String nextRel) {
            this.nextRel = nextRel;
        }

        public boolean isListenForMoreOnScroll() {
            return listenForMoreOnScroll;
        }

        public void setListenForMoreOnScroll(boolean listenForMoreOnScroll) {
            this.listenForMoreOnScroll = listenForMoreOnScroll;
        }

        public interface OnRequestMoreDataListener {
            void onRequestMoreData(String nextRel);
        }
    }
}
