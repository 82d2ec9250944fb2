package com.evrario.model.facebook;

import com.google.gson.annotations.Expose;

/**
 * One entry of a Graph photo's "images" array: {"width","height","source"}.
 */
public class ImageResp {

	@Expose
	private int width;

	@Expose
	private int height;

	@Expose
	private String source;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getSource() {
		return source;
	}

}
