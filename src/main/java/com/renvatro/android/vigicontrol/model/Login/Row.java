package com.renvatro.android.vigicontrol.model.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One smarttrackuserlogin row. codigo "1" means the password was right; usu_ntipo is the user
 * type (1 superior, 2 normal, 3 low). Numbers in the JSON are read as strings.
 */
public class Row {

    @SerializedName("codigo")
    @Expose
    private String codigo;
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("usuIdkey")
    @Expose
    private String usuIdkey;
    @SerializedName("usu_ntipo")
    @Expose
    private String usuNtipo;

    public String getCodigo() {
        return codigo;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsuIdkey() {
        return usuIdkey;
    }

    public String getUsuNtipo() {
        return usuNtipo;
    }
}
