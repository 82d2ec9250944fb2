/*
 * Holds the user's current city name and country as parsed by Gson; country has no setter, so only
 * deserialization fills it.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * User.currently_in: {"name","country"}.
 */
public class CurrentLocation implements Serializable {
    @Expose
    private String name;

    @Expose
    private String country;

    public CurrentLocation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }
}
