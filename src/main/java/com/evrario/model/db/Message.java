/*
 * Models one chat message. Sender, recipient, body, send time, server id, other-party id and type
 * are mapped from JSON by Gson, alongside local-only state: a database id, an unconfirmed flag and
 * app-link data. Helper methods interpret these fields. A sender of "them" marks the other party,
 * the type string drives the location and supported checks, and hasSameDate compares send times
 * through Conversation's shared date format.
 */
package com.evrario.model.db;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrario.model.Conversation;

import java.io.Serializable;
import java.text.ParseException;

public class Message implements Serializable
{
	private static final long serialVersionUID = 5663649598124411194L;
	public static final String TYPE_VENUE = "venue";
	public static final String TYPE_LOCATION = "location";

	/**
	 * This array is empty, so isSupportedMessageType's loop never matches and only a null or empty
	 * type counts as supported.
	 */
	public static final String[] MSG_TYPES_NO_MAPS = {};
	public static final String[] MSG_TYPES = {TYPE_LOCATION, TYPE_VENUE};

	@Expose
	@SerializedName("from")
	private String fromName;

	@Expose
	@SerializedName("to")
	private String toName;

	@Expose
	private String body;

	@Expose
	private String sent_at;

	@Expose
	@SerializedName("id")
	private String serverID;

	@Expose
	private String otherPersonId;

	@Expose
	private String message_type;

	private Long id = null;

	/**
	 * The transient link fields are left out of Java serialization and of Gson's default handling,
	 * so they must be set again after a message is restored.
	 */
	private transient boolean hasAppLink = false;

	private transient String appLink = null;

	private boolean unconfirmed = false;

	public String getFrom()
	{
		return fromName;
	}

	public void setFrom(String fromName)
	{
		this.fromName = fromName;
	}

	public String getTo()
	{
		return toName;
	}

	public void setTo(String toName)
	{
		this.toName = toName;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getSent_at()
	{
		return sent_at;
	}

	public void setSent_at(String sent_at)
	{
		this.sent_at = sent_at;
	}

	public String getOtherPersonId()
	{
		return otherPersonId;
	}

	public void setOtherPersonId(String otherPersonId)
	{
		this.otherPersonId = otherPersonId;
	}

	/**
	 * Any sender other than "them" (ignoring case) counts as from you, including an empty string.
	 * A null sender throws NullPointerException.
	 */
	public boolean isFromYou()
	{
		if(getFrom().equalsIgnoreCase("them"))
			return false;
		else
			return true;
	}

	public boolean isUnConfirmed() {
		return unconfirmed;
	}
	
	public boolean isConfirmed() {
		return !unconfirmed;
	}

	public void setUnConfirmed(boolean unconfirmed) {
		this.unconfirmed = unconfirmed;
	}


	public String getServerID()
	{
		return serverID;
	}

	public void setServerID(String serverID)
	{
		this.serverID = serverID;
	}

	/**
	 * Parses both send times with the same format and compares millisecond instants exactly. Two
	 * strings for the same moment match, while different times on one calendar day do not. A null
	 * or unparseable time throws.
	 */
	public static boolean hasSameDate(Message chat1, Message chat2) throws ParseException
	{
		return Conversation.FROM_DATE_FORMAT.parse(chat1.getSent_at()).getTime()
				== Conversation.FROM_DATE_FORMAT.parse(chat2.getSent_at()).getTime();
	}

	public boolean isLocation()
	{
		// Matches the literal strings equal to TYPE_LOCATION and TYPE_VENUE, ignoring case, so
		// "Venue" counts but a null type does not.
		return message_type != null && (message_type.equalsIgnoreCase("location") || message_type.equalsIgnoreCase("venue"));
	}

	public void setMessageType(String message_type)
	{
		this.message_type = message_type;
	}

	public String getMessageType()
	{
		return message_type;
	}

	/**
	 * Returns true for a null or empty type. Otherwise it returns true only if the type is exactly
	 * equal (case-sensitive) to an entry of MSG_TYPES_NO_MAPS.
	 */
	public boolean isSupportedMessageType()
	{
		if (TextUtils.isEmpty(message_type))
		{
			return true;
		}

		for(int i=0; i < Message.MSG_TYPES_NO_MAPS.length; i++)
		{
			if (Message.MSG_TYPES_NO_MAPS[i].equals(message_type))
			{
				return true;
			}
		}

		return false;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public boolean isHasAppLink()
	{
		return hasAppLink;
	}

	public void setHasAppLink(boolean hasAppLink)
	{
		this.hasAppLink = hasAppLink;
	}

	public String getAppLink()
	{
		return appLink;
	}

	public void setAppLink(String appLink)
	{
		this.appLink = appLink;
	}
}
