/*
 * Carries a single success flag in a public, mutable field.
 */
package com.evrario.events;

public class EmailLoginSentEvent {

    public boolean isSuccess;

    public EmailLoginSentEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

}
