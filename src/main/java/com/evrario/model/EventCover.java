package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PwalEventData.cover, as in a Facebook Graph event: {"source": image URL}.
 */
public class EventCover implements Serializable {
    @Expose
    @SerializedName("source")
    private String source;

    public String getSource() {
        return source;
    }
}
