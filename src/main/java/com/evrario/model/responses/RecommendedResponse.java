/*
 * Gathers three recommendation lists from one reply: broadcast users, events and users under the
 * "sl" key. Each list starts empty, so a missing key leaves an empty list. hasData reports whether
 * anything at all came back.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrario.model.PwalEvent;
import com.evrario.model.User;

import java.util.ArrayList;

/**
 * 
 * This object wraps the response we get from the API.
 */
public class RecommendedResponse {
	@Expose
	@SerializedName("broadcast")
	private ArrayList<User> broadcastUsers = new ArrayList<User>();
	@Expose
	@SerializedName("events")
	private ArrayList<PwalEvent> events = new ArrayList<PwalEvent>();
	/**
	 * Filled from the JSON key "sl".
	 */
	@Expose
	@SerializedName("sl")
	private ArrayList<User> superLocals = new ArrayList<User>();

	public ArrayList<User> getBroadcastUsers() {
		return broadcastUsers;
	}

	public void setBroadcastUsers(ArrayList<User> broadcastUsers) {
		this.broadcastUsers = broadcastUsers;
	}

	public ArrayList<PwalEvent> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<PwalEvent> events) {
		this.events = events;
	}

	public ArrayList<User> getSuperLocals() {
		return superLocals;
	}

	public void setSuperLocals(ArrayList<User> superLocals) {
		this.superLocals = superLocals;
	}

	/**
	 * True if at least one list is non-null and non-empty. For example, two events and empty user
	 * lists give true, while all three empty or null give false.
	 */
	public boolean hasData() {
		return ((broadcastUsers != null && !broadcastUsers.isEmpty())
				|| (events != null && !events.isEmpty()) || (superLocals != null && !superLocals
					.isEmpty()));
	}
}
