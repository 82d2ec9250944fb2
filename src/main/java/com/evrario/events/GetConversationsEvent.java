/*
 * Carries a list of Conversation objects with an unread-message count, a nextRel string and a
 * first-request flag.
 */
package com.evrario.events;

import com.evrario.model.Conversation;

import java.util.ArrayList;

public class GetConversationsEvent {

    public ArrayList<Conversation> convos;
    public int numUnreadMessages;
    public String nextRel;
    public boolean isFirstRequest;

    /**
     * Parameters conversations and isFirstReq fill convos and isFirstRequest; the list reference
     * is stored as given.
     */
    public GetConversationsEvent(ArrayList<Conversation> conversations, int numUnreadMessages, String nextRel, boolean isFirstReq) {
        convos = conversations;
        this.numUnreadMessages = numUnreadMessages;
        this.nextRel = nextRel;
        this.isFirstRequest = isFirstReq;
    }
}
