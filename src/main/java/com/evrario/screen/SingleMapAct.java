/*
 * Shows a single venue on a map, read as a serialized Venue under KEY_VENUE. onCreate reads the
 * venue before navigating, because getAppScreen builds the map screen and hands it that venue. The
 * map screen's pause, resume and destroy are driven from the activity's own lifecycle callbacks.
 */
package com.evrario.screen;

import android.os.Bundle;

import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.appview.VenueMapScreen;
import com.evrario.model.Venue;

public class SingleMapAct extends AppViewActivity {
    private static final String TAG = "MapScreen";
    public static final String KEY_VENUE = "venue";

    private Venue venue;
    private VenueMapScreen venueMapScreen;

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        venue = (Venue) getIntent().getSerializableExtra(KEY_VENUE);
        navigateToAppScreen(0);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.select_venue_act;
    }

    @Override
    protected AppScreen getAppScreen(int screenID) {
        // The screen ID is ignored; every ID yields the map.
        return getVenueMapScreen();
    }

    @Override
    protected void onPause() {
        venueMapScreen.onPauseReal();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        venueMapScreen.onDestroyReal();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        venueMapScreen.onResumeReal();
    }

    /**
     * Builds a new map screen on each call and replaces the field, passing true where
     * SelectVenueActivity passes false, then gives it the venue and calls onCreate; venue must
     * already be set.
     */
    private VenueMapScreen getVenueMapScreen(){
        venueMapScreen = new VenueMapScreen(this, mAppBarManager, actParent, savedInstanceState, true);
        venueMapScreen.passSingleVenue(venue);
        venueMapScreen.onCreate();
        return venueMapScreen;
    }
}
