/*
 * Pairs a list of Venue objects with a nextRel string, both stored by reference from the
 * constructor.
 */
package com.evrario.events;

import com.evrario.model.Venue;

import java.util.ArrayList;

public class GetVenuesEvent {

    public ArrayList<Venue> venues;
    public String nextRel;

    public GetVenuesEvent(ArrayList<Venue> venues, String nextRel) {
        this.venues = venues;
        this.nextRel = nextRel;
    }
}
