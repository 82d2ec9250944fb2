/*
 * Sends the given list of photo ids to the server's reorder call with the stored auth token and
 * user href. The reply is not checked and no event is posted.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.Priority;

import java.util.ArrayList;

public class ReOrderPhotosJob extends BaseJob {

    public static final String TAG = "ReOrderPhotosJob";

    private ArrayList<String> ids;

    public ReOrderPhotosJob(ArrayList<String> ids) {
        super(new Params(Priority.MEDIUM).requireNetwork().addTags(TAG));
        // The list is kept by reference, so changes the caller makes before the job runs show up
        // in the request.
        this.ids = ids;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        PWALServerApi.reorderPhotos(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), LogicUtil.getUserHrefFromSharedPreferences(getApplicationContext()), ids);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(TAG, "onCancel fired");
    }

}
