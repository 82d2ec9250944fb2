/*
 * Hosts one location-picking screen whose behaviour is set by boolean flags and a help string
 * passed as intent extras. Callers either build the intent with the key constants or use
 * getEditEventIntent for the event-location case. onCreate copies the extras into fields and then
 * navigates to the single screen, and getAppScreen passes those fields to SelectLocationScreen, so
 * the fields must be filled before navigation.
 */
package com.evrario.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.appview.SelectLocationScreen;
import com.evrario.model.PwalEventData;

public class SearchOtherCityActivity extends AppViewActivity{
    public static final int SCREEN_SELECT_LOCATION = 1;
    public static final String EDIT_HOMETOWN = "edit_hometown";
    public static final String EDIT_EVENT_LOCATION = "edit_event_loc";
    public static final String KEY_SLIDE_DOWN = "slide_down";
    public static final String HELP_TEXT = "help_text";
    public static final String LOC_ONLY = "loc_only";

    private boolean editHomeTown = false;
    private boolean slideDown = false;
    private boolean locOnly = false;
    private boolean editEventLoc = false;
    private String overrideHelpSearchText = null;

    /**
     * Builds the intent for changing an event's location: it turns on both the event-location and
     * location-only flags, and fills the help text by formatting the which_city_is_event_in string
     * with the event's name as its argument.
     */
    public static Intent getEditEventIntent(Context context, PwalEventData eventData){
        Intent intent = new Intent(context, SearchOtherCityActivity.class);
        intent.putExtra(EDIT_EVENT_LOCATION, true);
        intent.putExtra(LOC_ONLY, true);
        intent.putExtra(HELP_TEXT, String.format(context.getString(R.string.which_city_is_event_in), eventData.getName() ));
        return intent;
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    protected int getTopMargin() {
        return getResources().getDimensionPixelSize(R.dimen.app_header_height);
    }

    protected int getBottomMargin() {
        return 0;
    }

    protected int getLayoutResID() {
        return R.layout.email_login_signup_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras every flag stays false and the help text stays null, which gives the
        // default picker.
        if(getIntent().getExtras() != null) {
            editHomeTown = getIntent().getExtras().getBoolean(EDIT_HOMETOWN, false);
            slideDown = getIntent().getExtras().getBoolean(KEY_SLIDE_DOWN, false);
            locOnly = getIntent().getExtras().getBoolean(LOC_ONLY, false);
            editEventLoc = getIntent().getExtras().getBoolean(EDIT_EVENT_LOCATION, false);
            overrideHelpSearchText = getIntent().getExtras().getString(HELP_TEXT);
        }

        navigateToAppScreen(SCREEN_SELECT_LOCATION);
    }


    @Override
    protected AppScreen getAppScreen(int screenID) {
        switch (screenID){
            case SCREEN_SELECT_LOCATION:
                return new SelectLocationScreen(SearchOtherCityActivity.this, mAppBarManager, actParent, savedInstanceState,overrideHelpSearchText, false, locOnly, editHomeTown , slideDown, editEventLoc);
            // Any other ID yields null; this class only ever navigates to SCREEN_SELECT_LOCATION.
            default:
                return null;
        }
    }

}
