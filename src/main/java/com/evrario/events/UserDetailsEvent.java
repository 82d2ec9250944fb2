/*
 * Wraps one PwalResponse in a public field set by the constructor.
 */
package com.evrario.events;

import com.evrario.model.responses.PwalResponse;

public class UserDetailsEvent {
    public PwalResponse response;
    public UserDetailsEvent(PwalResponse response) {
        this.response = response;
    }
}
