/*
 * Holds one parameter record read from JSON. It has eight text fields, each mapped to its key by
 * @SerializedName. The fields have no @Expose, so a default Gson instance reads and writes all of
 * them. The accessors are plain, and toString prints every field under its JSON key name.
 */
package com.renvatro.android.vigicontrol.model;

import com.google.gson.annotations.SerializedName;

public class GoogleKeyResponse {

    @SerializedName("par_cdescripcion")
    private String parCdescripcion;

    @SerializedName("par_mobservacion")
    private String parMobservacion;

    @SerializedName("par_ccodigo")
    private String parCcodigo;

    @SerializedName("par_cconfig")
    private String parCconfig;

    @SerializedName("par_ivalor")
    private String parIvalor;

    @SerializedName("par_ccategoria")
    private String parCcategoria;

    @SerializedName("par_idKey")
    private String parIdKey;

    @SerializedName("par_cvalor")
    private String parCvalor;

    /**
     * Each setter and getter below only writes or returns its field, with no checks.
     */
    public void setParCdescripcion(String parCdescripcion) {
        this.parCdescripcion = parCdescripcion;
    }

    public String getParCdescripcion() {
        return parCdescripcion;
    }

    public void setParMobservacion(String parMobservacion) {
        this.parMobservacion = parMobservacion;
    }

    public String getParMobservacion() {
        return parMobservacion;
    }

    public void setParCcodigo(String parCcodigo) {
        this.parCcodigo = parCcodigo;
    }

    public String getParCcodigo() {
        return parCcodigo;
    }

    public void setParCconfig(String parCconfig) {
        this.parCconfig = parCconfig;
    }

    public String getParCconfig() {
        return parCconfig;
    }

    public void setParIvalor(String parIvalor) {
        this.parIvalor = parIvalor;
    }

    public String getParIvalor() {
        return parIvalor;
    }

    public void setParCcategoria(String parCcategoria) {
        this.parCcategoria = parCcategoria;
    }

    public String getParCcategoria() {
        return parCcategoria;
    }

    public void setParIdKey(String parIdKey) {
        this.parIdKey = parIdKey;
    }

    public String getParIdKey() {
        return parIdKey;
    }

    public void setParCvalor(String parCvalor) {
        this.parCvalor = parCvalor;
    }

    public String getParCvalor() {
        return parCvalor;
    }

    /**
     * Labels each value with its JSON key rather than its field name, and prints null fields as
     * the word null.
     */
    @Override
    public String toString() {
        return
                "GoogleKeyResponse{" +
                        "par_cdescripcion = '" + parCdescripcion + '\'' +
                        ",par_mobservacion = '" + parMobservacion + '\'' +
                        ",par_ccodigo = '" + parCcodigo + '\'' +
                        ",par_cconfig = '" + parCconfig + '\'' +
                        ",par_ivalor = '" + parIvalor + '\'' +
                        ",par_ccategoria = '" + parCcategoria + '\'' +
                        ",par_idKey = '" + parIdKey + '\'' +
                        ",par_cvalor = '" + parCvalor + '\'' +
                        "}";
    }
}
