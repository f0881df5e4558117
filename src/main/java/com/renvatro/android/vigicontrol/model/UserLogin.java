package com.renvatro.android.vigicontrol.model;

/**
 * A user who has logged in on this device, kept in the user_login table for offline login.
 * loginString is the login answer as JSON, read back for the user type.
 */
public class UserLogin {

    private String id;
    private String user;
    private String pass;
    private String loginString;

    public UserLogin(String id, String user, String pass, String loginString) {
        this.id = id;
        this.user = user;
        this.pass = pass;
        this.loginString = loginString;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getLoginString() {
        return loginString;
    }
}
