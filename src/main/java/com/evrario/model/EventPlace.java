package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PwalEventData.place, as in a Facebook Graph event: {"id","name","location":{...}}. Also parsed
 * by a plain Gson from the Graph reply.
 */
public class EventPlace implements Serializable {
    @Expose
    @SerializedName("id")
    private String placeId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("location")
    private EventLocation location;

    public EventPlace() {
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventLocation getLocation() {
        return location;
    }

    public void setLocation(EventLocation location) {
        this.location = location;
    }
}
