/*
 * Wraps one PwalEvent, stored in pwalEvent by the constructor.
 */
package com.evrario.events;

import com.evrario.model.PwalEvent;

public class GotEventDetailsEvent {

    public PwalEvent pwalEvent;

    public GotEventDetailsEvent(PwalEvent event) {
        pwalEvent = event;
    }
}
