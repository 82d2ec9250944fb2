/*
 * Asks the server to send a login by email for one address and reports the outcome on the event
 * bus. The body nests the address as user.data.email. Any exception from the server call is caught
 * and printed, so onRun reports false rather than throwing, and only a success is also recorded
 * through LogicUtil.sendMixpanelEvent.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.EmailLoginSentEvent;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Job sent out to request a login via email
 */
public class RequestLoginJob extends BaseJob {
    public static final String TAG = "LoginJob";
    private String email;

    public RequestLoginJob(String email) {
        // Highest priority, waits for a network, and is persisted so a pending request survives an
        // app restart.
        super(new Params(Priority.HIGHEST).requireNetwork().persist().addTags(TAG));
        this.email = email;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        JSONObject jo = new JSONObject();
        JSONObject joUser = new JSONObject();
        JSONObject joData = new JSONObject();
        // The result is {"user":{"data":{"email":...}}}; the children can be filled after being
        // put because the parent holds the same JSONObject instances.
        jo.put("user", joUser);
        joUser.put("data", joData);
        joData.put("email", email);

        boolean wasSuccess = false;
        try {
            wasSuccess = PWALServerApi.emailLogin(jo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(wasSuccess) {
            LogicUtil.sendMixpanelEvent(getApplicationContext(), "Email Login Request");
        }
        // Posted on success and failure alike, so a waiting listener always gets an answer.
        MyApplicationContext.eventBus.post(new EmailLoginSentEvent(wasSuccess));
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
