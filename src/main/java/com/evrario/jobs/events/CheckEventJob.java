package com.evrario.jobs.events;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.CheckEventEvent;
import com.evrario.jobs.BaseJob;
import com.evrario.model.PwalEventData;
import com.evrario.server.PWALServerApi;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Asks the server whether a Facebook event was already added, or was refused, before the user adds
 * it. Posts a CheckEventEvent in every case.
 */
public class CheckEventJob extends BaseJob {
    public static final String TAG = "CheckEventJob";
    private PwalEventData fbEvent;

    public CheckEventJob(PwalEventData fbEvent) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.fbEvent = fbEvent;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // A Graph event's "id" is its Facebook id.
        JSONObject object = PWALServerApi.checkEventIfAdded(getApplicationContext(), fbEvent.getId());
        if (object == null || object.has("error")) {
            throw new Exception("event check failed: " + object);
        }
        PwalEventData serverEvent = null;
        JSONObject joEvent = object.optJSONObject("event");
        if (joEvent != null) {
            serverEvent = PWALServerApi.getGson().fromJson(joEvent.toString(), PwalEventData.class);
        }
        boolean exists = object.optBoolean("exists", false) && serverEvent != null;
        MyApplicationContext.eventBus.post(new CheckEventEvent(fbEvent, serverEvent, true, false, exists, object.optBoolean("deleted", false)));
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // A job that failed or was cancelled still reports, so the waiting dialog is closed.
        MyApplicationContext.eventBus.post(new CheckEventEvent(fbEvent, null, false, true, false, false));
    }

    @Override
    protected int getRetryLimit() {
        return 0;
    }
}
