/*
 * Makes an existing image the user's profile photo on the server. On success the returned photo's
 * uri is saved to shared preferences and a NewProfilePictureEvent with the photo is posted. A null
 * response, a response without a photo, or a cancellation each post the event with null, so
 * listeners read null as failure. UploadPhotoJob queues this job after a successful upload.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.events.NewProfilePictureEvent;
import com.evrario.model.Entity;
import com.evrario.model.Photo;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

/**
 * Job for setting a Profile image
 */
public class SetProfilePictureJob extends BaseJob {
    private EditProfileImagesAdapter.ProfileImage profileImage;
    public static final String TAG = "SetProfilePictureJob";

    public SetProfilePictureJob(EditProfileImagesAdapter.ProfileImage profileImage) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.profileImage = profileImage;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The image is wrapped as a Photo inside an Entity, which is the object setAsProfilePhoto
        // sends.
        Photo photo = new Photo(profileImage);
        Entity entity = new Entity();
        entity.setPhoto(photo);
        PwalResponse response = PWALServerApi.setAsProfilePhoto(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), entity);
        if (response != null && response.getPhoto() != null) {
            // set to shared Preferences
            LogicUtil.setUserProfilePictureUrlToSharedPreferences(getApplicationContext(), response.getPhoto().getUri());

            // set eventBus
            MyApplicationContext.eventBus.post(new NewProfilePictureEvent(response.getPhoto()));
        } else {
            MyApplicationContext.eventBus.post(new NewProfilePictureEvent(null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(TAG, "onCancel fired");
        // Cancellation, including when the queue gives up after failed runs, reports null just
        // like a failed response.
        MyApplicationContext.eventBus.post(new NewProfilePictureEvent(null));
    }
}
