/*
 * Adds a success flag to the error message inherited from ErrorEvent.
 */
package com.evrario.events;

public class EmailRegistrationEvent extends ErrorEvent{

    public boolean isSuccess;

    public EmailRegistrationEvent(boolean isSuccess) {
        // The one-argument form delegates with a null error message.
        this(isSuccess, null);
    }

    public EmailRegistrationEvent(boolean isSuccess, String errorMessage) {
        super(errorMessage);
        this.isSuccess = isSuccess;
    }


}
