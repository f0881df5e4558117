/*
 * Holds one checkpoint record as Gson fills it from JSON: each @Expose field takes the value of
 * the JSON key named in its @SerializedName, and every value is kept as a String. A few getters
 * turn those strings into ints, a Location or a relative-time text. The status and distance fields
 * carry no @Expose, so they stay local to the object if the Gson instance honors that annotation.
 * Distance is cached: setDistance builds the checkpoint's Location through getLocation and stores
 * the result, and getDistance only reads the stored value, so it returns -1 until setDistance has
 * produced a distance. getDateString turns cueDfechaalta into text relative to now.
 */
package com.renvatro.android.vigicontrol.model;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plain mutable bean with no constructor of its own, so Gson can use the implicit no-argument one,
 * and the field initializers below run before JSON values are written. Nothing here synchronizes
 * access, and getDateString changes the process-wide default Locale.
 */
public class Checkpoint {

    /**
     * Starts as the name of the AVAILABLE constant of AppParams.CP_STATUS. setStatus stores any
     * string unchecked, so code comparing it against that enum's names must pass a matching name.
     */
    private String status = AppParams.CP_STATUS.AVAILABLE.name();

    @Expose
    @SerializedName("RowNumber")
    private String rowNumber;
    @Expose
    @SerializedName("Id")
    private String id;
    @Expose
    @SerializedName("chp_idKey")
    private String chpIdKey;
    @Expose
    @SerializedName("chp_cReference")
    private String chpCReference;
    @Expose
    @SerializedName("chp_cZona")
    private String chpCZona;
    @Expose
    @SerializedName("chp_iCuenta")
    private String chpICuenta;
    /**
     * Parsed with Double.parseDouble together with chpRLongitud in getLocation. A value such as
     * "-34.6" yields a coordinate, while text that is not a number makes getLocation return null.
     */
    @Expose
    @SerializedName("chp_rLatitud")
    private String chpRLatitud;
    @Expose
    @SerializedName("chp_rLongitud")
    private String chpRLongitud;
    @Expose
    @SerializedName("chp_iTolerancia")
    private String chpITolerancia;
    @Expose
    @SerializedName("chp_nTipo")
    private String chpNTipo;
    @Expose
    @SerializedName("zon_iidcuenta")
    private String zonIidcuenta;
    @Expose
    @SerializedName("zon_ccodigo")
    private String zonCcodigo;
    @Expose
    @SerializedName("zon_cdescripcion")
    private String zonCdescripcion;
    @Expose
    @SerializedName("zon_codigoalarma")
    private String zonCodigoalarma;
    @Expose
    @SerializedName("zon_clistaemergencia")
    private String zonClistaemergencia;
    @Expose
    @SerializedName("zon_cimagen")
    private String zonCimagen;
    @Expose
    @SerializedName("zon_mobservacion")
    private String zonMobservacion;
    @Expose
    @SerializedName("zon_ccodigorestauracion")
    private String zonCcodigorestauracion;
    /**
     * This field and the two other "0"-initialized ones keep "0" when the JSON has no such key,
     * because Gson writes only the keys it finds onto the freshly constructed object.
     */
    @Expose
    @SerializedName("zon_nminutosrestauracion")
    private String zonNminutosrestauracion = "0";
    @Expose
    @SerializedName("zon_nmostrar")
    private String zonNmostrar = "0";
    @Expose
    @SerializedName("zon_cdealer")
    private String zonCdealer;
    @Expose
    @SerializedName("zon_ccuenta")
    private String zonCcuenta;
    @Expose
    @SerializedName("zon_nautoprocesa")
    private String zonNautoprocesa = "0";
    @Expose
    @SerializedName("zon_cAlarmaAGenerar")
    private String zonCAlarmaAGenerar;
    /**
     * Read back as an int through getTime, which parses this string on every call rather than
     * caching it.
     */
    @Expose
    @SerializedName("time")
    private String time;
    /**
     * Both tolerance strings are exposed as ints by their getters, with the same 0 fallback as
     * getTime.
     */
    @Expose
    @SerializedName("beforetolerance")
    private String beforetolerance;
    @Expose
    @SerializedName("aftertolerance")
    private String aftertolerance;
    @Expose
    @SerializedName("zon_idKey")
    private String zonIdKey;
    @Expose
    @SerializedName("cue_iid")
    private String cueIid;
    @Expose
    @SerializedName("cue_clinea")
    private String cueClinea;
    @Expose
    @SerializedName("cue_ncuenta")
    private String cueNcuenta;
    @Expose
    @SerializedName("cue_cnombre")
    private String cueCnombre;
    @Expose
    @SerializedName("cue_ccalle")
    private String cueCcalle;
    @Expose
    @SerializedName("cue_clocalidad")
    private String cueClocalidad;
    @Expose
    @SerializedName("cue_cprovincia")
    private String cueCprovincia;
    @Expose
    @SerializedName("cue_ccodigopostal")
    private String cueCcodigopostal;
    @Expose
    @SerializedName("cue_ccallecorreo")
    private String cueCcallecorreo;
    @Expose
    @SerializedName("cue_clocalidadcorreo")
    private String cueClocalidadcorreo;
    @Expose
    @SerializedName("cue_cprovinciacorreo")
    private String cueCprovinciacorreo;
    @Expose
    @SerializedName("cue_ccodigopostalcorreo")
    private String cueCcodigopostalcorreo;
    @Expose
    @SerializedName("cue_ctelefono")
    private String cueCtelefono;
    @Expose
    @SerializedName("cue_cclave")
    private String cueCclave;
    @Expose
    @SerializedName("cue_cpermiso")
    private String cueCpermiso;
    @Expose
    @SerializedName("cue_ctipo")
    private String cueCtipo;
    @Expose
    @SerializedName("cue_cubicacion")
    private String cueCubicacion;
    @Expose
    @SerializedName("cue_nparticion")
    private String cueNparticion;
    @Expose
    @SerializedName("cue_cobservacion")
    private String cueCobservacion;
    @Expose
    @SerializedName("cue_cfoto")
    private String cueCfoto;
    /**
     * Read by getDateString, which expects the pattern day/month/four-digit-year followed by a
     * 12-hour time with seconds and an AM or PM marker in US English.
     */
    @Expose
    @SerializedName("cue_dfechaalta")
    private String cueDfechaalta;
    @Expose
    @SerializedName("cue_dservicio")
    private String cueDservicio;
    @Expose
    @SerializedName("cue_nmostrar")
    private String cueNmostrar;
    @Expose
    @SerializedName("cue_nsonidoul")
    private String cueNsonidoul;
    @Expose
    @SerializedName("cue_nllaveul")
    private String cueNllaveul;
    @Expose
    @SerializedName("cue_cemail")
    private String cueCemail;
    @Expose
    @SerializedName("cue_cinstalador")
    private String cueCinstalador;
    @Expose
    @SerializedName("cue_cIMEI")
    private String cueCIMEI;
    @Expose
    @SerializedName("cue_cLatLng")
    private String cueCLatLng;
    @Expose
    @SerializedName("cue_nEfectiva")
    private String cueNEfectiva;
    @Expose
    @SerializedName("cue_cIdExtendido")
    private String cueCIdExtendido;
    @Expose
    @SerializedName("cue_iZonaHoraria")
    private String cueIZonaHoraria;
    @Expose
    @SerializedName("cue_cPartitionInfo")
    private String cueCPartitionInfo;
    @Expose
    @SerializedName("cue_nAutoMonitoreo")
    private String cueNAutoMonitoreo;
    @Expose
    @SerializedName("cue_nPrioridad")
    private String cueNPrioridad;

