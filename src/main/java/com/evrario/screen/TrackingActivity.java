/*
 * Queues a closing KeepBroadcastAliveJob when the user leaves via onUserLeaveHint. Pending jobs
 * with that tag are cancelled first, and the new one is added in the cancel callback.
 * sentClosingPing records that the ping went out, and onResume clears it through startTiming.
 * Subclasses opt out with setDoNotPingOnClose.
 */
package com.evrario.screen;

import android.text.TextUtils;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.jobs.KeepBroadcastAliveJob;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

/**
 * Queues a closing KeepBroadcastAliveJob when the user leaves the app.
 */
public abstract class TrackingActivity extends LaunchActivity {

    private boolean doNotPingOnClose = false;
    private boolean sentClosingPing = false;

    @Override
    protected void onResume() {
        super.onResume();
        if(sentClosingPing) {
            startTiming();
        }
    }

    protected void startTiming() {
        sentClosingPing = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Skipped while startingActivity is set or after a subclass opted out.
        if(!startingActivity && !doNotPingOnClose) {
            sendAppClosePing();
        }
        super.onUserLeaveHint();
    }

    protected void sendAppClosePing() {
        // Runs only when a non-empty auth value is stored in shared preferences.
        if(!TextUtils.isEmpty(LogicUtil.getUserAuthFromSharedPreferences(this))) {
            MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult result) {
                    MyApplicationContext.jobManager.addJobInBackground(new KeepBroadcastAliveJob(true));
                }
            }, TagConstraint.ANY, "KeepBroadcastAliveJob");
            // Set at once, before the asynchronous cancel finishes, so the next onResume resets
            // it.
            sentClosingPing = true;
        }
    }

    protected void setDoNotPingOnClose() {
        this.doNotPingOnClose = true;
    }
}
