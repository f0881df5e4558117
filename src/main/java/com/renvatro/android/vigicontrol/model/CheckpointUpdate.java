/*
 * Holds one zone record in the shape sent to the server as JSON. Each field carries @Expose and a
 * @SerializedName key, so a Gson instance set to serialize only exposed fields still writes all
 * seventeen under those keys. An instance is built in one of two ways: from a Checkpoint, which
 * turns its numeric text values into Integers and fills a few fields with fixed values, or from
 * explicit values passed to the all-arguments constructor.
 */
package com.renvatro.android.vigicontrol.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckpointUpdate {

    /**
     * In the Checkpoint constructor this comes from the separate checkpointId argument, not from
     * the Checkpoint itself.
     */
    @Expose
    @SerializedName("Id")
    private Integer id;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("zon_iidcuenta")
    private Integer zonIidcuenta;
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
    @Expose
    @SerializedName("zon_nminutosrestauracion")
    private Integer zonNminutosrestauracion;
    @Expose
    @SerializedName("zon_nmostrar")
    private Integer zonNmostrar;
    @Expose
    @SerializedName("zon_cdealer")
    private String zonCdealer;
    @Expose
    @SerializedName("zon_nautoprocesa")
    private Integer zonNautoprocesa;
    @Expose
    @SerializedName("zon_cAlarmaAGenerar")
    private String zonCAlarmaAGenerar;
    @Expose
    @SerializedName("zon_ccuenta")
    private String zonCcuenta;
    /**
     * Written under the "_cuenta" key. The Checkpoint constructor never reads it from the
     * checkpoint; it always sets the fixed text shown there.
     */
    @Expose
    @SerializedName("_cuenta")
    private String cuenta;


    /**
     * Copies the Checkpoint's text fields unchanged and parses its four numeric text fields into
     * Integers. Three of those parses fall back to 0 on bad input; the account id parse does not.
     */
    public CheckpointUpdate(Checkpoint checkpoint, Integer checkpointId) {
        this.id = checkpointId;
        // Name is always blank on this path, whatever the Checkpoint holds.
        this.name = "";
        // This parse has no try block. A null or non-numeric value therefore escapes the
        // constructor as a NumberFormatException and no object is built.
        this.zonIidcuenta = Integer.parseInt(checkpoint.getZonIidcuenta());
        this.zonCcodigo = checkpoint.getZonCcodigo();
        this.zonCdescripcion = checkpoint.getZonCdescripcion();
        this.zonCodigoalarma = checkpoint.getZonCodigoalarma();
        this.zonClistaemergencia = checkpoint.getZonClistaemergencia();
        this.zonCimagen = checkpoint.getZonCimagen();
        this.zonMobservacion = checkpoint.getZonMobservacion();
        this.zonCcodigorestauracion = checkpoint.getZonCcodigorestauracion();
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so
        // each of these three fields becomes 0 instead. For example, "15" gives 15, while "" or "
        // 15" (with a leading space) gives 0.
        try {
            this.zonNminutosrestauracion = Integer.parseInt(checkpoint.getZonNminutosrestauracion());
        } catch (NumberFormatException e) {
            this.zonNminutosrestauracion = 0;
        }
        try {
            this.zonNmostrar = Integer.parseInt(checkpoint.getZonNmostrar());
        } catch (NumberFormatException e) {
            this.zonNmostrar = 0;
        }
        this.zonCdealer = checkpoint.getZonCdealer();
        try {
            this.zonNautoprocesa = Integer.parseInt(checkpoint.getZonNautoprocesa());
        } catch (NumberFormatException e) {
            this.zonNautoprocesa = 0;
        }
        this.zonCAlarmaAGenerar = checkpoint.getZonCAlarmaAGenerar();
        this.zonCcuenta = checkpoint.getZonCcuenta();
        // A constant from this constructor, not taken from the Checkpoint.
        this.cuenta = "   -     ";
    }

    /**
     * Stores every argument exactly as given, with no parsing or defaults. A null argument stays
     * null, and how the JSON output treats it depends on the Gson configuration in use.
     */
    public CheckpointUpdate(Integer id, String name, Integer zonIidcuenta, String zonCcodigo, String zonCdescripcion, String zonCodigoalarma, String zonClistaemergencia, String zonCimagen, String zonMobservacion, String zonCcodigorestauracion, Integer zonNminutosrestauracion, Integer zonNmostrar, String zonCdealer, Integer zonNautoprocesa, String zonCAlarmaAGenerar, String zonCcuenta, String cuenta) {
        this.id = id;
        this.name = name;
        this.zonIidcuenta = zonIidcuenta;
        this.zonCcodigo = zonCcodigo;
        this.zonCdescripcion = zonCdescripcion;
        this.zonCodigoalarma = zonCodigoalarma;
        this.zonClistaemergencia = zonClistaemergencia;
        this.zonCimagen = zonCimagen;
        this.zonMobservacion = zonMobservacion;
        this.zonCcodigorestauracion = zonCcodigorestauracion;
        this.zonNminutosrestauracion = zonNminutosrestauracion;
        this.zonNmostrar = zonNmostrar;
        this.zonCdealer = zonCdealer;
        this.zonNautoprocesa = zonNautoprocesa;
        this.zonCAlarmaAGenerar = zonCAlarmaAGenerar;
        this.zonCcuenta = zonCcuenta;
        this.cuenta = cuenta;
    }

    /**
     * The getters and setters below only read and write their field; none of them validates or
     * converts values.
     */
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

    public Integer getZonIidcuenta() {
        return zonIidcuenta;
    }

    public void setZonIidcuenta(Integer zonIidcuenta) {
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

    public Integer getZonNminutosrestauracion() {
        return zonNminutosrestauracion;
    }

    public void setZonNminutosrestauracion(Integer zonNminutosrestauracion) {
        this.zonNminutosrestauracion = zonNminutosrestauracion;
    }

    public Integer getZonNmostrar() {
        return zonNmostrar;
    }

    public void setZonNmostrar(Integer zonNmostrar) {
        this.zonNmostrar = zonNmostrar;
    }

    public String getZonCdealer() {
        return zonCdealer;
    }

    public void setZonCdealer(String zonCdealer) {
        this.zonCdealer = zonCdealer;
    }

    public Integer getZonNautoprocesa() {
        return zonNautoprocesa;
    }

    public void setZonNautoprocesa(Integer zonNautoprocesa) {
        this.zonNautoprocesa = zonNautoprocesa;
    }

    public String getZonCAlarmaAGenerar() {
        return zonCAlarmaAGenerar;
    }

    public void setZonCAlarmaAGenerar(String zonCAlarmaAGenerar) {
        this.zonCAlarmaAGenerar = zonCAlarmaAGenerar;
    }

    public String getZonCcuenta() {
        return zonCcuenta;
    }

    public void setZonCcuenta(String zonCcuenta) {
        this.zonCcuenta = zonCcuenta;
    }

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

}
