/*
 * Carries a list of User objects, a status code, a next link and two flags for pagination and
 * missing-location failure.
 */
package com.evrario.events;

import com.evrario.model.Rel;
import com.evrario.model.User;

import java.util.List;

public class UsersLoadedEvent {

	public List<User> users;
	public int statusCode;
	public String next;
	public boolean isPaginatedRequest;
	public boolean noLocationFailure;
	
	public UsersLoadedEvent(final List<User> users, final int statusCode, final Rel rel, final boolean isPaginatedRequest, final boolean isNoLocationFailure) {
		this.users = users;
		this.statusCode = statusCode;
		// Only the next value is kept from the Rel; a null rel leaves next null instead of
		// throwing.
		this.next = rel != null ? rel.getNext() : null;
		this.isPaginatedRequest = isPaginatedRequest;
		this.noLocationFailure = isNoLocationFailure;
	}
}
