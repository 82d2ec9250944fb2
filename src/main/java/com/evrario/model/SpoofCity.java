/*
 * City record nested in Settings as spoof_city; its country, name and _id come only from
 * deserialization, and getID returns _id.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Settings.spoof_city
 */

public class SpoofCity implements Serializable {

    @Expose
    private String country;

    @Expose
    private String name;

    @Expose
    private String _id;

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return _id;
    }
}
