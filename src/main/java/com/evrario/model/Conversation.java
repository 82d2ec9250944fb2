/*
 * Gson model of one chat conversation: either a list of messages or a single message, an unread
 * count, a paging link and the last message's text and send time as raw strings. The inner With
 * holds the other participant, builds a badge-decorated display name through EmojiHelper, falls
 * back to User.idFromHref when its id is empty, and can be turned into a minimal User. No field is
 * derived from another; every value comes from deserialization or a setter.
 */
package com.evrario.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.evrario.model.db.Message;
import com.evrario.util.EmojiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Model for a Conversation that remembers the state of conversation and can provide a preview of it to show before opening.
 */

public class Conversation {
    /**
     * Pattern letter Z expects a numeric offset such as +0200; this shared formatter is not used
     * inside this class.
     */
    public static final SimpleDateFormat FROM_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Non-static inner class, so creating a With in code needs an enclosing Conversation instance.
     */
    public class With {
        @Expose
        private String id;

        @Expose
        private String name;

        @Expose
        private String picture;

        @Expose
        private String href;

        @Expose
        private String rank;

        @Expose
        private boolean is_online = false;

        @Expose
        private boolean is_champion = false;

        @Expose
        private boolean is_verified = false;
        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getName() {
            return name;
        }

        public String getNameVerified() {
            // Picks the suffix by the two flags: both give a check mark then a trophy, verified
            // alone a check mark, champion alone a trophy, neither the plain name.
            if (is_verified && is_champion) {
                return EmojiHelper.add(name, " ✔️\uD83C\uDFC6️");
            } else if (is_verified) {
                return EmojiHelper.add(name, " ✔️");
            } else if (is_champion) {
                return EmojiHelper.add(name, " \uD83C\uDFC6");
            }
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getIdFromHref() {
            // Prefers the explicit id; when it is null or empty the id is parsed from href, so
            // "/2.0/users/abc" gives "abc".
            return (TextUtils.isEmpty(id)) ? User.idFromHref(href) : id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRank() {
            return rank;
        }

        public boolean isSuperLocal() {
            // Case-insensitive match against User.RANK_SUPER_LOCAL; a null or empty rank gives
            // false.
            return (getRank() != null) && (getRank().equalsIgnoreCase(User.RANK_SUPER_LOCAL));
        }

        public boolean isOnline() {
            return is_online;
        }

        public boolean isChampion() {
            return is_champion;
        }

        public void setRank(String rank) {
            this.rank = rank;
        }

        public void setIs_online(boolean is_online) {
            this.is_online = is_online;
        }

        public void setIs_champion(boolean is_champion) {
            this.is_champion = is_champion;
        }

        /**
         * Reads the same field as isChampion.
         */
        public boolean isIs_champion() {
            return is_champion;
        }

        public boolean isIs_verified() {
            return is_verified;
        }

        public void setIs_verified(boolean is_verified) {
            this.is_verified = is_verified;
        }

        public User toUser() {
            // The id comes only from href, so a With with an id but an empty href yields a User
            // with a null id; rank, online and badge flags are not copied.
            User user = new User();
            user.setId(User.idFromHref(href));
            user.setPicture(picture);
            user.setName(name);
            return user;
        }
    }

    @Expose
    private ArrayList<Message> messages;

    @Expose
    private Message message;

    @Expose
    private int unread_messages;

    @Expose
    private With with;

    @Expose
    private String href;

    @Expose
    private Rel rel;

    @Expose
    private String last_message;

    @Expose
    private String last_message_sent_at;

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getLast_message_sent_at() {
        return last_message_sent_at;
    }

    public void setLast_message_sent_at(String last_message_sent_at) {
        this.last_message_sent_at = last_message_sent_at;
    }

    public int getUnreadMessages() {
        return unread_messages;
    }

    public boolean hasUnreadMessages() {
        // Any non-zero count, including a negative one, counts as unread; a missing count is 0.
        return getUnreadMessages() != 0;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public With getWith() {
        return with;
    }

    public void setWith(With with) {
        this.with = with;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Rel getRel() {
        // Read-only; rel is only filled by deserialization and may be null.
        return rel;
    }
}
