package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of an event's participants: {"user_id","name","picture","is_current_user"}. The server
 * sets is_current_user on the caller's own entry. Serializable because lists of it go into
 * Intents.
 */
public class EventParticipant implements Serializable
{

	@Expose
	@SerializedName("user_id")
	private String userId;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("picture")
	private String picture;

	@Expose
	@SerializedName("is_current_user")
	private boolean currentUser;

	public EventParticipant()
	{
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPicture()
	{
		return picture;
	}

	public boolean isCurrentUser()
	{
		return currentUser;
	}

}
