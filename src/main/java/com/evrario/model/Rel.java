/*
 * Paging link holder whose next value comes only from the JSON.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Rel implements Serializable {

    @Expose
    private String next;

    public String getNext() {
        return next;
    }
}
