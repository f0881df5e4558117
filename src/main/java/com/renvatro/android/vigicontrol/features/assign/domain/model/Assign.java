/*
 * Holds one assignment record as a flat set of string fields. Gson fills them from the JSON keys
 * named in the @SerializedName tags, and Android's Parcel mechanism copies them between components
 * through the paired constructor and writeToParcel. Derived getters build display text from these
 * fields: a reformatted event time cached in fechaHoraFormatted, an account line, an address, and
 * labelled variants that prefix localized resource strings. Coordinates come from the GPS fields
 * when present, otherwise from the comma-separated cueClatlng value. getJSONString and
 * getAssignCrud export the same subset, the Id plus the five amv fields, one as JSON text and the
 * other as an AssignCrud with integer values.
 */
package com.renvatro.android.vigicontrol.features.assign.domain.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every data field is a nullable String with a public getter. All of them except zonCdescripcion
 * and fechaHoraFormatted also have setters. Derived getters read the fields at call time, so a
 * setter change shows up in later labels, except in the already cached formatted time.
 */
public class Assign implements Parcelable {

    /**
     * Pattern of the incoming recTfechahora text: month first, two-digit year, and a 12-hour clock
     * followed by an AM/PM marker.
     */
    public static final String DATE_FORMAT = "MM/dd/yy hh:mm:ss a";
    /**
     * Status codes are strings, the same type as every data field here, and the set is not
     * contiguous: it jumps from 3 to 11 and 12.
     */
    public static final String STATUS_DISPONIBLE = "0";
    public static final String STATUS_ASIGNADO = "1";
    public static final String STATUS_CANCELADO = "2";
    public static final String STATUS_COMPLETADO = "3";
    public static final String STATUS_ENCAMINO = "11";
    public static final String STATUS_ARRIVADO = "12";

    /**
     * Rebuilds an instance from a Parcel, which is read by position. Each readString must come in
     * exactly the same order as the writeString calls in writeToParcel, or values silently shift
     * into the wrong fields. Adding a field means adding it at the matching position in both
     * methods.
     */
    protected Assign(Parcel in) {
        nombre = in.readString();
        recTFechaProceso = in.readString();
        recNOrigen = in.readString();
        recIdFwd = in.readString();
        recTFechaRecepcion = in.readString();
        cueClocalidad = in.readString();

        recCCategorizacion = in.readString();
        imei = in.readString();
        recNestado = in.readString();
        recIdReceptor = in.readString();
        cueClatlng = in.readString();
        recIidcuenta = in.readString();

        recCObservaciones = in.readString();
        recIMinutosEspera = in.readString();
        tipCdescripcion = in.readString();
        recIoperador = in.readString();
        recITE = in.readString();
        cueCcalle = in.readString();

        amvObjecttypeid = in.readString();
        recCTerminal = in.readString();
        recINYR = in.readString();
        recIdLoc = in.readString();
        recCalarma = in.readString();
        cueNcuenta = in.readString();

        recIusuario = in.readString();
        amvRecIid = in.readString();
        amvPrioridad = in.readString();
        recIid = in.readString();
        amvEstado = in.readString();
        recIPuerto = in.readString();

        pushToken = in.readString();
        amvIdkey = in.readString();
        recIdResolucion = in.readString();
        recIPrioridad = in.readString();
        cueClinea = in.readString();
        rowNumber = in.readString();

        recIdMap = in.readString();
        id = in.readString();
        amvObjectid = in.readString();
        recCzona = in.readString();
        cueCtelefono = in.readString();
        recCContenido = in.readString();
        cueCnombre = in.readString();
        recTfechahora = in.readString();
        codCdescripcion = in.readString();

        // The cached formatted time is parcelled too, so a copy made after getFechaHoraFormatted
        // has run returns that text without parsing again.
        fechaHoraFormatted = in.readString();
        cueNsonidoul = in.readString();
        cueCFoto = in.readString();
        zonCdescripcion = in.readString();
        gpsLatitud = in.readString();
        gpsLongitud = in.readString();

        usuCnombre = in.readString();
        usuIcodigo = in.readString();
        usuCimagen = in.readString();
        usuCimagenPatente = in.readString();
        usuCPatente = in.readString();
    }

