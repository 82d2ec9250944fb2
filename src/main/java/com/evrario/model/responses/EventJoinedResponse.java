/*
 * Bundles an event's data with whether the join request succeeded and whether it is now joined, as
 * public mutable fields set by the constructor.
 */
package com.evrario.model.responses;

import com.evrario.model.PwalEventData;

public class EventJoinedResponse
{

	public boolean success;
	public boolean joined;
	public PwalEventData fbLocalEvent;

	public EventJoinedResponse(PwalEventData fbLocalEvent, boolean success, boolean joined)
	{
		this.fbLocalEvent = fbLocalEvent;
		this.success = success;
		this.joined = joined;
	}

}
