/*
 * User settings exchanged through Gson: the constructor fills only the user filter and
 * spoof_city_id, while getSpoofCity reads the spoof_city object that only deserialization sets,
 * and no getter exposes spoof_city_id.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Settings implements Serializable {

    @Expose
    private SpoofCity spoof_city;

    @Expose
    private String spoof_city_id;

    @Expose
    private UserFilter user_filter;

    public Settings(UserFilter user_filter, String spoof_city_id) {
        this.user_filter = user_filter;
        this.spoof_city_id = spoof_city_id;
    }

    public SpoofCity getSpoofCity() {
        return spoof_city;
    }

    public UserFilter getUserFilter() {
        return user_filter;
    }
}
