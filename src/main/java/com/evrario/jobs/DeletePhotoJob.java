/*
 * Deletes one profile photo on the server at the highest priority and reports the result on the
 * shared event bus as a PhotoDeletedEvent. The event carries the same photo object and a success
 * flag. onCancel also posts a failure for that photo, so listeners still hear back when the queue
 * gives up on the job.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.events.PhotoDeletedEvent;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class DeletePhotoJob extends BaseJob {
    public static final String TAG = "DeletePhotoJob";
    private EditProfileImagesAdapter.ProfileImage photo;

    public DeletePhotoJob(EditProfileImagesAdapter.ProfileImage photo) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.photo = photo;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        PwalResponse response = PWALServerApi.deletePhoto(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), photo.href);
        // Only status 200 counts as deleted; any other code or a null response is posted as a
        // failure.
        if (response != null && response.getStatusCode() == 200) {
            MyApplicationContext.eventBus.post(new PhotoDeletedEvent(photo, true));
        } else {
            MyApplicationContext.eventBus.post(new PhotoDeletedEvent(photo, false));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(TAG, "onCancel fired");
        // Without this post, a listener waiting on this photo would get no result when the job is
        // dropped.
        MyApplicationContext.eventBus.post(new PhotoDeletedEvent(photo, false));
    }
}
