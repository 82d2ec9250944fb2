package com.evrario.server;

/**
 * User name and password of the basic Authorization header sent with every request.
 */
public class AuthHeader {

    private final String userName;
    private final String password;

    public AuthHeader(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
