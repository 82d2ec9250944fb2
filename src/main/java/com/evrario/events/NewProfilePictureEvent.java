/*
 * Wraps one Photo in a public field set by the constructor.
 */
package com.evrario.events;

import com.evrario.model.Photo;

public class NewProfilePictureEvent {

	public Photo photo;
	
	public NewProfilePictureEvent(Photo photo) {
		this.photo = photo;
	}
}
