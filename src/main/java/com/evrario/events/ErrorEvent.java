/*
 * Abstract base holding an error message that subclasses pass up through the constructor.
 */
package com.evrario.events;

public abstract class ErrorEvent {

    public String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
