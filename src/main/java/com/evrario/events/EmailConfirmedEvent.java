package com.evrario.events;

// Sent after we've checked to see if e-mail is taken or not
public class EmailConfirmedEvent {

    public String email;
    public boolean isAvailable;

    /**
     * The availability applies to this email only, and the flag is stored as given.
     */
    public EmailConfirmedEvent(String email, boolean isAvailabile) {
        this.email = email;
        this.isAvailable = isAvailabile;
    }
}
