/*
 * Uploads an image file with the stored auth and works in one of two modes. With
 * setAsProfilePhotoAfterwards, the default, a returned photo is wrapped as a ProfileImage. It then
 * queues a SetProfilePictureJob and posts a PhotoUploadedEvent, while a failed upload posts
 * nothing. Without it, the server is told to skip setting the profile photo. The outcome is then
 * stored as the login result and posted as a LoginEvent, which is true only if a photo came back.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.events.LoginEvent;
import com.evrario.events.PhotoUploadedEvent;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import java.io.File;

/**
 * Job for uploading a photo file to the server
 */
public class UploadPhotoJob extends BaseJob {

    private File file;
    public static final String TAG = "UploadPhotoJob";
    /**
     * The one-argument constructor keeps this at true.
     */
    private boolean setAsProfilePhotoAfterwards = true;

    public UploadPhotoJob(File file, boolean setAsProfilePhotoAfterwards) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.file = file;
        this.setAsProfilePhotoAfterwards = setAsProfilePhotoAfterwards;
    }

    public UploadPhotoJob(File file) {
        this(file, true);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        uploadFile(file);
    }

    private PwalResponse uploadFile(File imageFile) {
        // A null file ends the job with no request and no event.
        if (imageFile != null) {
            // Sent to the server as skipProfileSet, the inverse of the field.
            boolean skipProfileSet = !setAsProfilePhotoAfterwards;

            PwalResponse response = PWALServerApi.submitUserPhoto(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), imageFile, skipProfileSet);
            boolean wasSucces = false;
            if (response != null && response.getPhoto() != null) {
                wasSucces = true;
                EditProfileImagesAdapter.ProfileImage image = new EditProfileImagesAdapter.ProfileImage(response.getPhoto());
                if (setAsProfilePhotoAfterwards) {
                    // Queued in the background so this job does not wait for it; that job later
                    // posts its own NewProfilePictureEvent.
                    MyApplicationContext.jobManager.addJobInBackground(new SetProfilePictureJob(image));
                    MyApplicationContext.eventBus.post(new PhotoUploadedEvent(response.getPhoto(), true, true));
                }
            }
            // In this mode the login result is stored and posted on failure too, as false.
            if (!setAsProfilePhotoAfterwards) {
                LogicUtil.setLoginSuccessful(getApplicationContext(), wasSucces);
                MyApplicationContext.eventBus.post(new LoginEvent(wasSucces));
            }
        }
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
