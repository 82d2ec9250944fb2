package com.evrario.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrario.util.Log;

/**
 * Base of the app's jobs. The job queue gives each job the application context
 * (getApplicationContext(), a MyApplicationContext).
 */
public abstract class BaseJob extends Job {

    protected BaseJob(Params params) {
        super(params);
    }

    /**
     * Cancelled or out of retries: only logged unless the job says more.
     */
    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(getClass().getSimpleName(), "onCancel, reason " + cancelReason);
    }

    /**
     * Runs a failed job again, up to getRetryLimit() runs in all.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.RETRY;
    }
}
