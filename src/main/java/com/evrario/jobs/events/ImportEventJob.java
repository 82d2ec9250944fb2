package com.evrario.jobs.events;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.ImportEventEvent;
import com.evrario.jobs.BaseJob;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Adds a Facebook event to the server, then posts the user's message as the first post on its
 * party wall. Posts an ImportEventEvent with the server's copy of the event.
 */
public class ImportEventJob extends BaseJob {
    public static final String TAG = "ImportEventJob";
    private PwalEventData fbEvent;
    private String message;
    private boolean sharedOnFacebook;

    public ImportEventJob(PwalEventData fbEvent, String message, boolean sharedOnFacebook) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.fbEvent = fbEvent;
        this.message = message;
        this.sharedOnFacebook = sharedOnFacebook;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        JSONObject object = PWALServerApi.importEvent(getApplicationContext(), fbEvent);
        if (object == null || object.has("error")) {
            Log.e(TAG, "import failed: " + object);
            MyApplicationContext.eventBus.post(new ImportEventEvent(false, object != null ? object.optString("error") : null, null));
            return;
        }
        // The reply is the event with the caller's state; a bare event is wrapped the same way.
        PwalEvent serverEvent = PWALServerApi.getGson().fromJson(object.toString(), PwalEvent.class);
        if (serverEvent.getEvent() == null) {
            serverEvent.setEvent(PWALServerApi.getGson().fromJson(object.toString(), PwalEventData.class));
        }
        String eventID = serverEvent.getEvent().get_id();
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(eventID)) {
            // The event is added even when the first wall post fails.
            if (PWALServerApi.postToEventWall(getApplicationContext(), eventID, message) == null) {
                Log.e(TAG, "first wall post failed");
            }
        }
        JSONObject props = new JSONObject();
        props.put("Event name", fbEvent.getName());
        props.put("Event ID", eventID);
        props.put("Shared on Facebook", sharedOnFacebook ? "Yes" : "No");
        LogicUtil.sendMixpanelEvent(getApplicationContext(), "DidAddEvent", props);
        MyApplicationContext.eventBus.post(new ImportEventEvent(true, null, serverEvent));
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // A job that failed or was cancelled still reports, so the waiting dialog is closed.
        MyApplicationContext.eventBus.post(new ImportEventEvent(false, null, null));
    }

    @Override
    protected int getRetryLimit() {
        // Not retried: a second import after a lost reply would add the event twice.
        return 0;
    }
}
