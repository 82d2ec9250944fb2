package com.evrario.model.facebook;

import com.google.gson.annotations.Expose;

/**
 * One entry of the Graph "/me/albums" data: {"id","name"}. url is the cover picture URL, set
 * locally after parsing.
 */
public class Album {

	@Expose
	private String id;

	@Expose
	private String name;

	private String url;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
