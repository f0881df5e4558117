/*
 * Gson model of one assign record, mapping JSON keys such as amv_estado and amv_prioridad onto
 * fields with plain getters and setters. Every field carries @Expose, so it is kept even by a Gson
 * built to exclude fields without that annotation.
 */
package com.renvatro.android.vigicontrol.features.assign.domain.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AssignCrud {

    @SerializedName("Id")
    @Expose
    private int id;

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("amv_estado")
    @Expose
    private Integer amvEstado;

    @SerializedName("amv_objectid")
    @Expose
    private Integer amvObjectid;

    @SerializedName("amv_objecttypeid")
    @Expose
    private Integer amvObjecttypeid;

    @SerializedName("amv_prioridad")
    @Expose
    private Integer amvPrioridad;

    @SerializedName("amv_rec_iid")
    @Expose
    private Integer amvRecIid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAmvEstado() {
        return amvEstado;
    }

    public void setAmvEstado(Integer amvEstado) {
        this.amvEstado = amvEstado;
    }

    public Integer getAmvObjectid() {
        return amvObjectid;
    }

    public void setAmvObjectid(Integer amvObjectid) {
        this.amvObjectid = amvObjectid;
    }

    public Integer getAmvObjecttypeid() {
        return amvObjecttypeid;
    }

    public void setAmvObjecttypeid(Integer amvObjecttypeid) {
        this.amvObjecttypeid = amvObjecttypeid;
    }

    public Integer getAmvPrioridad() {
        return amvPrioridad;
    }

    public void setAmvPrioridad(Integer amvPrioridad) {
        this.amvPrioridad = amvPrioridad;
    }

    public Integer getAmvRecIid() {
        return amvRecIid;
    }

    public void setAmvRecIid(Integer amvRecIid) {
        this.amvRecIid = amvRecIid;
    }
}
