/*
 * Pairs a Message with a server ID string in public, non-final fields set by the constructor.
 */
package com.evrario.events;

import com.evrario.model.db.Message;

public class ChatMessageConfirmedEvent {

    public Message message;
    public String serverID;

    public ChatMessageConfirmedEvent(Message message, String serverID) {
        this.message = message;
        this.serverID = serverID;
    }

}
