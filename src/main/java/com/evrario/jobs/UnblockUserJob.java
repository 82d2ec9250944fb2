/*
 * Asks the server to unblock the user with the given id and only logs the result. Success needs a
 * non-null response whose "unblocked" field is true. A missing field counts as false through the
 * optBoolean default. No event is posted.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Unblocks a user
 */
public class UnblockUserJob extends BaseJob {
    public static final String TAG = "UnblockUserJob";
    private String userId;

    public UnblockUserJob(String userId) {
        // Not persisted, so a queued unblock is lost if the app stops first.
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.userId = userId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // execute query
        JSONObject response = PWALServerApi.unblockUser(getApplicationContext(), userId);
        // process response
        if (response != null && response.optBoolean("unblocked", false)) {
            Log.i(TAG, "user was unblocked!");
        } else {
            Log.e(TAG, "user was not unblocked!");
        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
