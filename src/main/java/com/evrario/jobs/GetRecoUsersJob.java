/*
 * Fetches recommended users near the given coordinates and posts the RecommendedResponse itself on
 * the event bus. It then saves the response's broadcast users and super locals to the database
 * through GetUsersJob. A failed request still posts an empty response, so listeners always get an
 * object rather than nothing.
 */
package com.evrario.jobs;

import com.birbit.android.jobqueue.Params;
import com.evrario.model.responses.RecommendedResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class GetRecoUsersJob extends BaseJob {
    public static final String TAG = "GetRecoUsersJob";
    /**
     * Holds the response of the latest splash request; unlike the event post, it is set even when
     * the job was cancelled during the request.
     */
    public static RecommendedResponse splashResponse;
    private float latitude, longitude;
    private boolean splashRequest = false;

    public GetRecoUsersJob(float latitude, float longitude, boolean splashRequest) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.latitude = latitude;
        this.longitude = longitude;
        this.splashRequest = splashRequest;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (isCancelled()) {
            return;
        }
        RecommendedResponse response = PWALServerApi.getRecomended(getApplicationContext(), LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), latitude, longitude, 20);
        Log.i(TAG, "TIME TEST 2");
        if (response == null) {
            // A failed request is reported as a response without data.
            response = new RecommendedResponse();
        }

        // Only the post depends on cancellation; once the request has returned, the splash copy
        // and database saves below still run for a cancelled job.
        if (!isCancelled()) {
            MyApplicationContext.eventBus.post(response);
        }
        if (splashRequest) {
            splashResponse = response;
        }
        GetUsersJob.saveUsersToDB(response.getBroadcastUsers());
        GetUsersJob.saveUsersToDB(response.getSuperLocals());
    }

    @Override
    protected int getRetryLimit() {
        return 0;
    }
}
