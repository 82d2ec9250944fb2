/*
 * Queued once per message: onRun sends the text under the event's server id, then posts the result
 * with the same PwalEvent so the listener can tell which wall changed. Success is false when the
 * reply is null or carries an "error" key.
 */
package com.evrario.jobs.events;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.PartyWallMessagedPostedEvent;
import com.evrario.jobs.BaseJob;
import com.evrario.model.PwalEvent;
import com.evrario.server.PWALServerApi;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Posts a message on an event's party wall and reports the outcome with a
 * PartyWallMessagedPostedEvent.
 */
public class AddPartyWallMessageJob extends BaseJob {
    public static final String TAG = "AddPartyWallMessageJob";
    private PwalEvent event;
    private String message;

    public AddPartyWallMessageJob(PwalEvent event, String message) {
        // HIGH priority and requireNetwork, so the queue holds the job until a connection exists;
        // the tag lets callers find or cancel it.
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.event = event;
        this.message = message;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        JSONObject object = PWALServerApi.postToEventWall(getApplicationContext(), event.getEvent().get_id(), message);
        boolean success = object != null && !object.has("error");
        MyApplicationContext.eventBus.post(new PartyWallMessagedPostedEvent(event, success));
    }

    /**
     * Empty, so a thrown or cancelled run neither logs as BaseJob does nor posts an event.
     */
    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // Not retried, so a lost reply cannot post the message twice.
        return 0;
    }
}
