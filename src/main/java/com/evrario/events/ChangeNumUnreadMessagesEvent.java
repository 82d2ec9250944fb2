/*
 * Carries one unread-message amount, fixed at construction because the field is final.
 */
package com.evrario.events;

public class ChangeNumUnreadMessagesEvent {
    public final int amount;

    public ChangeNumUnreadMessagesEvent(int amount) {
        this.amount = amount;
    }
}
