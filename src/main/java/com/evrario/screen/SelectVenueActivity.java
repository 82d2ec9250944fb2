/*
 * Lets the user pick a venue from a list or a map, fed by paged venue results that arrive over the
 * event bus. onCreate shows the list, builds the map screen, queues a GetVenuesJob for 50 venues
 * and registers for events. Each GetVenuesEvent is applied on the UI thread: the first batch sets
 * both screens' data and later batches are appended. Choosing a venue returns its ID and name as
 * the activity result, and onDestroy unregisters and cancels pending venue jobs.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;

import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.appview.VenueListScreen;
import com.evrario.appview.VenueMapScreen;
import com.evrario.events.GetVenuesEvent;
import com.evrario.jobs.GetVenuesJob;
import com.evrario.model.Venue;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class SelectVenueActivity extends AppViewActivity {
    private static final String TAG = "SelectVenueActivity";
    public static final String KEY_VENUE_ID = "venue_id";
    public static final String KEY_VENUE_NAME = "venue_name";
    public static final int SCREEN_VENUE_LIST = 0;
    public static final int SCREEN_VENUE_MAP = 1;

    private VenueListScreen venueListScreen;
    private VenueMapScreen venueMapScreen;
    /**
     * Holds every venue received so far across all pages; the list screen is given this whole set
     * on the first batch.
     */
    private ArrayList<Venue> origVenues = new ArrayList<>();
    private String nextRel;
    private boolean isFirstRequest = true;

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    @Override
    protected int getTopMargin() {
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    @Override
    protected int getBottomMargin() {
        return 0;
    }

    protected int getLayoutResID() {
        return R.layout.select_venue_act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigateToAppScreen(SCREEN_VENUE_LIST);
        // Built here rather than on demand because onEvent, onPause, onResume and onDestroy use
        // venueMapScreen directly and need it to be non-null.
        getVenueMapScreen();
        MyApplicationContext.jobManager.addJobInBackground(new GetVenuesJob(null, 50, null));
        MyApplicationContext.eventBus.register(this);
    }

    @Subscribe
    public void onEvent(GetVenuesEvent event){
        final ArrayList<Venue> venues = event.venues;
        // nextRel is stored before the post so the list gets it with the batch; an event with null
        // venues leaves all screen data unchanged.
        nextRel = event.nextRel;
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if(venues != null){
                    origVenues.addAll(venues);
                    // Example: a first event with 20 venues gives both screens those 20; a second
                    // with 20 more appends only the new 20 to each, while origVenues then holds
                    // 40.
                    if(isFirstRequest){
                        venueMapScreen.passNewVenus(venues);
                        passNewVenusToList();
                    }else{
                        venueMapScreen.addNewVenues(venues);
                        venueListScreen.appendNewVenus(venues, nextRel);
                    }

                    isFirstRequest = false;
                }
            }
        });
    }

    private void passNewVenusToList(){
        venueListScreen.passNewVenus(origVenues, nextRel);
    }


    @Override
    protected AppScreen getAppScreen(int screenID) {
        if(screenID == SCREEN_VENUE_LIST){
            return getVenueListScreen();
        }else if(screenID == SCREEN_VENUE_MAP){
            return getVenueMapScreen();
        }
        return null;
    }

    @Override
    protected void onPause() {
        venueMapScreen.onPauseReal();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        venueMapScreen.onResumeReal();
    }

    @Override
    protected void onDestroy() {
        venueMapScreen.onDestroyReal();
        MyApplicationContext.eventBus.unregister(this);
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetVenuesJob");
        super.onDestroy();
    }

    private VenueListScreen getVenueListScreen(){
        if(venueListScreen == null){
            venueListScreen = new VenueListScreen(this, mAppBarManager, actParent, savedInstanceState);
        }
        return venueListScreen;
    }

    private VenueMapScreen getVenueMapScreen(){
        if(venueMapScreen == null){
            venueMapScreen = new VenueMapScreen(this, mAppBarManager, actParent, savedInstanceState, false);
        }
        // onCreate runs on the map screen on every call, not only when the screen is first built.
        venueMapScreen.onCreate();
        return venueMapScreen;
    }

    /**
     * Ends the activity with RESULT_OK, putting the venue's ID and name under KEY_VENUE_ID and
     * KEY_VENUE_NAME for the caller.
     */
    public void onVenueSelected(Venue venue) {
        Intent intent = new Intent();
        intent.putExtra(KEY_VENUE_ID, venue.getId());
        intent.putExtra(KEY_VENUE_NAME, venue.getName());
        setResult(RESULT_OK, intent);
        finish();
    }
}