    /**
     * Writes every field, null ones included, in the same order the Parcel constructor reads them
     * back; writeString and readString carry null through as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nombre);
        dest.writeString(recTFechaProceso);
        dest.writeString(recNOrigen);
        dest.writeString(recIdFwd);
        dest.writeString(recTFechaRecepcion);
        dest.writeString(cueClocalidad);

        dest.writeString(recCCategorizacion);
        dest.writeString(imei);
        dest.writeString(recNestado);
        dest.writeString(recIdReceptor);
        dest.writeString(cueClatlng);
        dest.writeString(recIidcuenta);

        dest.writeString(recCObservaciones);
        dest.writeString(recIMinutosEspera);
        dest.writeString(tipCdescripcion);
        dest.writeString(recIoperador);
        dest.writeString(recITE);
        dest.writeString(cueCcalle);

        dest.writeString(amvObjecttypeid);
        dest.writeString(recCTerminal);
        dest.writeString(recINYR);
        dest.writeString(recIdLoc);
        dest.writeString(recCalarma);
        dest.writeString(cueNcuenta);

        dest.writeString(recIusuario);
        dest.writeString(amvRecIid);
        dest.writeString(amvPrioridad);
        dest.writeString(recIid);
        dest.writeString(amvEstado);
        dest.writeString(recIPuerto);

        dest.writeString(pushToken);
        dest.writeString(amvIdkey);
        dest.writeString(recIdResolucion);
        dest.writeString(recIPrioridad);
        dest.writeString(cueClinea);
        dest.writeString(rowNumber);

        dest.writeString(recIdMap);
        dest.writeString(id);
        dest.writeString(amvObjectid);
        dest.writeString(recCzona);
        dest.writeString(cueCtelefono);
        dest.writeString(recCContenido);
        dest.writeString(cueCnombre);
        dest.writeString(recTfechahora);
        dest.writeString(codCdescripcion);

        dest.writeString(fechaHoraFormatted);
        dest.writeString(cueNsonidoul);
        dest.writeString(cueCFoto);
        dest.writeString(zonCdescripcion);
        dest.writeString(gpsLatitud);
        dest.writeString(gpsLongitud);

        dest.writeString(usuCnombre);
        dest.writeString(usuIcodigo);
        dest.writeString(usuCimagen);
        dest.writeString(usuCimagenPatente);
        dest.writeString(usuCPatente);
    }

    /**
     * Returns 0 because the parcel carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable: the framework calls createFromParcel to rebuild an Assign on the
     * receiving side, and newArray when unparcelling arrays of them.
     */
    public static final Creator<Assign> CREATOR = new Creator<Assign>() {
        @Override
        public Assign createFromParcel(Parcel in) {
            return new Assign(in);
        }

        @Override
        public Assign[] newArray(int size) {
            return new Assign[size];
        }
    };

    /**
     * JSON key and field name differ here: the "Photo" key fills usuCimagenPatente and the
     * "domain" key below fills usuCPatente, and toString prints both under those JSON keys.
     */
    @SerializedName("Photo")
    private String usuCimagenPatente;

    @SerializedName("domain")
    private String usuCPatente;

    @SerializedName("usu_cimagen")
    private String usuCimagen;

    @SerializedName("usu_cnombre")
    private String usuCnombre;

    @SerializedName("gps_rLatitud")
    private String gpsLatitud;

    @SerializedName("gps_rLongitud")
    private String gpsLongitud;

    @SerializedName("cue_cfoto")
    private String cueCFoto;

    @SerializedName("cue_nsonidoul")
    private String cueNsonidoul;

