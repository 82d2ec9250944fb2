/*
 * Queues a network-bound job that asks the server to block one user id and only logs the outcome;
 * nothing is posted back to callers.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.Priority;

import org.json.JSONObject;

/**
 * Blocks a user id on the server.
 */
public class BlockUserJob extends BaseJob {
    public static final String TAG = "BlockUserJob";
    private String userId;

    public BlockUserJob(String userId) {
        super(new Params(Priority.MEDIUM).requireNetwork().addTags(TAG));
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        JSONObject object = PWALServerApi.blockUser(getApplicationContext(), userId);
        // Success needs a non-null reply whose "blocked" flag is true, so a missing reply and a
        // missing flag both fall through to the error log.
        if (object != null && object.optBoolean("blocked", false)) {
            Log.i(TAG, "user was blocked!");
        } else {
            Log.e(TAG, "user was not blocked!");
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
