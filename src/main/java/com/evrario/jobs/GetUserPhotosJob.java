/*
 * Fetches a user's photos from its href and posts them with that href in a UserPhotosEvent. A null
 * response or missing photo list posts null photos instead. It reuses the details job's parameters
 * with grouping turned off.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.evrario.events.UserPhotosEvent;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

public class GetUserPhotosJob extends BaseJob {
    public static final String TAG = "GetUserPhotosJob";
    private String href;

    public GetUserPhotosJob(String href, boolean isCurrentUser) {
        // With neverGroup true, this job stays out of the "cur_user" group even for the current
        // user and can run alongside the details job.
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
        PwalResponse photoResponse = PWALServerApi.getUserPhotosOnHref(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), href);
        if (!isCancelled()) {
            if (photoResponse != null && photoResponse.getPhotos() != null) {
                MyApplicationContext.eventBus.post(new UserPhotosEvent(photoResponse.getPhotos(), href));
            } else {
                // The href is still sent on failure so listeners can match the empty result to the
                // profile they asked for.
                MyApplicationContext.eventBus.post(new UserPhotosEvent(null, href));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
