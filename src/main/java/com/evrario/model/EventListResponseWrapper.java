package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrario.model.responses.EventListResponse;

/**
 * Reply of GET /2.0/userevents: {"data":{"count","next_url","data":[PwalEvent]}}. The inner
 * page is the EventListResponse that the events screen takes.
 */
public class EventListResponseWrapper {
    @Expose
    @SerializedName("data")
    private EventListResponse data;

    public EventListResponseWrapper() {
    }

    /**
     * Null when the reply has no "data".
     */
    public EventListResponse getData() {
        return data;
    }
}
