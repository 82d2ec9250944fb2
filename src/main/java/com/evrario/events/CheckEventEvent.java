/*
 * Bundles two PwalEventData values, fbLocalEvent and serverEvent, with four independent boolean
 * flags.
 */
package com.evrario.events;

import com.evrario.model.PwalEventData;

public class CheckEventEvent {

    public PwalEventData fbLocalEvent;
    public PwalEventData serverEvent;
    public boolean success;
    public boolean error;
    public boolean exists;
    public boolean deleted;

    /**
     * Parameters arrive as success, error, exists, deleted; the assignment order differs, but each
     * value reaches its own field.
     */
    public CheckEventEvent(PwalEventData fbLocalEvent, PwalEventData serverEvent, boolean success, boolean error, boolean exists, boolean deleted) {
        this.fbLocalEvent = fbLocalEvent;
        this.serverEvent = serverEvent;
        this.success = success;
        this.exists = exists;
        this.error = error;
        this.deleted = deleted;
    }
}
