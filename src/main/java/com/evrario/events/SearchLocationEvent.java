/*
 * Wraps an array of LocationSuggestion, stored by reference as passed to the constructor.
 */
package com.evrario.events;

import com.evrario.model.LocationSuggestion;

public class SearchLocationEvent {

	public LocationSuggestion[] locations;
	
	public SearchLocationEvent(LocationSuggestion[] locations) {
		this.locations = locations;
	}
}
