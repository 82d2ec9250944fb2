/*
 * Shows a screen of events: a pager of featured events in the list header that advances by itself,
 * above a vertical list with sticky headers. Data comes either from responses cached in static
 * fields of GetEventsJob, replayed straight into onEvent, or from a background GetEventsJob whose
 * responses reach onEvent over the event bus. A featured response fills the pager; a regular
 * response fills the list and, while no featured events are known, puts its first event in the
 * pager. A successful add-event result or a successful join clears both caches and fetches again.
 * The auto-scroll timer is started in onResume and cancelled in onPause, and isLive stops it from
 * re-arming while paused.
 */
package com.evrario.appview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.EventMainPagerAdapter;
import com.evrario.adapters.EventsMainAdapter;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.PwalEvent;
import com.evrario.model.responses.EventJoinedResponse;
import com.evrario.model.responses.EventListResponse;
import com.evrario.screen.AddEventActivity;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.MyApplicationContext;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsScreen extends AppScreen {

    private static final String TAG = "EventsScreen";
    /**
     * Request code that onActivityResult matches to handle the add-event screen's result.
     */
    public static final int CODE_ADD_EVENT = 816;
    private EventsMainAdapter eventsMainAdapter;
    private RecyclerView rwEventsList;
    private LinearLayoutManager llm;
    private ViewPager pager;
    private EventMainPagerAdapter mPagerAdapter;
    private StickyRecyclerHeadersDecoration deco;
    private View initialLoading;

    private Button btAddEventBackup;

    private View ivArrowLeftVisual;
    private View ivArrowRightVisual;
    /**
     * Running sum of the list's vertical scroll deltas, set back to 0 when new events replace the
     * list.
     */
    private int scrollAmount = 0;
    private ViewGroup.MarginLayoutParams pagerParams;
    /**
     * Null until the first response; holds either a copy of the featured events or the first
     * regular event, and its size drives the pager's modulo alignment and arrow visibility.
     */
    private List<PwalEvent> featuredEvents;
    private ViewGroup listHeaderViewGroup;
    private View vwNoEvents;

    /**
     * True only between onResume and onPause; scrollToNextRecoView re-arms the timer only while
     * this is set.
     */
    private boolean isLive;
    private boolean splashCatch = true;

    public EventsScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState) {
        super(act, mAppBarManager, parent,savedInstanceState);

        // The layout must be set before bindViews, which looks up every view in it.
        setView(R.layout.home_events);
        setTitle(act.getString(R.string.join_the_party));

        bindViews();
        getEvents();

        MyApplicationContext.eventBus.register(this);
    }

    @Override
    public void onPause() {
        // Cleared before the cancel so that a timer finishing on this pass does not re-arm itself.
        isLive = false;
        cancelScrollTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The app-bar button is set again on each resume, where it opens the add-event screen.
        mAppBarManager.setImageButton(R.drawable.ic_edit_gallery_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddEvent();
            }
        });

        isLive = true;
        startScrollTimer();
    }

    // Advances the featured pager every 5 seconds.
    private CountDownTimer autoScrollTimer = new CountDownTimer(5000, 5000) {

        public void onTick(long millisUntilFinished) {}

        public void onFinish() {
            scrollToNextRecoView();
        }
    };

    private void bindViews() {

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initialLoading = view.findViewById(R.id.initialLoading);

        rwEventsList = (RecyclerView) view.findViewById(R.id.rwEventsList);
        llm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        rwEventsList.setLayoutManager(llm);

        // Inflated against the list for its layout params but not attached; the adapter receives
        // it and shows it as the list header.
        listHeaderViewGroup = (ViewGroup) inflater
                .inflate(R.layout.event_list_header, rwEventsList, false);
        pager = (ViewPager) listHeaderViewGroup.findViewById(R.id.pager);
        pagerParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();

        ivArrowLeftVisual = ((View) listHeaderViewGroup
                .findViewById(R.id.ivArrowLeftVisual));
        ivArrowRightVisual = ((View) listHeaderViewGroup
                .findViewById(R.id.ivArrowRightVisual));

        vwNoEvents = (View)view.findViewById(R.id.vwNoEvents);

        btAddEventBackup = (Button)view.findViewById(R.id.btAddEventBackup);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Set visibility for the current view.
                toggleArrowVisibility(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A return to idle after a swipe restarts the full five seconds, so a manual page
                // change puts off the next automatic one, and any other state stops the timer.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    resetScrollTimer();
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    cancelScrollTimer();
                } else {
                    cancelScrollTimer();
                }
            }
        });

        FontLoader.set(act, (TextView) view.findViewById(R.id.tvNoEventsAdded), 0);

        setEventPagerAdapter();
    }

    /**
     * The first call builds the adapter, the sticky-header decoration and a single scroll
     * listener; later calls only hand over new events, so neither the listener nor the decoration
     * is added twice. The cast requires the hosting activity to be a DashboardScreen.
     */
    private void setEventListAdapter(List<PwalEvent> events) {
        if (eventsMainAdapter == null) {
            eventsMainAdapter = new EventsMainAdapter((DashboardScreen) act, events,
                    listHeaderViewGroup);

            rwEventsList.setAdapter(eventsMainAdapter);
            deco = new StickyRecyclerHeadersDecoration(eventsMainAdapter);
            rwEventsList.addItemDecoration(deco);

            rwEventsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    scrollAmount += dy;
                    updateScrollParams();
                }
            });
        } else {
            eventsMainAdapter.passNewEvents(events);
            scrollAmount = 0;
            updateScrollParams();
        }

        // deco is always set here, because it is created on the first call, the only one where the
        // adapter is null.
        deco.invalidateHeaders();
        eventsMainAdapter.notifyDataSetChanged();
    }

    /**
     * A fresh adapter is made for every response that fills the pager, so earlier pages and
     * position are dropped.
     */
    private void setEventPagerAdapter() {
        mPagerAdapter = new EventMainPagerAdapter(act, pager);
        pager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops responses from reaching a destroyed screen, and pending fetch jobs
        // are cancelled by their tag.
        MyApplicationContext.eventBus.unregister(this);
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL,
                "GetEventsJob");
        if (eventsMainAdapter != null) {
            eventsMainAdapter.onDestroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventListResponse eventListResponse) {
        // A null response is treated the same as an empty list.
        if (eventListResponse == null) {
            showNoEvents();
        } else if (eventListResponse.isFeatured()) {
            // A copy, so the stand-in added below does not go into a cached response.
            featuredEvents = new ArrayList<>(eventListResponse.getData());
            // An empty featured list skips the pager, which also keeps fixPagerArrowsAndBounds
            // from taking a modulo by zero.
            if(featuredEvents.size()!=0) {
                setEventPagerAdapter();
                mPagerAdapter.passNewEvents(eventListResponse.getData());
                fixPagerArrowsAndBounds();
                initialLoading.setVisibility(View.GONE);
            }
            setSubtitleCity(eventListResponse.getData());
        } else {
            // With no featured events, the first regular event is recorded as featured so the size
            // is at least 1 before fixPagerArrowsAndBounds divides by it. The regular list may
            // arrive before the featured one.
            if (featuredEvents == null) {
                featuredEvents = new ArrayList<>();
            }
            if(featuredEvents.size()==0 && eventListResponse.getData().size()>0){
                featuredEvents.add(eventListResponse.getData().get(0));
                setEventPagerAdapter();
                mPagerAdapter.passNewEvents(featuredEvents);
                fixPagerArrowsAndBounds();
                initialLoading.setVisibility(View.GONE);
            }
            if(eventListResponse.getData().size()==0 ){
                showNoEvents();
            } else {
                vwNoEvents.setVisibility(View.GONE);
            }
            setEventListAdapter(eventListResponse.getData());
            initialLoading.setVisibility(View.GONE);
        }
    }

    private void showNoEvents() {
        vwNoEvents.setVisibility(View.VISIBLE);
        btAddEventBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddEvent();
            }
        });
    }

    private void openAddEvent() {
        Intent intent = new Intent(act, AddEventActivity.class);
        act.startActivityForResult(intent, CODE_ADD_EVENT);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean stopPropagation = false;

        switch (requestCode) {
            case CODE_ADD_EVENT:
                // The request is consumed whatever the result code is; only RESULT_OK refetches.
                if(resultCode == Activity.RESULT_OK){
                    // The cached lists lack the new event, so they are cleared for a new fetch.
                    GetEventsJob.splashRespFeatured = null;
                    GetEventsJob.splashResp = null;
                    getEvents();
                }
                stopPropagation = true;
                break;
            default:
                stopPropagation = super.onActivityResult(requestCode, resultCode, data);
        }
        return stopPropagation;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventJoinedResponse eventJoinedResponse) {
        // The caches are cleared before the cancel, so getEvents in the callback finds neither and
        // queues a new job instead of replaying stale data.
        if (eventJoinedResponse.success) {
            GetEventsJob.splashRespFeatured = null;
            GetEventsJob.splashResp = null;
            MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {
                    getEvents();
                }
            }, TagConstraint.ALL, "GetEventsJob");
        }
    }

    /**
     * Uses the city of the first event only; any exception on the way to it is printed and leaves
     * the subtitle unchanged.
     */
    private void setSubtitleCity(ArrayList<PwalEvent> data) {
        if(data!=null && data.size()>0) {
            try {
                mAppBarManager.setSubTitle(data.get(0).getEvent().getPlace().getLocation().getCity());
            }catch (Exception e){e.printStackTrace();}
        }
    }

    // Centers the pager near position 400, aligned to the first featured event.
    private void fixPagerArrowsAndBounds() {
        // The pager lands on the largest multiple of the list size not above PAGER_MIDDLE. For
        // example, with a middle of 401 and 3 featured events, the offset is 401 % 3 = 2 and the
        // position is 399, where position modulo size is 0.
        int pagerMiddleOffset = EventMainPagerAdapter.PAGER_MIDDLE
                % featuredEvents.size();
        int pagerMiddleAdjusted = EventMainPagerAdapter.PAGER_MIDDLE - pagerMiddleOffset;
        pager.setCurrentItem(pagerMiddleAdjusted);
        toggleArrowVisibility(pagerMiddleAdjusted);
    }

    private void toggleArrowVisibility(int position) {
        // Arrows show only with two or more featured events; the left one is hidden at adapter
        // position 0 and the right one at the last position.
        if (featuredEvents != null && featuredEvents.size() > 1) {
            ivArrowLeftVisual.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
            ivArrowRightVisual.setVisibility((position == mPagerAdapter.getCount() - 1) ? View.GONE
                    : View.VISIBLE);
        } else {
            ivArrowLeftVisual.setVisibility(View.GONE);
            ivArrowRightVisual.setVisibility(View.GONE);
        }
    }

    private void resetScrollTimer() {
        cancelScrollTimer();
        startScrollTimer();
    }

    private void cancelScrollTimer() {
        autoScrollTimer.cancel();
    }

    private void startScrollTimer() {
        autoScrollTimer.start();
    }

    private void updateScrollParams() {
    }

    private void scrollToNextRecoView() {
        if (pager != null && mPagerAdapter != null) {
            int currentPage = pager.getCurrentItem();
            int maxPage = mPagerAdapter.getCount();
            // A single page returns before the timer is re-armed, so auto-scroll stops until the
            // next resume or return to idle.
            if (maxPage == 1) {
                return;
            }
            if ((currentPage + 1) == maxPage) {
                // From the last page it wraps to 0 with no animation; otherwise it moves one page
                // forward with animation.
                pager.setCurrentItem(0, false);
            } else {
                pager.setCurrentItem(currentPage + 1, true);
            }
        }
        // Re-arming happens even when the pager or adapter is missing, as long as the screen is
        // resumed.
        if (isLive) {
            startScrollTimer();
        }
    }

    /**
     * Cached responses are replayed synchronously, featured first, so featuredEvents is filled
     * before the regular response is handled and its first event is not put in the pager instead.
     * A job is queued only when neither cache is present.
     */
    private void getEvents() {
        boolean noEvents = true;
        if (GetEventsJob.splashRespFeatured != null) {
            onEvent(GetEventsJob.splashRespFeatured);
            noEvents = false;
        }
        if (GetEventsJob.splashResp != null) {
            onEvent(GetEventsJob.splashResp);
            noEvents = false;
        }


        if (noEvents){
            MyApplicationContext.jobManager.addJobInBackground(new GetEventsJob(true, false));
        }
    }
    private void setTitle(String title) {
        mAppBarManager.setTitle(title);
    }
}
