/*
 * Holds one page of events parsed by Gson: a total count, a URL for the next page and the event
 * list. Two local flags travel with the page. featured is transient and so dropped by
 * serialization, while forceRefresh is not transient but has no @Expose.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.evrario.model.PwalEvent;

import java.util.ArrayList;

/**
 * 
 * This object wraps the response we get from the API.
 */
public class EventListResponse {
	@Expose
	private int count;
	@Expose
	private String next_url;
	/**
	 * Has no initializer, so it is null, not empty, when the reply has no data key.
	 */
	@Expose
	private ArrayList<PwalEvent> data;

	private transient boolean featured;
	private boolean forceRefresh;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getNext_url() {
		return next_url;
	}

	public void setNext_url(String next_url) {
		this.next_url = next_url;
	}

	public ArrayList<PwalEvent> getData() {
		return data;
	}

	public void setData(ArrayList<PwalEvent> data) {
		this.data = data;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
}
