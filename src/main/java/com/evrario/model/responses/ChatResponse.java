package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrario.model.Conversation;
import com.evrario.model.Rel;

import java.util.ArrayList;

/**
 * Reply of GET /2.0/conversations: {"conversations":[...],"rel":{"next"},"unread_count":n}, where
 * unread_count is the total of unread messages over all conversations (0 when absent).
 */
public class ChatResponse {

	@Expose
	private ArrayList<Conversation> conversations;

	@Expose
	private Rel rel;

	@Expose
	@SerializedName("unread_count")
	private int unreadCount;

	public ArrayList<Conversation> getConversations() {
		return conversations;
	}

	public Rel getRel() {
		return rel;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
}
