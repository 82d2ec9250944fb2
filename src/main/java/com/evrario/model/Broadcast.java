/*
 * Gson-exposed broadcast message tied to a venue, with an expiry that callers set in hours and
 * that the object keeps in seconds, so the setter and the two expiry getters must be read as one
 * conversion pair.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Broadcast implements Serializable {
    @Expose
    private String message;
    @Expose
    private Venue venue;
    @Expose
    private Integer expires;
    @Expose
    private String venue_id;

    public Broadcast() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getExpires() {
        // A missing expiry (null, for example when absent from the JSON) reads as 0 seconds.
        return expires != null ? expires : 0;
    }

    public int getExpiresInHours() {
        // Integer division truncates, so 5400 seconds gives 1 hour; setExpires(3) stores 10800 and
        // this returns 3 again.
        return (getExpires() / 60 / 60);
    }

    public void setExpires(int expires) {
        this.expires = expires * 60 * 60; //hours to secs
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(String venue_id) {
        this.venue_id = venue_id;
    }
}