    @SerializedName("Nombre")
    private String nombre;

    @SerializedName("rec_tFechaProceso")
    private String recTFechaProceso;

    @SerializedName("rec_calarma")
    private String recCalarma;

    @SerializedName("rec_tFechaRecepcion")
    private String recTFechaRecepcion;

    @SerializedName("rec_iTE")
    private String recITE;

    @SerializedName("rec_nestado")
    private String recNestado;

    @SerializedName("amv_idkey")
    private String amvIdkey;

    @SerializedName("rec_idMap")
    private String recIdMap;

    @SerializedName("rec_iidcuenta")
    private String recIidcuenta;

    /**
     * Kept as text, although getAssignCrud parses it as an int.
     */
    @SerializedName("Id")
    private String id;

    @SerializedName("RowNumber")
    private String rowNumber;

    @SerializedName("rec_iPrioridad")
    private String recIPrioridad;

    @SerializedName("cue_ccalle")
    private String cueCcalle;

    @SerializedName("zon_cdescripcion")
    private String zonCdescripcion;

    @SerializedName("rec_iNYR")
    private String recINYR;

    @SerializedName("usu_icodigo")
    private String usuIcodigo;

    @SerializedName("rec_nOrigen")
    private String recNOrigen;

    @SerializedName("rec_iid")
    private String recIid;

    @SerializedName("rec_iMinutosEspera")
    private String recIMinutosEspera;

    @SerializedName("rec_cContenido")
    private String recCContenido;

    @SerializedName("amv_prioridad")
    private String amvPrioridad;

    @SerializedName("cue_ncuenta")
    private String cueNcuenta;

    /**
     * Combined coordinates as "latitude,longitude" text, split by getLatitude and getLongitude
     * when the matching GPS field is empty.
     */
    @SerializedName("cue_clatlng")
    private String cueClatlng;

    @SerializedName("cue_clocalidad")
    private String cueClocalidad;

    @SerializedName("rec_idLoc")
    private String recIdLoc;

    @SerializedName("cue_clinea")
    private String cueClinea;

    @SerializedName("amv_estado")
    private String amvEstado;

    @SerializedName("rec_cObservaciones")
    private String recCObservaciones;

    @SerializedName("rec_ioperador")
    private String recIoperador;

    @SerializedName("Imei")
    private String imei;

    @SerializedName("rec_idFwd")
    private String recIdFwd;

    @SerializedName("amv_objecttypeid")
    private String amvObjecttypeid;

    @SerializedName("rec_idReceptor")
    private String recIdReceptor;

    @SerializedName("rec_czona")
    private String recCzona;

    private String fechaHoraFormatted;

    @SerializedName("rec_cCategorizacion")
    private String recCCategorizacion;

    @SerializedName("amv_objectid")
    private String amvObjectid;

    @SerializedName("tip_cdescripcion")
    private String tipCdescripcion;

    @SerializedName("cue_cnombre")
    private String cueCnombre;

    @SerializedName("rec_idResolucion")
    private String recIdResolucion;

    @SerializedName("cue_ctelefono")
    private String cueCtelefono;

    @SerializedName("cod_cdescripcion")
    private String codCdescripcion;

    @SerializedName("pushToken")
    private String pushToken;

    @SerializedName("rec_iPuerto")
    private String recIPuerto;

    @SerializedName("rec_iusuario")
    private String recIusuario;

    @SerializedName("rec_cTerminal")
    private String recCTerminal;

    /**
     * Expected to match DATE_FORMAT. Changing it through the setter after getFechaHoraFormatted
     * has run leaves the cached text unchanged.
     */
    @SerializedName("rec_tfechahora")
    private String recTfechahora;

    @SerializedName("amv_rec_iid")
    private String amvRecIid;

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setRecTFechaProceso(String recTFechaProceso) {
        this.recTFechaProceso = recTFechaProceso;
    }

    public String getRecTFechaProceso() {
        return recTFechaProceso;
    }

