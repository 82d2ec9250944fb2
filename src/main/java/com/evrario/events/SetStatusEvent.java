package com.evrario.events;

import com.evrario.model.responses.PwalResponse;

// After we've updated our status, or cleared it
public class SetStatusEvent {

    public PwalResponse response;
    public boolean clearStatus;

    /**
     * clearStatus tells a cleared status apart from an update, since both use the same response
     * type.
     */
    public SetStatusEvent(PwalResponse response, boolean clearStatus) {
        this.response = response;
        this.clearStatus = clearStatus;
    }

}
