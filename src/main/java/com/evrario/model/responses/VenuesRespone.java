/*
 * Reads a rel object and a venue list from a Gson-parsed reply. Both are read-only here and null
 * if the reply lacks them.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.evrario.model.Rel;
import com.evrario.model.Venue;

import java.util.ArrayList;

public class VenuesRespone {

	@Expose
	private Rel rel;

	@Expose
	private ArrayList<Venue> venues;

	public Rel getRel() {
		return rel;
	}

	public ArrayList<Venue> getVenues() {
		return venues;
	}

}
