/*
 * Pairs a list of Photo objects with a userPhotosHref string, both assigned by the constructor.
 */
package com.evrario.events;

import com.evrario.model.Photo;

import java.util.ArrayList;

public class UserPhotosEvent {

	public ArrayList<Photo> photos;
	public String userPhotosHref;

	public UserPhotosEvent(ArrayList<Photo> p, String userPhotosHref) {
		photos = p;
		this.userPhotosHref = userPhotosHref;
	}
}
