package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A venue: {"id","name","distance","is_featured","location":[lat,lon]}. distance is display text
 * from the server. Serializable because it travels in Intents and in the persisted SetStatusJob.
 */
public class Venue implements Serializable {
    @Expose
    private String id;

    @Expose
    private String name;

    @Expose
    private String distance;

    @Expose
    @SerializedName("is_featured")
    private boolean featured;

    @Expose
    private float[] location;

    public Venue() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistance() {
        return distance;
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * {latitude, longitude}; null when the server sent no location.
     */
    public float[] getLocation() {
        return location;
    }
}
