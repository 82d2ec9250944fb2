/*
 * Gson target for one conversation's messages; getConversation returns null when the reply has no
 * conversation key.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.evrario.model.Conversation;

/**
 * Reply of GET {userHref}/messages: {"conversation":{"messages":[...],"rel":{"next"}}}.
 */
public class ConversationResponse {

	@Expose
	private Conversation conversation;

	public Conversation getConversation() {
		return conversation;
	}
}