    public void setRecNOrigen(String recNOrigen) {
        this.recNOrigen = recNOrigen;
    }

    public String getRecNOrigen() {
        return recNOrigen;
    }

    public void setRecIdFwd(String recIdFwd) {
        this.recIdFwd = recIdFwd;
    }

    public String getRecIdFwd() {
        return recIdFwd;
    }

    public void setRecTFechaRecepcion(String recTFechaRecepcion) {
        this.recTFechaRecepcion = recTFechaRecepcion;
    }

    public String getRecTFechaRecepcion() {
        return recTFechaRecepcion;
    }

    public void setCueClocalidad(String cueClocalidad) {
        this.cueClocalidad = cueClocalidad;
    }

    public String getCueClocalidad() {
        return cueClocalidad;
    }

    public void setRecCCategorizacion(String recCCategorizacion) {
        this.recCCategorizacion = recCCategorizacion;
    }

    public String getRecCCategorizacion() {
        return recCCategorizacion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public void setRecNestado(String recNestado) {
        this.recNestado = recNestado;
    }

    public String getRecNestado() {
        return recNestado;
    }

    public void setRecIdReceptor(String recIdReceptor) {
        this.recIdReceptor = recIdReceptor;
    }

    public String getRecIdReceptor() {
        return recIdReceptor;
    }

    public void setCueClatlng(String cueClatlng) {
        this.cueClatlng = cueClatlng;
    }

    public String getCueClatlng() {
        return cueClatlng;
    }

    public void setRecIidcuenta(String recIidcuenta) {
        this.recIidcuenta = recIidcuenta;
    }

    public String getRecIidcuenta() {
        return recIidcuenta;
    }

    public void setRecCObservaciones(String recCObservaciones) {
        this.recCObservaciones = recCObservaciones;
    }

    public String getRecCObservaciones() {
        return recCObservaciones;
    }

    public void setRecIMinutosEspera(String recIMinutosEspera) {
        this.recIMinutosEspera = recIMinutosEspera;
    }

    public String getRecIMinutosEspera() {
        return recIMinutosEspera;
    }

    public void setTipCdescripcion(String tipCdescripcion) {
        this.tipCdescripcion = tipCdescripcion;
    }

    public String getTipCdescripcion() {
        return tipCdescripcion;
    }

    public void setRecIoperador(String recIoperador) {
        this.recIoperador = recIoperador;
    }

    public String getRecIoperador() {
        return recIoperador;
    }

    public void setRecITE(String recITE) {
        this.recITE = recITE;
    }

    public String getRecITE() {
        return recITE;
    }

    public void setCueCcalle(String cueCcalle) {
        this.cueCcalle = cueCcalle;
    }

    public String getCueCcalle() {
        return cueCcalle;
    }

    public void setAmvObjecttypeid(String amvObjecttypeid) {
        this.amvObjecttypeid = amvObjecttypeid;
    }

    public String getAmvObjecttypeid() {
        return amvObjecttypeid;
    }

    public void setRecCTerminal(String recCTerminal) {
        this.recCTerminal = recCTerminal;
    }

    public String getRecCTerminal() {
        return recCTerminal;
    }

    public void setRecINYR(String recINYR) {
        this.recINYR = recINYR;
    }

    public String getRecINYR() {
        return recINYR;
    }

    public void setRecIdLoc(String recIdLoc) {
        this.recIdLoc = recIdLoc;
    }

    public String getRecIdLoc() {
        return recIdLoc;
    }

    public void setRecCalarma(String recCalarma) {
        this.recCalarma = recCalarma;
    }

    public String getRecCalarma() {
        return recCalarma;
    }

    public void setCueNcuenta(String cueNcuenta) {
        this.cueNcuenta = cueNcuenta;
    }

    public String getCueNcuenta() {
        return cueNcuenta;
    }

    public void setRecIusuario(String recIusuario) {
        this.recIusuario = recIusuario;
    }

    public String getRecIusuario() {
        return recIusuario;
    }

    public void setAmvRecIid(String amvRecIid) {
        this.amvRecIid = amvRecIid;
    }

    public String getAmvRecIid() {
        return amvRecIid;
    }

    public void setAmvPrioridad(String amvPrioridad) {
        this.amvPrioridad = amvPrioridad;
    }

    public String getAmvPrioridad() {
        return amvPrioridad;
    }

    public void setRecIid(String recIid) {
        this.recIid = recIid;
    }

    public String getRecIid() {
        return recIid;
    }

    public void setAmvEstado(String amvEstado) {
        this.amvEstado = amvEstado;
    }

    public String getAmvEstado() {
        return amvEstado;
    }

    public void setRecIPuerto(String recIPuerto) {
        this.recIPuerto = recIPuerto;
    }

    public String getRecIPuerto() {
        return recIPuerto;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setAmvIdkey(String amvIdkey) {
        this.amvIdkey = amvIdkey;
    }

    public String getAmvIdkey() {
        return amvIdkey;
    }

    public void setRecIdResolucion(String recIdResolucion) {
        this.recIdResolucion = recIdResolucion;
    }

    public String getRecIdResolucion() {
        return recIdResolucion;
    }

    public void setRecIPrioridad(String recIPrioridad) {
        this.recIPrioridad = recIPrioridad;
    }

    public String getRecIPrioridad() {
        return recIPrioridad;
    }

    public void setCueClinea(String cueClinea) {
        this.cueClinea = cueClinea;
    }

    public String getCueClinea() {
        return cueClinea;
    }

    public void setRowNumber(String rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getRowNumber() {
        return rowNumber;
    }

    public void setRecIdMap(String recIdMap) {
        this.recIdMap = recIdMap;
    }

    public String getRecIdMap() {
        return recIdMap;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAmvObjectid(String amvObjectid) {
        this.amvObjectid = amvObjectid;
    }

    public String getAmvObjectid() {
        return amvObjectid;
    }

    public void setRecCzona(String recCzona) {
        this.recCzona = recCzona;
    }

    public String getRecCzona() {
        return recCzona;
    }

    public void setCueCtelefono(String cueCtelefono) {
        this.cueCtelefono = cueCtelefono;
    }

    public String getCueCtelefono() {
        return cueCtelefono;
    }

    public void setRecCContenido(String recCContenido) {
        this.recCContenido = recCContenido;
    }

    public String getRecCContenido() {
        return recCContenido;
    }

    public void setCueCnombre(String cueCnombre) {
        this.cueCnombre = cueCnombre;
    }

    public String getCueCnombre() {
        return cueCnombre;
    }

    public void setRecTfechahora(String recTfechahora) {
        this.recTfechahora = recTfechahora;
    }

    public String getRecTfechahora() {
        return recTfechahora;
    }

    public void setCodCdescripcion(String codCdescripcion) {
        this.codCdescripcion = codCdescripcion;
    }

    public String getCodCdescripcion() {
        return codCdescripcion;
    }

    public String getCueNsonidoul() {
        return cueNsonidoul;
    }

    public void setCueNsonidoul(String cueNsonidoul) {
        this.cueNsonidoul = cueNsonidoul;
    }

    public String getCueCFoto() {
        return cueCFoto;
    }

    public void setCueCFoto(String cueCFoto) {
        this.cueCFoto = cueCFoto;
    }

    /**
     * Substitutes an empty string for a null zone, so getZoneWithLabel shows nothing after its
     * label instead of the text null.
     */
    public String getZonCdescripcion() {
        if(zonCdescripcion != null)
            return zonCdescripcion;
        else  {
            return "";
        }
    }

    public String getGpsLatitud() {
        return gpsLatitud;
    }

    public void setGpsLatitud(String gpsLatitud) {
        this.gpsLatitud = gpsLatitud;
    }

    public String getUsuCnombre() {
        return usuCnombre;
    }

    public void setUsuCnombre(String usuCnombre) {
        this.usuCnombre = usuCnombre;
    }

    public String getUsuIcodigo() {
        return usuIcodigo;
    }

    public void setUsuIcodigo(String usuIcodigo) {
        this.usuIcodigo = usuIcodigo;
    }

    public String getUsuCimagen() {
        return usuCimagen;
    }

    public void setUsuCimagen(String usuCimagen) {
        this.usuCimagen = usuCimagen;
    }

    public String getUsuCimagenPatente() {
        return usuCimagenPatente;
    }

    public void setUsuCimagenPatente(String usuCimagenPatente) {
        this.usuCimagenPatente = usuCimagenPatente;
    }

    public String getUsuCPatente() {
        return usuCPatente;
    }

    public void setUsuCPatente(String usuCPatente) {
        this.usuCPatente = usuCPatente;
    }

    public String getGpsLongitud() {
        return gpsLongitud;
    }

    public void setGpsLongitud(String gpsLatitud) {
        this.gpsLongitud = gpsLatitud;
    }

    /**
     * Prints the fields under their JSON key names rather than their Java names;
     * fechaHoraFormatted, cueNsonidoul and zonCdescripcion are not included.
     */
    @Override
    public String toString() {
        return
                "Assign{" +
                        "nombre = '" + nombre + '\'' +
                        ",rec_tFechaProceso = '" + recTFechaProceso + '\'' +
                        ",rec_nOrigen = '" + recNOrigen + '\'' +
                        ",rec_idFwd = '" + recIdFwd + '\'' +
                        ",rec_tFechaRecepcion = '" + recTFechaRecepcion + '\'' +
                        ",cue_clocalidad = '" + cueClocalidad + '\'' +
                        ",rec_cCategorizacion = '" + recCCategorizacion + '\'' +
                        ",imei = '" + imei + '\'' +
                        ",rec_nestado = '" + recNestado + '\'' +
                        ",rec_idReceptor = '" + recIdReceptor + '\'' +
                        ",cue_clatlng = '" + cueClatlng + '\'' +
                        ",rec_iidcuenta = '" + recIidcuenta + '\'' +
                        ",rec_cObservaciones = '" + recCObservaciones + '\'' +
                        ",rec_iMinutosEspera = '" + recIMinutosEspera + '\'' +
                        ",tip_cdescripcion = '" + tipCdescripcion + '\'' +
                        ",rec_ioperador = '" + recIoperador + '\'' +
                        ",rec_iTE = '" + recITE + '\'' +
                        ",cue_ccalle = '" + cueCcalle + '\'' +
                        ",amv_objecttypeid = '" + amvObjecttypeid + '\'' +
                        ",rec_cTerminal = '" + recCTerminal + '\'' +
                        ",rec_iNYR = '" + recINYR + '\'' +
                        ",rec_idLoc = '" + recIdLoc + '\'' +
                        ",rec_calarma = '" + recCalarma + '\'' +
                        ",cue_ncuenta = '" + cueNcuenta + '\'' +
                        ",rec_iusuario = '" + recIusuario + '\'' +
                        ",amv_rec_iid = '" + amvRecIid + '\'' +
                        ",amv_prioridad = '" + amvPrioridad + '\'' +
                        ",rec_iid = '" + recIid + '\'' +
                        ",amv_estado = '" + amvEstado + '\'' +
                        ",rec_iPuerto = '" + recIPuerto + '\'' +
                        ",pushToken = '" + pushToken + '\'' +
                        ",amv_idkey = '" + amvIdkey + '\'' +
                        ",rec_idResolucion = '" + recIdResolucion + '\'' +
                        ",rec_iPrioridad = '" + recIPrioridad + '\'' +
                        ",cue_clinea = '" + cueClinea + '\'' +
                        ",rowNumber = '" + rowNumber + '\'' +
                        ",rec_idMap = '" + recIdMap + '\'' +
                        ",id = '" + id + '\'' +
                        ",amv_objectid = '" + amvObjectid + '\'' +
                        ",rec_czona = '" + recCzona + '\'' +
                        ",cue_ctelefono = '" + cueCtelefono + '\'' +
                        ",rec_cContenido = '" + recCContenido + '\'' +
                        ",cue_cnombre = '" + cueCnombre + '\'' +
                        ",rec_tfechahora = '" + recTfechahora + '\'' +
                        ",cod_cdescripcion = '" + codCdescripcion + '\'' +
                        ",gps_rLatitud = '" + gpsLatitud + '\'' +
                        ",gps_rLongitud = '" + gpsLongitud + '\'' +
                        ",cue_cfoto = '" + cueCFoto + '\'' +
                        ",usu_icodigo = '" + usuIcodigo + '\'' +
                        ",usu_cnombre = '" + usuCnombre + '\'' +
                        ",usu_cimagen = '" + usuCimagen + '\'' +
                        ",Photo = '" + usuCimagenPatente + '\'' +
                        ",domain = '" + usuCPatente + '\'' +
                        "}";
    }

    /**
     * Lazily converts recTfechahora from DATE_FORMAT to day-first text on a 24-hour clock and
     * caches the result. For example, a time reading 07:05:00 PM becomes 19:05, the day moves in
     * front of the month, and the seconds and AM/PM marker are dropped.
     */
    public String getFechaHoraFormatted() {
        // Parsing happens only while the cache is null, so a value computed once, or restored from
        // a parcel, is returned as is.
        if(fechaHoraFormatted == null) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
            Date text = null;
            // Locale.US makes the parser read English AM/PM markers whatever the device language
            // is.
            SimpleDateFormat parser = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            try {
                // The cache is written only after parsing succeeds, so a failed parse leaves
                // fechaHoraFormatted null.
                text = parser.parse(recTfechahora);
                fechaHoraFormatted = formatter.format(text);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return fechaHoraFormatted;
    }

    /**
     * Joins line, account number and account name after trimming each part. For example, " 01 ",
     * "1234" and "Shop " give "01-1234 Shop". All three fields must be non-null for trim to be
     * called.
     */
    public String getAccount() {
        return cueClinea.trim() + "-" + cueNcuenta.trim() + " " + cueCnombre.trim();
    }

    /**
     * Serialises the Id and the five amv fields into JSON text; no other field is included.
     */
    public String getJSONString() {

        try {
            JSONObject obj = new JSONObject();
            // The __type entry is a fixed type name sent verbatim ahead of the data fields.
            obj.put("__type", "Simplem_asignacion_movil:#RenvaTro.BusinessObjects");
            obj.put("Id", id);
            // Name is always sent empty, whatever nombre holds. Android's JSONObject removes a key
            // when put is given a null value, so a null field is left out of the output.
            obj.put("Name", "");
            obj.put("amv_estado", amvEstado);
            obj.put("amv_objectid", amvObjectid);
            obj.put("amv_objecttypeid", amvObjecttypeid);
            obj.put("amv_prioridad", amvPrioridad);
            obj.put("amv_rec_iid", amvRecIid);

            return obj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when a put throws JSONException; callers then get an empty string rather
        // than null.
        return "";
    }

    /**
     * Adds the locality after a comma only when it is not empty. For example, street "Street 1"
     * with locality "Town" gives "Street 1, Town", and an empty locality gives just "Street 1".
     * cueClocalidad must be non-null for equals to be called.
     */
    public String getFullAddress() {
        String address = getCueCcalle();
        if (!cueClocalidad.equals("")) {
            address = address.concat(", " + cueClocalidad);
        }
        return address;
    }

    /**
     * Each WithLabel getter builds "label: value", with the label read from a string resource
     * through RenvaTroApplication.getAppContext(). These getters therefore depend on that call
     * returning a usable context.
     */
    public String getFullAddressWithLabel() {
        return  RenvaTroApplication.getAppContext().getString(R.string.address) + ": " + getFullAddress();
    }

    /**
     * Uses the raw field, so string concatenation renders a null codCdescripcion as the text null.
     * getZoneWithLabel goes through getZonCdescripcion instead and shows an empty value.
     */
    public String getEventWithLabel() {
        return RenvaTroApplication.getAppContext().getString(R.string.event) + ": " + codCdescripcion;
    }

    public String getUserWithLabel() {
        return  RenvaTroApplication.getAppContext().getString(R.string.eventUser)+ ": " + usuCnombre;
    }

    /**
     * An absent zone shows as the label followed by ": " and nothing else, because
     * getZonCdescripcion maps null to an empty string.
     */
    public String getZoneWithLabel() {
        return RenvaTroApplication.getAppContext().getString(R.string.zone) + ": " + getZonCdescripcion();
    }

    public String getAccountWithLabel() {
        return RenvaTroApplication.getAppContext().getString(R.string.cuenta) + ": " + getAccount();
    }

    /**
     * Shows null after the label when recTfechahora cannot be parsed, because
     * getFechaHoraFormatted returns null in that case.
     */
    public String getEventDateWithLabel() {
        return RenvaTroApplication.getAppContext().getString(R.string.event_time) + ": " + getFechaHoraFormatted();
    }

    /**
     * Prefers the GPS longitude. TextUtils.isEmpty treats both null and "" as missing, so either
     * one falls through to cueClatlng, which must then be non-null.
     */
    public String getLongitude() {
        if(!TextUtils.isEmpty(gpsLongitud))
            return gpsLongitud;

        // Falls back to the account's "lat,lng" coordinates
        List<String> items = Arrays.asList(cueClatlng.split(","));

        // Requires exactly two parts: "-34.6,-58.4" gives "-58.4", while text with no comma or
        // with extra commas gives "0". String.split drops trailing empty parts, so "-34.6," yields
        // one item and also "0". Spaces are not trimmed, so "-34.6, -58.4" gives " -58.4".
        if(items.size() == 2) {
            return items.get(1);
        }
        else {
            return "0";
        }
    }

    /**
     * Mirror of getLongitude that takes the first part, so "-34.6,-58.4" gives "-34.6". Each
     * getter checks only its own GPS field, so a record with just gpsLatitud set pairs that
     * latitude with the longitude from cueClatlng.
     */
    public String getLatitude() {
        if(!TextUtils.isEmpty(gpsLatitud))
            return gpsLatitud;

        // Falls back to the account's "lat,lng" coordinates
        List<String> items = Arrays.asList(cueClatlng.split(","));

        if(items.size() == 2) {
            return items.get(0);
        }
        else {
            return "0";
        }
    }

    /**
     * Copies the same subset as getJSONString into an AssignCrud, converting each numeric string
     * with Integer.parseInt. parseInt throws NumberFormatException for null, empty or non-numeric
     * text; " 5" with a leading space also fails. There is no fallback, so that exception reaches
     * the caller, and the remaining fields are not set.
     */
    public AssignCrud getAssignCrud()
    {
        AssignCrud assignCrud = new AssignCrud();

        assignCrud.setId(Integer.parseInt(this.id));
        // nombre is the only value passed through unconverted, and unlike getJSONString this
        // copies the actual name rather than an empty string.
        assignCrud.setName(this.nombre);
        assignCrud.setAmvEstado(Integer.parseInt(this.amvEstado));
        assignCrud.setAmvObjectid(Integer.parseInt(this.amvObjectid));
        assignCrud.setAmvObjecttypeid(Integer.parseInt(this.amvObjecttypeid));
        assignCrud.setAmvPrioridad(Integer.parseInt(this.amvPrioridad));
        assignCrud.setAmvRecIid(Integer.parseInt(this.amvRecIid));

        return assignCrud;
    }
}
