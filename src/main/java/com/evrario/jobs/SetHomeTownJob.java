/*
 * Sends the chosen home town id to the server with the stored auth and user href, then posts a
 * HomeTownSetEvent carrying that id. The event reports success, with the town name, only when the
 * answer has status 200 and its user has a currently_in location. A null response, any other
 * status, or a user without that location all post failure with a null name.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.HomeTownSetEvent;
import com.evrario.model.CurrentLocation;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

/**
 * Job for setting the home town
 */
public class SetHomeTownJob extends BaseJob {
    private String homeTownID;
    public static final String TAG = "SetHomeTownJob";

    public SetHomeTownJob(String homeTownID) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.homeTownID = homeTownID;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        PwalResponse response = PWALServerApi.setHomeTown(getApplicationContext(), LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext())
                , LogicUtil.getUserHrefFromSharedPreferences(getApplicationContext()), homeTownID);
        // Example: status 200 but getCurrently_in() null takes the inner else branch and reports
        // failure although the request went through.
        if (response != null && response.getStatusCode() == 200) {
            // check if city is already set
            if (response.getUser() != null && response.getUser().getCurrently_in() != null) {
                CurrentLocation ht = response.getUser().getCurrently_in();
                MyApplicationContext.eventBus.post(new HomeTownSetEvent(homeTownID, ht.getName(), true));
            } else {
                MyApplicationContext.eventBus.post(new HomeTownSetEvent(homeTownID, null, false));
            }

        } else {
            MyApplicationContext.eventBus.post(new HomeTownSetEvent(homeTownID, null, false));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