    /**
     * The String accessors store and return values as given, with no trimming or conversion, so a
     * null from missing JSON passes straight through to callers.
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

    public String getChpIdKey() {
        return chpIdKey;
    }

    public void setChpIdKey(String chpIdKey) {
        this.chpIdKey = chpIdKey;
    }

    public String getChpCReference() {
        return chpCReference;
    }

    public void setChpCReference(String chpCReference) {
        this.chpCReference = chpCReference;
    }

    public String getChpCZona() {
        return chpCZona;
    }

    public void setChpCZona(String chpCZona) {
        this.chpCZona = chpCZona;
    }

    public String getChpICuenta() {
        return chpICuenta;
    }

    public void setChpICuenta(String chpICuenta) {
        this.chpICuenta = chpICuenta;
    }

    public String getChpRLatitud() {
        return chpRLatitud;
    }

    public void setChpRLatitud(String chpRLatitud) {
        this.chpRLatitud = chpRLatitud;
    }

    public String getChpRLongitud() {
        return chpRLongitud;
    }

    public void setChpRLongitud(String chpRLongitud) {
        this.chpRLongitud = chpRLongitud;
    }

    public String getChpITolerancia() {
        return chpITolerancia;
    }

    public void setChpITolerancia(String chpITolerancia) {
        this.chpITolerancia = chpITolerancia;
    }

    public String getChpNTipo() {
        return chpNTipo;
    }

    public void setChpNTipo(String chpNTipo) {
        this.chpNTipo = chpNTipo;
    }

    public String getZonIidcuenta() {
        return zonIidcuenta;
    }

    public void setZonIidcuenta(String zonIidcuenta) {
        this.zonIidcuenta = zonIidcuenta;
    }

    public String getZonCcodigo() {
        return zonCcodigo;
    }

    public void setZonCcodigo(String zonCcodigo) {
        this.zonCcodigo = zonCcodigo;
    }

    public String getZonCdescripcion() {
        return zonCdescripcion;
    }

    public void setZonCdescripcion(String zonCdescripcion) {
        this.zonCdescripcion = zonCdescripcion;
    }

    public String getZonCodigoalarma() {
        return zonCodigoalarma;
    }

    public void setZonCodigoalarma(String zonCodigoalarma) {
        this.zonCodigoalarma = zonCodigoalarma;
    }

    public String getZonClistaemergencia() {
        return zonClistaemergencia;
    }

    public void setZonClistaemergencia(String zonClistaemergencia) {
        this.zonClistaemergencia = zonClistaemergencia;
    }

    public String getZonCimagen() {
        return zonCimagen;
    }

    public void setZonCimagen(String zonCimagen) {
        this.zonCimagen = zonCimagen;
    }

    public String getZonMobservacion() {
        return zonMobservacion;
    }

    public void setZonMobservacion(String zonMobservacion) {
        this.zonMobservacion = zonMobservacion;
    }

    public String getZonCcodigorestauracion() {
        return zonCcodigorestauracion;
    }

    public void setZonCcodigorestauracion(String zonCcodigorestauracion) {
        this.zonCcodigorestauracion = zonCcodigorestauracion;
    }

    public String getZonNminutosrestauracion() {
        return zonNminutosrestauracion;
    }

    public void setZonNminutosrestauracion(String zonNminutosrestauracion) {
        this.zonNminutosrestauracion = zonNminutosrestauracion;
    }

    public String getZonNmostrar() {
        return zonNmostrar;
    }

    public void setZonNmostrar(String zonNmostrar) {
        this.zonNmostrar = zonNmostrar;
    }

    public String getZonCdealer() {
        return zonCdealer;
    }

    public void setZonCdealer(String zonCdealer) {
        this.zonCdealer = zonCdealer;
    }

    public String getZonCcuenta() {
        return zonCcuenta;
    }

    public void setZonCcuenta(String zonCcuenta) {
        this.zonCcuenta = zonCcuenta;
    }

    public String getZonNautoprocesa() {
        return zonNautoprocesa;
    }

    public void setZonNautoprocesa(String zonNautoprocesa) {
        this.zonNautoprocesa = zonNautoprocesa;
    }

    public String getZonCAlarmaAGenerar() {
        return zonCAlarmaAGenerar;
    }

    public void setZonCAlarmaAGenerar(String zonCAlarmaAGenerar) {
        this.zonCAlarmaAGenerar = zonCAlarmaAGenerar;
    }

    public String getZonIdKey() {
        return zonIdKey;
    }

    public void setZonIdKey(String zonIdKey) {
        this.zonIdKey = zonIdKey;
    }

    public String getCueIid() {
        return cueIid;
    }

    public void setCueIid(String cueIid) {
        this.cueIid = cueIid;
    }

    public String getCueClinea() {
        return cueClinea;
    }

    public void setCueClinea(String cueClinea) {
        this.cueClinea = cueClinea;
    }

    public String getCueNcuenta() {
        return cueNcuenta;
    }

    public void setCueNcuenta(String cueNcuenta) {
        this.cueNcuenta = cueNcuenta;
    }

    public String getCueCnombre() {
        return cueCnombre;
    }

    public void setCueCnombre(String cueCnombre) {
        this.cueCnombre = cueCnombre;
    }

    public String getCueCcalle() {
        return cueCcalle;
    }

    public void setCueCcalle(String cueCcalle) {
        this.cueCcalle = cueCcalle;
    }

    public String getCueClocalidad() {
        return cueClocalidad;
    }

    public void setCueClocalidad(String cueClocalidad) {
        this.cueClocalidad = cueClocalidad;
    }

    public String getCueCprovincia() {
        return cueCprovincia;
    }

    public void setCueCprovincia(String cueCprovincia) {
        this.cueCprovincia = cueCprovincia;
    }

    public String getCueCcodigopostal() {
        return cueCcodigopostal;
    }

    public void setCueCcodigopostal(String cueCcodigopostal) {
        this.cueCcodigopostal = cueCcodigopostal;
    }

    public String getCueCcallecorreo() {
        return cueCcallecorreo;
    }

    public void setCueCcallecorreo(String cueCcallecorreo) {
        this.cueCcallecorreo = cueCcallecorreo;
    }

    public String getCueClocalidadcorreo() {
        return cueClocalidadcorreo;
    }

    public void setCueClocalidadcorreo(String cueClocalidadcorreo) {
        this.cueClocalidadcorreo = cueClocalidadcorreo;
    }

    public String getCueCprovinciacorreo() {
        return cueCprovinciacorreo;
    }

    public void setCueCprovinciacorreo(String cueCprovinciacorreo) {
        this.cueCprovinciacorreo = cueCprovinciacorreo;
    }

    public String getCueCcodigopostalcorreo() {
        return cueCcodigopostalcorreo;
    }

    public void setCueCcodigopostalcorreo(String cueCcodigopostalcorreo) {
        this.cueCcodigopostalcorreo = cueCcodigopostalcorreo;
    }

    public String getCueCtelefono() {
        return cueCtelefono;
    }

    public void setCueCtelefono(String cueCtelefono) {
        this.cueCtelefono = cueCtelefono;
    }

    public String getCueCclave() {
        return cueCclave;
    }

    public void setCueCclave(String cueCclave) {
        this.cueCclave = cueCclave;
    }

    public String getCueCpermiso() {
        return cueCpermiso;
    }

    public void setCueCpermiso(String cueCpermiso) {
        this.cueCpermiso = cueCpermiso;
    }

    public String getCueCtipo() {
        return cueCtipo;
    }

    public void setCueCtipo(String cueCtipo) {
        this.cueCtipo = cueCtipo;
    }

    public String getCueCubicacion() {
        return cueCubicacion;
    }

    public void setCueCubicacion(String cueCubicacion) {
        this.cueCubicacion = cueCubicacion;
    }

    public String getCueNparticion() {
        return cueNparticion;
    }

    public void setCueNparticion(String cueNparticion) {
        this.cueNparticion = cueNparticion;
    }

    public String getCueCobservacion() {
        return cueCobservacion;
    }

    public void setCueCobservacion(String cueCobservacion) {
        this.cueCobservacion = cueCobservacion;
    }

    public String getCueCfoto() {
        return cueCfoto;
    }

    public void setCueCfoto(String cueCfoto) {
        this.cueCfoto = cueCfoto;
    }

    public String getCueDfechaalta() {
        return cueDfechaalta;
    }

    public void setCueDfechaalta(String cueDfechaalta) {
        this.cueDfechaalta = cueDfechaalta;
    }

    public String getCueDservicio() {
        return cueDservicio;
    }

    public void setCueDservicio(String cueDservicio) {
        this.cueDservicio = cueDservicio;
    }

    public String getCueNmostrar() {
        return cueNmostrar;
    }

    public void setCueNmostrar(String cueNmostrar) {
        this.cueNmostrar = cueNmostrar;
    }

    public String getCueNsonidoul() {
        return cueNsonidoul;
    }

    public void setCueNsonidoul(String cueNsonidoul) {
        this.cueNsonidoul = cueNsonidoul;
    }

    public String getCueNllaveul() {
        return cueNllaveul;
    }

    public void setCueNllaveul(String cueNllaveul) {
        this.cueNllaveul = cueNllaveul;
    }

    public String getCueCemail() {
        return cueCemail;
    }

    public void setCueCemail(String cueCemail) {
        this.cueCemail = cueCemail;
    }

    public String getCueCinstalador() {
        return cueCinstalador;
    }

    public void setCueCinstalador(String cueCinstalador) {
        this.cueCinstalador = cueCinstalador;
    }

    public String getCueCIMEI() {
        return cueCIMEI;
    }

    public void setCueCIMEI(String cueCIMEI) {
        this.cueCIMEI = cueCIMEI;
    }

    public String getCueCLatLng() {
        return cueCLatLng;
    }

    public void setCueCLatLng(String cueCLatLng) {
        this.cueCLatLng = cueCLatLng;
    }

    public String getCueNEfectiva() {
        return cueNEfectiva;
    }

    public void setCueNEfectiva(String cueNEfectiva) {
        this.cueNEfectiva = cueNEfectiva;
    }

    public String getCueCIdExtendido() {
        return cueCIdExtendido;
    }

    public void setCueCIdExtendido(String cueCIdExtendido) {
        this.cueCIdExtendido = cueCIdExtendido;
    }

    public String getCueIZonaHoraria() {
        return cueIZonaHoraria;
    }

    public void setCueIZonaHoraria(String cueIZonaHoraria) {
        this.cueIZonaHoraria = cueIZonaHoraria;
    }

    public String getCueCPartitionInfo() {
        return cueCPartitionInfo;
    }

    public void setCueCPartitionInfo(String cueCPartitionInfo) {
        this.cueCPartitionInfo = cueCPartitionInfo;
    }

    public String getCueNAutoMonitoreo() {
        return cueNAutoMonitoreo;
    }

    public void setCueNAutoMonitoreo(String cueNAutoMonitoreo) {
        this.cueNAutoMonitoreo = cueNAutoMonitoreo;
    }

    public String getCueNPrioridad() {
        return cueNPrioridad;
    }

    public void setCueNPrioridad(String cueNPrioridad) {
        this.cueNPrioridad = cueNPrioridad;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns 0 whenever time is null or not a plain decimal integer, because Integer.parseInt
     * throws NumberFormatException in both cases. For example "15" gives 15, while "15.5" and "
     * 15" give 0. A stored "0" therefore cannot be told apart from a bad value.
     */
    public int getTime() {
        int t = 0;
        try {
            t = Integer.parseInt(time);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return t;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Same parse-or-zero rule as getTime, applied to aftertolerance. For example "5" gives 5, and
     * null gives 0.
     */
    public int getAftertolerance() {
        int t = 0;
        try {
            t = Integer.parseInt(aftertolerance);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return t;
    }

    public void setAftertolerance(String aftertolerance) {
        this.aftertolerance = aftertolerance;
    }

    /**
     * Same parse-or-zero rule, applied to beforetolerance.
     */
    public int getBeforetolerance() {
        int t = 0;
        try {
            t = Integer.parseInt(beforetolerance);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return t;
    }

    public void setBeforetolerance(String beforetolerance) {
        this.beforetolerance = beforetolerance;
    }

    /**
     * Builds text such as "5 min. ago" from the gap between cueDfechaalta and the current time. It
     * throws ParseException when that string does not match the pattern. The SimpleDateFormat is
     * lenient by default, so out-of-range fields such as day 32 roll into the next month instead
     * of failing.
     */
    public String getDateString() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy hh:mm:ss a", Locale.US);

        // This is the fallback when the device language is not Spanish, Italian or Portuguese.
        Locale locale = new Locale("en");
        Locale localeEpsanish = new Locale("es");
        Locale localeItalian = new Locale("it");
        Locale localeBB = new Locale("pt");


        // Compares only the language part of the current default, so es-AR or pt-BR match as
        // Spanish or Portuguese. Any other language, such as fr, falls through to English.
        if (Locale.getDefault().getLanguage().equals(localeEpsanish.getLanguage())) {
            locale = localeEpsanish;
        } else if (Locale.getDefault().getLanguage().equals(localeItalian.getLanguage())) {
            locale = localeItalian;
        } else if (Locale.getDefault().getLanguage().equals(localeBB.getLanguage())) {
            locale = localeBB;
        }

        // The Configuration constructor copies the system configuration, so setLocale here changes
        // only that copy and not the system Resources.
        Configuration config = new Configuration(Resources.getSystem().getConfiguration());
        config.setLocale(locale);
        // Changes the default Locale for the whole process, so every later locale-dependent
        // formatting in the app is affected. After one call with a French default, the default
        // becomes English, and later calls then see en.
        Locale.setDefault(locale);

        // The parse uses the US-locale formatter built at the top, so the AM/PM marker is read in
        // English regardless of the locale chosen above.
        Date eventDate = format.parse(cueDfechaalta);
        Date currentDate = new Date();

        // The 60000 ms minimum resolution makes minutes the smallest unit reported, so differences
        // under a minute are not shown in seconds. FORMAT_ABBREV_RELATIVE gives short unit names,
        // and a date in the future yields an "in ..." phrase instead of "... ago".
        String diff = DateUtils.getRelativeTimeSpanString(eventDate.getTime(),
                currentDate.getTime(), 60000,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        return diff;
    }

    /**
     * Distance in whole meters from the last origin given to setDistance. The value -1 means no
     * distance has been computed yet, or the last origin had a zero coordinate.
     */
    private int distance = -1;

    public int getDistance() {
        return distance;
    }

    /**
     * A latitude or longitude of exactly 0.0 counts as having no fix. Because the test requires
     * both values to be non-zero, an origin of latitude 0.0 and longitude 10.0 also resets the
     * distance to -1.
     */
    public void setDistance(Location from) {
        if (from.getLatitude() != 0.0 && from.getLongitude() != 0.0) {
            // getLocation gives null for a malformed coordinate, and distance keeps its previous
            // value. NullPointerException for a null coordinate still reaches the caller.
            Location checkpointLocation = getLocation();
            if (checkpointLocation != null) {
                // distanceTo returns meters as a float, and the cast drops the fraction, so 152.9
                // m is stored as 152.
                this.distance = (int) (from.distanceTo(checkpointLocation));
            }
        } else {
            this.distance = -1;
        }
    }

    /**
     * Builds a new Location on every call from the two coordinate strings, under the provider name
     * "cp". Double.parseDouble ignores leading and trailing whitespace, so " -34.6 " still parses.
     */
    public Location getLocation() {
        try {
            double lat = Double.parseDouble(this.chpRLatitud);
            double lon = Double.parseDouble(this.chpRLongitud);
            // Only latitude and longitude are set, which is all that distanceTo in setDistance
            // reads.
            Location location = new Location("cp");
            location.setLatitude(lat);
            location.setLongitude(lon);
            return location;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached only after a NumberFormatException, so null here means at least one coordinate
        // string was not a number.
        return null;
    }
}
