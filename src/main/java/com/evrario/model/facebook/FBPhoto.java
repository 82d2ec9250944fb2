/*
 * Pairs a large and a small image URL for one photo. The constructor takes the large URL first.
 */
package com.evrario.model.facebook;

public class FBPhoto {

	private String smallURL;
	private String largeURL;

	public FBPhoto(String largeURL, String smallURL) {
		super();
		this.largeURL = largeURL;
		this.smallURL = smallURL;
	}

	public String getSmallURL() {
		return smallURL;
	}

	public String getLargeURL() {
		return largeURL;
	}

}
