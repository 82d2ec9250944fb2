/*
 * Carries a home town's ID and name together with a success flag, all stored as public fields.
 */
package com.evrario.events;

// When user edits their home town
public class HomeTownSetEvent {

    public String newHomeTownID;
    public String newHomeTownName;
    public boolean success;

    public HomeTownSetEvent(String newHomeTownID, String newHomeTownName, boolean success) {
        this.newHomeTownID = newHomeTownID;
        this.newHomeTownName = newHomeTownName;
        this.success = success;
    }

}
