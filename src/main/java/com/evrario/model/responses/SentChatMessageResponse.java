/*
 * Gson target for the send reply; getMessage gives the parsed db Message, or null when the key is
 * absent.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.evrario.model.db.Message;

/**
 * Reply of POST {userHref}/messages: {"message":{"id","sent_at","body",...}}.
 */
public class SentChatMessageResponse {

	@Expose
	private Message message;

	public Message getMessage() {
		return message;
	}
}
