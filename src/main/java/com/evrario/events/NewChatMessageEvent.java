/*
 * Wraps one Message in a final field, so the reference cannot be replaced after construction.
 */
package com.evrario.events;

import com.evrario.model.db.Message;

public class NewChatMessageEvent {

    public final Message pwalMessage;

    public NewChatMessageEvent(Message pwalMessage) {
        this.pwalMessage = pwalMessage;
    }
}
