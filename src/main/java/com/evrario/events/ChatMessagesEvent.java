/*
 * Carries a list of Message objects with two add-direction flags and a nextRel string.
 */
package com.evrario.events;

import com.evrario.model.db.Message;

import java.util.ArrayList;

public class ChatMessagesEvent {

    public ArrayList<Message> messages;
    public boolean isAdditiveNew;
    public boolean isAdditiveOld;
    public String nextRel;

    /**
     * isAddMessageNew and isAddMessageOld fill isAdditiveNew and isAdditiveOld; the list reference
     * is stored as passed.
     */
    public ChatMessagesEvent(ArrayList<Message> msgs, boolean isAddMessageNew, boolean isAddMessageOld, String nextRel) {
        this.messages = msgs;
        this.isAdditiveNew = isAddMessageNew;
        this.isAdditiveOld = isAddMessageOld;
        this.nextRel = nextRel;
    }
}
