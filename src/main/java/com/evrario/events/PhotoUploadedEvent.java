/*
 * Carries a Photo, an avatar-upload flag and a success flag, all final, so each value is fixed at
 * construction.
 */
package com.evrario.events;

import com.evrario.model.Photo;

public class PhotoUploadedEvent {

	public final Photo photo;
	public final boolean isAvatarUpload;
	public final boolean success;
	
	public PhotoUploadedEvent(Photo photo, boolean isAvatarUpload, boolean success) {
		this.photo = photo;
		this.isAvatarUpload = isAvatarUpload;
		this.success = success;
	}
}
