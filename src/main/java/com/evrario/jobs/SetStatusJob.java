/*
 * Sets or clears the current user's status by sending a User that holds only the stored id and a
 * Broadcast. It then copies the result onto the in-memory current user and posts a SetStatusEvent
 * with the raw response. Jobs are persisted and share one group, so queued status changes run one
 * at a time. Clearing sends an empty Broadcast and sets the local broadcast to null whatever the
 * server answered. Setting changes the local copy only if the response holds a broadcast.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrario.events.SetStatusEvent;
import com.evrario.model.Broadcast;
import com.evrario.model.User;
import com.evrario.model.Venue;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

/**
 * Job to set the current users status on the server
 */
public class SetStatusJob extends BaseJob {

    private String statusMessage;
    private Venue venue;
    public static final String TAG = "SetStatusJob";
    private int statusLength;
    private boolean clearStatus;

    public SetStatusJob(String statusMessage, Venue venue, int statusLength, boolean clearStatus) {
        super(new Params(Priority.HIGH).requireNetwork().persist().addTags(TAG).groupBy("SetStatusJob"));
        this.statusMessage = statusMessage;
        this.venue = venue;
        this.statusLength = statusLength;
        this.clearStatus = clearStatus;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        User tempUser = new User();
        tempUser.setId(LogicUtil.getUserIdFromSharedPreferences(getApplicationContext()));

        Broadcast broadcast = new Broadcast();
        // When clearing, the broadcast gets no message, venue id or expiry.
        if (!clearStatus) {
            broadcast.setMessage(statusMessage);
            if (venue != null) {
                broadcast.setVenue_id(venue.getId());
            }
            // statusLength is passed through unchanged as the expiry value.
            broadcast.setExpires(statusLength);
        }

        tempUser.setBroadcast(broadcast);

        PwalResponse response = PWALServerApi.putUser(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), tempUser);

        if (clearStatus)
        {
            // Done even if the response is null.
            setBroadcastToUser(null);
        }
        else if (response != null && response.getUser() != null && response.getUser().getBroadcast() != null) {
            // set mixpanel property DATE OF LAST STATUS SET
            LogicUtil.setMixpanelProperty(getApplicationContext(), "Date of Last Status Set", LogicUtil.getMixpanelCurrentTimeString());
            // everything was fine
            // Set Broadcast which holds the venue to user
            broadcast.setVenue(this.venue);
            // For the local copy, the venue id used in the request is replaced by the full Venue
            // object.
            broadcast.setVenue_id(null);
            setBroadcastToUser(broadcast);

        }

        // Posted whether or not the request worked; response may be null.
        MyApplicationContext.eventBus.post(new SetStatusEvent(response, clearStatus));

    }

    /**
     * Does nothing if there is no application context or no current user.
     */
    private void setBroadcastToUser(Broadcast broadcast) {
        // Set Broadcast which holds the venue to user
        if (getApplicationContext() != null) {
            User curUser = ((MyApplicationContext) getApplicationContext()).getUserInteraction().getCurUser();
            if (curUser != null)
                curUser.setBroadcast(broadcast);
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // A limit of 0 means a throw from onRun is not retried and the job ends after its first
        // failure.
        return 0;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Prints and logs the failure, then leaves the decision to BaseJob.
        throwable.printStackTrace();
        Log.e(TAG, "shouldReRunOnThrowable -> " + throwable.getLocalizedMessage());
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }
}
