/*
 * Wraps one PwalEventData with two per-viewer flags, participation and notifications; all three
 * are Gson-exposed and freely settable.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An event with the state information is_participant and notifications
 */
public class PwalEvent implements Serializable {
    @Expose
    private PwalEventData event;

    /**
     * Primitive flags, so both read false when the JSON omits them.
     */
    @Expose
    private boolean is_participant;

    @Expose
    private boolean notifications;

    public PwalEvent() {
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    /**
     * Accessor keeps the field's underscored name.
     */
    public boolean is_participant() {
        return is_participant;
    }
    public void setIs_participant(boolean is_participant) {
        this.is_participant = is_participant;
    }

    public PwalEventData getEvent() {
        return event;
    }

    public void setEvent(PwalEventData event) {
        this.event = event;
    }
}
