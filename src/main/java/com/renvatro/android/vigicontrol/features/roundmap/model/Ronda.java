/*
 * Holds one record deserialized by Gson, where each @SerializedName gives the exact JSON key for
 * its field and @Expose keeps the field when Gson is built to require that annotation. Every
 * mapped value is stored as a String, so no number, time or date parsing happens during
 * deserialization and any conversion is left to the code that reads the getters. A key missing
 * from the JSON leaves its field null. The isHeader flag carries neither annotation, is never
 * filled from JSON, starts false and is set only through setHeader.
 */
package com.renvatro.android.vigicontrol.features.roundmap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Plain data holder with one getter and one setter per field and no validation or derived values.
 */
public class Ronda {

    /**
     * Gson matches key names case-sensitively, so "RowNumber" and "Id" must keep their capitals to
     * match the JSON; renaming the Java field is safe while the annotation stays.
     */
    @SerializedName("RowNumber")
    @Expose
    private String rowNumber;

    @SerializedName("Id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * "cuentaId" and "usu_iidcuenta" are distinct keys mapped to separate fields; nothing here
     * keeps them in step.
     */
    @SerializedName("cuentaId")
    @Expose
    private String cuentaId;

    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("routetype")
    @Expose
    private String routetype;

    /**
     * Kept as raw text in whatever format the JSON sends; this class neither checks nor parses it.
     */
    @SerializedName("datestart")
    @Expose
    private String datestart;

    @SerializedName("time")
    @Expose
    private String time;

    /**
     * The four tolerance values are independent strings; nothing here relates them to datestart or
     * time.
     */
    @SerializedName("startbeforetolerance")
    @Expose
    private String startbeforetolerance;

    @SerializedName("startaftertolerance")
    @Expose
    private String startaftertolerance;

    @SerializedName("endbeforetolerance")
    @Expose
    private String endbeforetolerance;

    @SerializedName("endaftertolerance")
    @Expose
    private String endaftertolerance;

    /**
     * Fields from "usu_" keys use camelCase Java names, but only the annotated key decides what
     * Gson reads, so the annotation has to change together with the JSON.
     */
    @SerializedName("usu_iidcuenta")
    @Expose
    private String usuIidcuenta;

    @SerializedName("usu_icodigo")
    @Expose
    private String usuIcodigo;

    @SerializedName("usu_cnombre")
    @Expose
    private String usuCnombre;

    @SerializedName("usu_iid")
    @Expose
    private String usuIid;

    @SerializedName("usu_cclave")
    @Expose
    private String usuCclave;

    @SerializedName("usu_ntipo")
    @Expose
    private String usuNtipo;

    @SerializedName("usu_cimagen")
    @Expose
    private String usuCimagen;

    @SerializedName("usu_mobservacion")
    @Expose
    private String usuMobservacion;

    @SerializedName("usu_idKey")
    @Expose
    private String usuIdKey;

    @SerializedName("usu_cIdExtendido")
    @Expose
    private String usuCIdExtendido;

    @SerializedName("usu_cmetadata")
    @Expose
    private String usuCmetadata;

    @SerializedName("usu_teliid")
    @Expose
    private String usuTeliid;

    @SerializedName("usu_cidentificacion")
    @Expose
    private String usuCidentificacion;

    @SerializedName("routeId")
    @Expose
    private String routeId;

    @SerializedName("programtype")
    @Expose
    private String programtype;

    /**
     * Hour and minutes arrive as separate strings and are not combined or range-checked here.
     */
    @SerializedName("starthour")
    @Expose
    private String starthour;

    @SerializedName("startminutes")
    @Expose
    private String startminutes;

    /**
     * Both fields are stored as given; nothing here checks which one a record fills.
     */
    @SerializedName("dayofweek")
    @Expose
    private String dayofweek;

    @SerializedName("dayofmonth")
    @Expose
    private String dayofmonth;

    /**
     * Not from JSON; the default false applies to every deserialized record until setHeader
     * changes it.
     */
    private  boolean isHeader = false;

    /**
     * Returns the stored value unchanged, which is null when the key was absent from the JSON.
     */
    public String getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(String rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCuentaId() {
        return cuentaId;
    }

    public void setCuentaId(String cuentaId) {
        this.cuentaId = cuentaId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoutetype() {
        return routetype;
    }

    public void setRoutetype(String routetype) {
        this.routetype = routetype;
    }

    public String getDatestart() {
        return datestart;
    }

    public void setDatestart(String datestart) {
        this.datestart = datestart;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStartbeforetolerance() {
        return startbeforetolerance;
    }

    public void setStartbeforetolerance(String startbeforetolerance) {
        this.startbeforetolerance = startbeforetolerance;
    }

    public String getStartaftertolerance() {
        return startaftertolerance;
    }

    public void setStartaftertolerance(String startaftertolerance) {
        this.startaftertolerance = startaftertolerance;
    }

    public String getEndbeforetolerance() {
        return endbeforetolerance;
    }

    public void setEndbeforetolerance(String endbeforetolerance) {
        this.endbeforetolerance = endbeforetolerance;
    }

    public String getEndaftertolerance() {
        return endaftertolerance;
    }

    public void setEndaftertolerance(String endaftertolerance) {
        this.endaftertolerance = endaftertolerance;
    }

    public String getUsuIidcuenta() {
        return usuIidcuenta;
    }

    public void setUsuIidcuenta(String usuIidcuenta) {
        this.usuIidcuenta = usuIidcuenta;
    }

    public String getUsuIcodigo() {
        return usuIcodigo;
    }

    public void setUsuIcodigo(String usuIcodigo) {
        this.usuIcodigo = usuIcodigo;
    }

    public String getUsuCnombre() {
        return usuCnombre;
    }

    public void setUsuCnombre(String usuCnombre) {
        this.usuCnombre = usuCnombre;
    }

    public String getUsuIid() {
        return usuIid;
    }

    public void setUsuIid(String usuIid) {
        this.usuIid = usuIid;
    }

    public String getUsuCclave() {
        return usuCclave;
    }

    public void setUsuCclave(String usuCclave) {
        this.usuCclave = usuCclave;
    }

    public String getUsuNtipo() {
        return usuNtipo;
    }

    public void setUsuNtipo(String usuNtipo) {
        this.usuNtipo = usuNtipo;
    }

    public String getUsuCimagen() {
        return usuCimagen;
    }

    public void setUsuCimagen(String usuCimagen) {
        this.usuCimagen = usuCimagen;
    }

    public String getUsuMobservacion() {
        return usuMobservacion;
    }

    public void setUsuMobservacion(String usuMobservacion) {
        this.usuMobservacion = usuMobservacion;
    }

    public String getUsuIdKey() {
        return usuIdKey;
    }

    public void setUsuIdKey(String usuIdKey) {
        this.usuIdKey = usuIdKey;
    }

    public String getUsuCIdExtendido() {
        return usuCIdExtendido;
    }

    public void setUsuCIdExtendido(String usuCIdExtendido) {
        this.usuCIdExtendido = usuCIdExtendido;
    }

    public String getUsuCmetadata() {
        return usuCmetadata;
    }

    public void setUsuCmetadata(String usuCmetadata) {
        this.usuCmetadata = usuCmetadata;
    }

    public String getUsuTeliid() {
        return usuTeliid;
    }

    public void setUsuTeliid(String usuTeliid) {
        this.usuTeliid = usuTeliid;
    }

    public String getUsuCidentificacion() {
        return usuCidentificacion;
    }

    public void setUsuCidentificacion(String usuCidentificacion) {
        this.usuCidentificacion = usuCidentificacion;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getProgramtype() {
        return programtype;
    }

    public void setProgramtype(String programtype) {
        this.programtype = programtype;
    }

    public String getStarthour() {
        return starthour;
    }

    public void setStarthour(String starthour) {
        this.starthour = starthour;
    }

    public String getStartminutes() {
        return startminutes;
    }

    public void setStartminutes(String startminutes) {
        this.startminutes = startminutes;
    }

    public String getDayofweek() {
        return dayofweek;
    }

    public void setDayofweek(String dayofweek) {
        this.dayofweek = dayofweek;
    }

    public String getDayofmonth() {
        return dayofmonth;
    }

    public void setDayofmonth(String dayofmonth) {
        this.dayofmonth = dayofmonth;
    }

    /**
     * The getter is named isHeader() and the setter setHeader(), following the JavaBeans boolean
     * style rather than the field name.
     */
    public boolean isHeader() {
        return isHeader;
    }

    /**
     * Only way to set the flag, since deserialization never touches it.
     */
    public void setHeader(boolean header) {
        isHeader = header;
    }
}
