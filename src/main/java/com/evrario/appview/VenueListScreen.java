/*
 * Shows a paged list of venues for the host SelectVenueActivity, with a spinner until the first
 * page arrives. Pages come from GetVenuesJob and are handed in through passNewVenus for the first
 * page and appendNewVenus for later ones, each with the link to the next page.
 * ProgressScrollHelper watches scrolling and, while a next link exists, requests the next page of
 * 50. The app bar's Map button appears only once venues have arrived.
 */
package com.evrario.appview;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.evrario.R;
import com.evrario.adapters.VenueAdapter;
import com.evrario.jobs.GetVenuesJob;
import com.evrario.model.Venue;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.SelectVenueActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;

public class VenueListScreen extends AppScreen {

    private RecyclerView rvVenueList;
    private ProgressBar pbLoading;
    private EditText etSearchVenue;

    private VenueAdapter venueAdapter;
    /**
     * Holds the next-page link and decides, from scroll position, when to request more data.
     */
    private PeopleScreen.ProgressScrollHelper progressScrollHelper;

    /**
     * First page of venues, null until passNewVenus runs; whether it is set decides if onResume
     * shows the Map button.
     */
    private ArrayList<Venue> venues;

    public VenueListScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.venue_list_appscreen);

        mAppBarManager.setTitle(R.string.choose_a_venue);
        pbLoading = (ProgressBar)view.findViewById(R.id.pbLoading);
        rvVenueList = (RecyclerView)view.findViewById(R.id.rvVenueList);
        etSearchVenue = (EditText)view.findViewById(R.id.etSearchVenue);

        LinearLayoutManager llm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);

        rvVenueList.setLayoutManager(llm);
        // The adapter receives the host cast to SelectVenueActivity, so this screen needs that
        // host.
        venueAdapter = new VenueAdapter((SelectVenueActivity)act);
        rvVenueList.setAdapter(venueAdapter);


        // Each request asks for a page size of 50, with nextRel naming the page to fetch.
        progressScrollHelper = new PeopleScreen.ProgressScrollHelper(llm, new PeopleScreen.ProgressScrollHelper.OnRequestMoreDataListener() {
            @Override
            public void onRequestMoreData(String nextRel) {
                // fetch the next page of venues
                MyApplicationContext.jobManager.addJobInBackground(new GetVenuesJob(null, 50, nextRel));
            }
        }, false);

        rvVenueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                progressScrollHelper.onScrolledConversations();
            }
        });

    }

    @Override
    public void onResume() {
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.finish();
            }
        });
        // On resume, the Map button is restored only when there are venues to map.
        if(venues != null) {
            showMapButton();
        }
    }

    private void showMapButton() {
        mAppBarManager.setTextButton(R.string.map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SelectVenueActivity)act).navigateToAppScreen(SelectVenueActivity.SCREEN_VENUE_MAP);
            }
        });
    }

    /**
     * Replaces the list contents, swaps the spinner for the list and updates paging from the new
     * link.
     */
    public void passNewVenus(ArrayList<Venue> venues, String nextRel) {
        this.venues = venues;
        progressScrollHelper.setNextRel(nextRel);
        showMapButton();
        showList();
        venueAdapter.passNewVenues(venues);
        startListeningForScrollIfMore();
    }

    public void appendNewVenus(ArrayList<Venue> venues, String nextRel) {
        progressScrollHelper.setNextRel(nextRel);
        venueAdapter.appendNewVenues(venues);
        startListeningForScrollIfMore();
    }

    private void showList() {
        pbLoading.setVisibility(View.GONE);
        rvVenueList.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty next link keeps scroll paging on and shows the adapter's loading row. An empty
     * or null link removes that row, but only if it is currently shown.
     */
    private void startListeningForScrollIfMore() {
        if(!TextUtils.isEmpty(progressScrollHelper.getNextRel())) {
            progressScrollHelper.setListenForMoreOnScroll(true);
            venueAdapter.setHasMoreData(true);
        } else if (venueAdapter.hasMoreData()) {
            // The loading row goes with the last page.
            venueAdapter.setHasMoreData(false);
            venueAdapter.hideLoadingViewIfNeeded();
        }
    }


}
