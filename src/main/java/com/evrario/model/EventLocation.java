/*
 * Serializable so it can travel inside a serialized event. city may be set in code, while latitude
 * and longitude come only from parsed JSON.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * EventPlace.location, as in a Facebook Graph place: {"city","latitude","longitude"}. The
 * coordinates stay null when absent.
 */
public class EventLocation implements Serializable {
    @Expose
    @SerializedName("city")
    private String city;

    /**
     * Boxed Double, so a place without coordinates reads as null rather than 0.0; unboxing it
     * needs a null check.
     */
    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    public EventLocation() {
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
