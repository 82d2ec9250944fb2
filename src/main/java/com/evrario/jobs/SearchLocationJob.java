/*
 * Fetches location suggestions for a typed search term from the server, using the stored auth, and
 * posts them in a SearchLocationEvent. Cancellation is checked before the request and again before
 * posting. A job cancelled early never calls the server, and one cancelled while the request ran
 * delivers no outdated results.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.SearchLocationEvent;
import com.evrario.model.LocationSuggestion;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

/**
 * Job for searching on a location based on a String which was typed in
 */
public class SearchLocationJob extends BaseJob {
    private String searchTerm;
    public static final String TAG = "SearchLocationJob";

    public SearchLocationJob(String searchTerm) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.searchTerm = searchTerm;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Stays null when the job is cancelled before the request.
        LocationSuggestion[] locs = null;
        if (!isCancelled()) {
            locs = PWALServerApi.getLocations(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), searchTerm);
        }
        if (!isCancelled()) {
            MyApplicationContext.eventBus.post(new SearchLocationEvent(locs));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
