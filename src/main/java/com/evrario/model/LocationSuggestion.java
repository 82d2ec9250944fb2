package com.evrario.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city from the city search: id and display name "City, Country". Parsed with org.json from
 * {"id","name"}.
 */
public class LocationSuggestion {
    private String id;
    private String name;

    public LocationSuggestion(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Throws when "id" or "name" is missing.
     */
    public static LocationSuggestion newInstance(JSONObject jo) throws JSONException {
        return new LocationSuggestion(jo.getString("id"), jo.getString("name"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
