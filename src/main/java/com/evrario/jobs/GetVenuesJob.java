/*
 * Fetches a page of venues near the stored current coordinates and posts a GetVenuesEvent with the
 * venues and the next-page link. The coordinates are the ones GetUsersJob last saved through
 * LogicUtil, so the request uses whatever fix was stored before it ran.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.GetVenuesEvent;
import com.evrario.model.responses.VenuesRespone;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class GetVenuesJob extends BaseJob {

    private String searchTerm;
    private int limit;
    public static final String TAG = "GetVenuesJob";
    /**
     * Passed to the server as the page to load, alongside limit.
     */
    private String relToLoad;

    public GetVenuesJob(String searchTerm, int limit, String relToLoad) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.searchTerm = searchTerm;
        this.limit = limit;
        this.relToLoad = relToLoad;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        //TODO: this job needs to fail if the location fetch fails as opposed to send cords of 0, 0

        float currentLat = LogicUtil.getUserCurrentLatitude(getApplicationContext());
        float currentLong = LogicUtil.getUserCurrentLongitude(getApplicationContext());

        VenuesRespone venuesResponse = null;
        if ( ! isCancelled()) {
            venuesResponse = PWALServerApi.getVenues(
                    LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()),
                    currentLat, currentLong, limit, relToLoad);
        }
        // Every run posts exactly one event; a cancelled job or a null response posts one with
        // null venues and a null link.
        if ( ! isCancelled() && venuesResponse != null) {
            String nextRel = null;
            // A reply without rel gives a null next link.
            if(venuesResponse.getRel() != null){
                nextRel = venuesResponse.getRel().getNext();
            }
            MyApplicationContext.eventBus.post(new GetVenuesEvent(venuesResponse.getVenues(), nextRel));
        } else {
            MyApplicationContext.eventBus.post(new GetVenuesEvent(null, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

}
