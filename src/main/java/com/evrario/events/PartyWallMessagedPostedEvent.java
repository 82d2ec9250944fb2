/*
 * Pairs a PwalEvent with a success flag in public fields assigned by the constructor.
 */
package com.evrario.events;

import com.evrario.model.PwalEvent;

public class PartyWallMessagedPostedEvent {

    public PwalEvent event;
    public boolean success;

    public PartyWallMessagedPostedEvent(PwalEvent event, boolean success) {
        this.event = event;
        this.success = success;
    }

}
