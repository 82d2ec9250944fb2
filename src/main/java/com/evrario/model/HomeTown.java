/*
 * Serializable so it can travel with a serialized User; name and country are plain strings, null
 * when absent from the JSON.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * User.hometown: {"name","country"}, filled only by deserialization.
 */
public class HomeTown implements Serializable {
    @Expose
    private String name;

    @Expose
    private String country;

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }
}
