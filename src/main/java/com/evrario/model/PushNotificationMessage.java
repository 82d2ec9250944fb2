/*
 * Plain mutable holder with no parsing of its own. Each field stays null, or 0 for the unread
 * count, until its setter is called, so readers must allow for fields the push did not carry.
 */
package com.evrario.model;

/**
 * The fields of one push message, filled from the GCM extras by GcmIntentService. Not JSON.
 */
public class PushNotificationMessage {
    private String title;
    private String lastMessage;
    private String type;
    /**
     * Kept as the raw string from the extras; nothing here turns it into a date.
     */
    private String lastMessageSendDate;
    /**
     * Set but never read back through this class, since it has no getter.
     */
    private int numberOfUnreadMessages;
    private String userHref;
    private String body;
    /**
     * Like the unread count, it has a setter and no getter here.
     */
    private String userId;

    public PushNotificationMessage() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastMessageSendDate() {
        return lastMessageSendDate;
    }

    public void setLastMessageSendDate(String lastMessageSendDate) {
        this.lastMessageSendDate = lastMessageSendDate;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public String getUserHref() {
        return userHref;
    }

    public void setUserHref(String userHref) {
        this.userHref = userHref;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
