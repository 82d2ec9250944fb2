/*
 * Carries one boolean, wasSuccess, set by the constructor.
 */
package com.evrario.events;

public class LoginEvent {

    public boolean wasSuccess;

    public LoginEvent(boolean wasSuccess) {
        this.wasSuccess = wasSuccess;
    }
}
