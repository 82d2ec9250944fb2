/*
 * Fetches a user's reviews from its href and posts them with that href in a UserReviewsEvent, or
 * posts null reviews when the reply or its list is missing.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.evrario.events.UserReviewsEvent;
import com.evrario.model.responses.UserReviewResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

public class GetUserReviewsJob extends BaseJob {
    public static final String TAG = "GetUserReviewsJob";
    private String href;

    public GetUserReviewsJob(String href, boolean isCurrentUser) {
        // Built with neverGroup true, so it never waits behind the current user's details job,
        // while still sharing that job's tag and highest priority.
        super(GetUserDetailsJob.getParams(isCurrentUser, true));
        this.href = href;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (isCancelled()) {
            return;
        }
        UserReviewResponse reviewResponse = PWALServerApi.getUserReviewsOnHref(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), href);
        // A cancel that arrives during the request suppresses the event, so listeners get nothing
        // rather than a failure.
        if (!isCancelled()) {
            if (reviewResponse != null && reviewResponse.getReviews() != null) {
                MyApplicationContext.eventBus.post(new UserReviewsEvent(reviewResponse.getReviews(), href));
            } else {
                MyApplicationContext.eventBus.post(new UserReviewsEvent(null, href));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
