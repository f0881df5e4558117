/*
 * Gson data model for a user record. Each field's @SerializedName fixes the JSON key Gson reads
 * and writes, so a Java field can be renamed without changing the JSON, while editing an
 * annotation string changes the wire format. @Expose only takes effect when the Gson instance is
 * built to exclude fields without it. The class relies on the implicit no-argument constructor and
 * plain accessors, with no validation.
 */
package com.renvatro.android.vigicontrol.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserAccount {

    /**
     * Numeric fields are boxed Integers, so a key that is absent or null in the JSON leaves them
     * null rather than 0, and unboxing one without a check throws NullPointerException.
     */
    @SerializedName("usu_iid")
    @Expose
    private Integer usuIid;
    @SerializedName("usu_icodigo")
    @Expose
    private Integer usuIcodigo;
    @SerializedName("usu_cnombre")
    @Expose
    private String usuCnombre;
    @SerializedName("usu_cclave")
    @Expose
    private String usuCclave;
    /**
     * Id and Name use capitalised keys, unlike the usu_-prefixed keys around them.
     */
    @SerializedName("Id")
    @Expose
    private Integer id;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("usu_cmetadata")
    @Expose
    private String usuCmetadata;
    @SerializedName("usu_iidcuenta")
    @Expose
    private Integer usuIidcuenta;
    @SerializedName("usu_cidextendido")
    @Expose
    private String usuCidextendido;
    @SerializedName("usu_mobservacion")
    @Expose
    private String usuMobservacion;
    /**
     * Typed Object, so Gson fills it with whatever the JSON holds: a String, a Double for any
     * number, a Boolean, a map or list for nested values, or null.
     */
    @SerializedName("usu_cidentificacion")
    @Expose
    private Object usuCidentificacion;
    @SerializedName("usu_teliid")
    @Expose
    private Integer usuTeliid;
    @SerializedName("usu_ntipo")
    @Expose
    private Integer usuNtipo;
    @SerializedName("usu_cimagen")
    @Expose
    private String usuCimagen;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsuCclave() {
        return usuCclave;
    }

    public void setUsuCclave(String usuCclave) {
        this.usuCclave = usuCclave;
    }

    /**
     * Callers must check the runtime type before casting this value, since it follows the JSON
     * shape.
     */
    public Object getUsuCidentificacion() {
        return usuCidentificacion;
    }

    public void setUsuCidentificacion(Object usuCidentificacion) {
        this.usuCidentificacion = usuCidentificacion;
    }

    public String getUsuCidextendido() {
        return usuCidextendido;
    }

    public void setUsuCidextendido(String usuCidextendido) {
        this.usuCidextendido = usuCidextendido;
    }

    public String getUsuCimagen() {
        return usuCimagen;
    }

    public void setUsuCimagen(String usuCimagen) {
        this.usuCimagen = usuCimagen;
    }

    public String getUsuCmetadata() {
        return usuCmetadata;
    }

    public void setUsuCmetadata(String usuCmetadata) {
        this.usuCmetadata = usuCmetadata;
    }

    public String getUsuCnombre() {
        return usuCnombre;
    }

    public void setUsuCnombre(String usuCnombre) {
        this.usuCnombre = usuCnombre;
    }

    public Integer getUsuIcodigo() {
        return usuIcodigo;
    }

    public void setUsuIcodigo(Integer usuIcodigo) {
        this.usuIcodigo = usuIcodigo;
    }

    public Integer getUsuIid() {
        return usuIid;
    }

    public void setUsuIid(Integer usuIid) {
        this.usuIid = usuIid;
    }

    public Integer getUsuIidcuenta() {
        return usuIidcuenta;
    }

    public void setUsuIidcuenta(Integer usuIidcuenta) {
        this.usuIidcuenta = usuIidcuenta;
    }

    public String getUsuMobservacion() {
        return usuMobservacion;
    }

    public void setUsuMobservacion(String usuMobservacion) {
        this.usuMobservacion = usuMobservacion;
    }

    public Integer getUsuNtipo() {
        return usuNtipo;
    }

    public void setUsuNtipo(Integer usuNtipo) {
        this.usuNtipo = usuNtipo;
    }

    public Integer getUsuTeliid() {
        return usuTeliid;
    }

    public void setUsuTeliid(Integer usuTeliid) {
        this.usuTeliid = usuTeliid;
    }

}
