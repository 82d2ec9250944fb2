/*
 * Profile details of a user as six free-text fields (bars, live music, marital status, smoking,
 * clubs, drinks), stored as the JSON strings are received, with plain getters and setters and no
 * validation or conversion. User holds one of these as details.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Detail implements Serializable {

    @Expose
    private String bars;
    @Expose
    private String live_music;
    @Expose
    private String marital_status;
    @Expose
    private String smokes;
    @Expose
    private String clubs;
    @Expose
    private String drinks;

    /**
     * All fields start null until a setter or deserialization fills them.
     */
    public Detail() {
    }

    public String getBars() {
        return bars;
    }

    public void setBars(String bars) {
        this.bars = bars;
    }

    public String getLive_music() {
        return live_music;
    }

    public void setLive_music(String live_music) {
        this.live_music = live_music;
    }

    public String getMarital_status() {
        return marital_status;
    }

    public void setMarital_status(String marital_status) {
        this.marital_status = marital_status;
    }

    public String getSmokes() {
        return smokes;
    }

    public void setSmokes(String smokes) {
        this.smokes = smokes;
    }

    public String getClubs() {
        return clubs;
    }

    public void setClubs(String clubs) {
        this.clubs = clubs;
    }

    public String getDrinks() {
        return drinks;
    }

    public void setDrinks(String drinks) {
        this.drinks = drinks;
    }
}
