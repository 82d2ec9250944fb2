/*
 * Inner page of an event wall reply, holding a count, previous and next page URLs and the posts
 * themselves. It has its own transient event id, separate from the one on the enclosing
 * EventWallResponse.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventWallResponseChild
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

	public ArrayList<EventWallPost> getData()
	{
		return data;
	}

	public void setData(ArrayList<EventWallPost> data)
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
	 * Starts as an empty list, so a reply without a data key still gives callers a non-null list
	 * to iterate.
	 */
	@Expose
	@SerializedName("data")
	private ArrayList<EventWallPost> data = new ArrayList<EventWallPost>();

	/**
	 * Transient and never read from JSON; it stays null unless setEventID is called.
	 */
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
