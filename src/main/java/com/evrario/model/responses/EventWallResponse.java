/*
 * Wraps an event wall reply in two levels. The outer count, previous and next URLs sit beside a
 * data object, an EventWallResponseChild, that holds its own count, URLs and the post list. The
 * event id is local and set by the caller.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventWallResponse
{

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public String getNextUrl()
	{
		return nextUrl;
	}

	public void setNextUrl(String nextUrl)
	{
		this.nextUrl = nextUrl;
	}

	public EventWallResponseChild getData()
	{
		return data;
	}

	public void setData(EventWallResponseChild data)
	{
		this.data = data;
	}

	@Expose
	@SerializedName("count")
	private int count;

	@Expose
	@SerializedName("previous_url")
	private String previousUrl;

	@Expose
	@SerializedName("next_url")
	private String nextUrl;

	/**
	 * Has no initializer, so it is null when the reply lacks a data key and getData callers must
	 * check it.
	 */
	@Expose
	@SerializedName("data")
	private EventWallResponseChild data;

	private transient String eventID;

	public String getPreviousUrl()
	{
		return previousUrl;
	}

	public void setPreviousUrl(String previousUrl)
	{
		this.previousUrl = previousUrl;
	}

	public String getEventID()
	{
		return eventID;
	}

	public void setEventID(String eventID)
	{
		this.eventID = eventID;
	}

}
