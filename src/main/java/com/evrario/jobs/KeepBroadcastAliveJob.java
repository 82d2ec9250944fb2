/*
 * Sends one keep-alive ping to the server with the stored auth token and the closing flag given at
 * construction; the reply is not read.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.Priority;

public class KeepBroadcastAliveJob extends BaseJob {

    public static final String TAG = "KeepBroadcastAliveJob";

    private boolean closing;

    public KeepBroadcastAliveJob(boolean closing) {
        super(new Params(Priority.LOW).requireNetwork().addTags(TAG));
        this.closing = closing;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        PWALServerApi.pingKeepAliveBroadcast(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), closing);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    /**
     * A limit of zero means a ping that throws is not run again.
     */
    @Override
    protected int getRetryLimit() {
        return 0;
    }

}
