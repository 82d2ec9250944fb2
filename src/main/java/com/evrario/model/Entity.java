package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.evrario.model.db.Message;

/**
 * Request wrapper sent to the API: {"user":...}, {"photo":...}, {"message":...} or {"review":...}.
 * Unset parts stay null and are left out of the JSON.
 */
public class Entity {
    @Expose
    private User user;

    @Expose
    private Photo photo;

    @Expose
    private Message message;

    @Expose
    private Review review;

    public Entity() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setReview(Review review) {
        this.review = review;
    }
}
