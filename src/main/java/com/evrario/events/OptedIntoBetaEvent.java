package com.evrario.events;

// when we opt into the beta app
public class OptedIntoBetaEvent {

    /**
     * Carries no data, so the event type alone is the signal.
     */
    public OptedIntoBetaEvent() {}
}
