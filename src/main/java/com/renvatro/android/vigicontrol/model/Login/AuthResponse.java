package com.renvatro.android.vigicontrol.model.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of smarttrackuserlogin: {"rows":[Row]}. A missing rows member reads as an empty list.
 */
public class AuthResponse {

    @SerializedName("rows")
    @Expose
    private List<Row> rows;

    public List<Row> getRows() {
        return rows != null ? rows : new ArrayList<Row>();
    }
}
