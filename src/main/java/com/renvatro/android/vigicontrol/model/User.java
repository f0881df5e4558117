package com.renvatro.android.vigicontrol.model;

/**
 * The logged-in user. Stored in the SQLite user table and, through Gson, in the last-user
 * preference, so its fields are its only state.
 */
public class User {

    private String id;
    private String user;
    private String pass;
    private int type;

    public User(String id, String user, String pass, int type) {
        this.id = id;
        this.user = user;
        this.pass = pass;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * The id as a number, as events send it.
     */
    public long getNumericId() {
        return Long.parseLong(id);
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public int getType() {
        return type;
    }
}
