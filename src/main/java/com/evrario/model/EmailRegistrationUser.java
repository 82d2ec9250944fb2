package com.evrario.model;

/**
 * Sign-up form data carried from SignUpScreen to RegisterEmailUserJob. Not JSON: the job builds
 * the request from these fields. birthday is epoch milliseconds.
 */
public class EmailRegistrationUser {
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public String gender;
    public Long birthday;

    public EmailRegistrationUser(String firstName, String lastName, String email, String password, String gender, Long birthday) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.birthday = birthday;
    }
}
