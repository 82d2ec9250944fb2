/*
 * Read-only Gson holder for one wall post. Each @SerializedName ties a field to its JSON key, so
 * renaming a field does not break parsing. There are no setters, so nothing here changes values
 * after parsing, and created stays raw text for callers to parse.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One post on an event wall: {"user_id","name","picture","text","created"}; created uses
 * PwalEventData.DATE_FORMAT (yyyy-MM-dd'T'HH:mm:ssZ).
 */
public class EventWallPost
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
	@SerializedName("text")
	private String text;

	@Expose
	@SerializedName("created")
	private String created;

	public String getUserId()
	{
		return userId;
	}

	public String getName()
	{
		return name;
	}

	public String getPicture()
	{
		return picture;
	}

	public String getText()
	{
		return text;
	}

	public String getCreated()
	{
		return created;
	}

}
