/*
 * Read-only picture and name pair; with no setters, only deserialization fills its fields.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MutualItem implements Serializable {
    @Expose
    private String picture;
    @Expose
    private String name;

    public String getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }
}
