/*
 * Carries one integer amount in a public, non-final field.
 */
package com.evrario.events;

public class IncrementUnreadMessagesEvent {
    public int amount;

    public IncrementUnreadMessagesEvent(int amount) {
        this.amount = amount;
    }
}
