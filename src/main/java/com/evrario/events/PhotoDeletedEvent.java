/*
 * Pairs an EditProfileImagesAdapter.ProfileImage with a success flag, so this type depends on that
 * adapter's nested class.
 */
package com.evrario.events;

import com.evrario.adapters.EditProfileImagesAdapter;

public class PhotoDeletedEvent {

    public EditProfileImagesAdapter.ProfileImage photo;
    public boolean success;

    public PhotoDeletedEvent(EditProfileImagesAdapter.ProfileImage photo, boolean success) {
        this.photo = photo;
        this.success = success;
    }

}
