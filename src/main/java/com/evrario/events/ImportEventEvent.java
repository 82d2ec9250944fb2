/*
 * Carries an import outcome: a success flag, an error string and a PwalEvent.
 */
package com.evrario.events;

import com.evrario.model.PwalEvent;

public class ImportEventEvent {

    public String error;
    public PwalEvent serverEvent;
    public boolean success;

    /**
     * Argument order (success, err, serverEvent) differs from the field declaration order.
     */
    public ImportEventEvent(boolean success, String err, PwalEvent serverEvent) {
        this.error = err;
        this.serverEvent = serverEvent;
        this.success = success;
    }

}
