/*
 * Submits a review for the user at userHref, wrapped in an Entity and sent with the stored auth. A
 * null review skips the request. onRun posts no event. A thrown error is printed in
 * shouldReRunOnThrowable before BaseJob decides whether to re-run. A cancellation is only logged.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrario.model.Entity;
import com.evrario.model.Review;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.Priority;

/**
 * submit a Review
 */
public class SubmitReviewJob extends BaseJob {
    private Review review;
    private String userHref;
    public static final String TAG = "SubmitReviewJob";

    public SubmitReviewJob(Review review, String userHref) {
        // Persisted, so a pending submission is kept across app restarts.
        super(new Params(Priority.HIGH).requireNetwork().persist().addTags(TAG));
        this.review = review;
        this.userHref = userHref;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        PwalResponse response = null;
        if (review != null) {
            Entity entity = new Entity();
            entity.setReview(review);
            response = PWALServerApi.submitReview(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()),
                    userHref, entity);
        }
        if (response != null && response.getReview() != null) {
            // TODO: in UserInteraction auch das review setzen, Button disablen und im USER DETAILS UI ändern !
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Prints the failure, then leaves the re-run decision to BaseJob.
        throwable.printStackTrace();

        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Logging is all that happens when the job is cancelled.
        Log.e(TAG, "onCancel");
        //todo Event senden dass die Review nicht gesendet wurde, das Button wieder freigeben und Notification zeigen
    }
}
