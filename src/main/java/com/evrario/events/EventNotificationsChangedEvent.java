/*
 * Pairs a PwalEvent with a success flag in public fields assigned by the constructor.
 */
package com.evrario.events;

import com.evrario.model.PwalEvent;

public class EventNotificationsChangedEvent {

    public PwalEvent event;
    public boolean success;

    public EventNotificationsChangedEvent(PwalEvent event, boolean success) {
        this.event = event;
        this.success = success;
    }

}
