/*
 * Holds one page of event participants parsed by Gson, with a count, previous and next page URLs
 * and the participant list. It also carries an event id that is not read from JSON and must be set
 * by the caller to tie the page to its event.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventParticipantsResponse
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

	public ArrayList<EventParticipant> getData()
	{
		return data;
	}

	public void setData(ArrayList<EventParticipant> data)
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
	 * Starts as an empty list, so a reply without a data key still yields a non-null list.
	 */
	@Expose
	@SerializedName("data")
	private ArrayList<EventParticipant> data = new ArrayList<EventParticipant>();

	/**
	 * Transient, so Gson and Java serialization both skip it; setEventID is its only source.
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
