/*
 * Gson model of one contact phone entry, where each field's JSON key sits in its @SerializedName.
 * The accessors expose the same values under shorter names, such as getTelPhone for tel_ctelefono.
 * All fields are Strings, so numeric JSON values are read in as text, and getOrdenforSort is the
 * one accessor that turns a value into a number. Unlike AssignCrud, the fields carry no @Expose,
 * so only a Gson that does not require that annotation maps them. toString prints every field
 * under its JSON key.
 */
package com.renvatro.android.vigicontrol.features.assign.domain.model;

import com.google.gson.annotations.SerializedName;

public class Contact {

    @SerializedName("__type")
    private String type;
    
    /**
     * setNombre and getNombre use the same Name field that Gson fills from the Name key. getNombre
     * turns a null name into an empty string, so callers can show or compare it without a null
     * check.
     */
    public void setNombre(String nombre) {
        Name = nombre;
    }

    public String getNombre() {
        return Name == null ? "" : Name;
    }
    
	@SerializedName("Name")
	private String Name;

	@SerializedName("Id")
	private String Id;

	@SerializedName("tel_cclave")
	private String tel_cclave;

	@SerializedName("tel_ccountrycode")
	private String tel_ccountrycode;

	@SerializedName("tel_cinternacional")
	private String tel_cinternacional;

	@SerializedName("tel_clista")
	private String tel_clista;

	@SerializedName("tel_cnombre")
	private String tel_cnombre;

	@SerializedName("tel_cobservacion")
	private String tel_cobservacion;

	@SerializedName("tel_cpermiso")
	private String tel_cpermiso;

	@SerializedName("tel_cpostdigito")
	private String tel_cpostdigito;

	@SerializedName("tel_cpredigito")
	private String tel_cpredigito;

	@SerializedName("tel_ctelefono")
	private String tel_ctelefono;

	@SerializedName("tel_iid")
	private String tel_iid;

	@SerializedName("tel_iidcuenta")
	private String tel_iidcuenta;

	@SerializedName("tel_iismobile")
	private String tel_iismobile;

	@SerializedName("tel_ndiscado")
	private String tel_ndiscado;

	/**
	 * tel_norden is the only field parsed into a number, through getOrdenforSort.
	 */
	@SerializedName("tel_norden")
	private String tel_norden;

	@SerializedName("tel_nsms")
	private String tel_nsms;

	@SerializedName("tel_nsp")
	private String tel_nsp;

	@SerializedName("tel_ntr")
	private String tel_ntr;

	public void setType(String type){
		this.type = type;
	}

	public String getType(){
		return type;
	}

	public void setId(String Id){
		this.Id = Id;
	}

	public String getId(){
		return Id;
	}

	/**
	 * Accessor names drop the prefixes of the JSON keys, for example setTelClave for tel_cclave
	 * and getTelDiscado for tel_ndiscado.
	 */
	public void setTelClave(String tel_cclave){
		this.tel_cclave = tel_cclave;
	}

	public String getTelClave(){
		return tel_cclave;
	}

	public void setTelCode(String tel_ccountrycode){
		this.tel_ccountrycode = tel_ccountrycode;
	}

	public String getTelCode(){
		return tel_ccountrycode;
	}

	public void setTelInt(String tel_cinternacional){
		this.tel_cinternacional = tel_cinternacional;
	}

	public String getTelInt(){
		return tel_cinternacional;
	}

	public void setTelLista(String tel_clista){
		this.tel_clista = tel_clista;
	}

	public String getTelLista(){
		return tel_clista;
	}

	public void setTelNombre(String tel_cnombre){
		this.tel_cnombre = tel_cnombre;
	}

	public String getTelNombre(){
		return tel_cnombre;
	}

	public void setTelObs(String tel_cobservacion){
		this.tel_cobservacion = tel_cobservacion;
	}

	public String getTelObs(){
		return tel_cobservacion;
	}

	public void setTelPermiso(String tel_cpermiso){
		this.tel_cpermiso = tel_cpermiso;
	}

	public String getTelPermiso(){
		return tel_cpermiso;
	}

	public void setTelPost(String tel_cpostdigito){
		this.tel_cpostdigito = tel_cpostdigito;
	}

	public String getTelPost(){
		return tel_cpostdigito;
	}

	public void setTelPre(String tel_cpredigito){
		this.tel_cpredigito = tel_cpredigito;
	}

	public String getTelPre(){
		return tel_cpredigito;
	}

	public void setTelPhone(String tel_ctelefono){
		this.tel_ctelefono = tel_ctelefono;
	}

	public String getTelPhone(){
		return tel_ctelefono;
	}

	public void setTelId(String tel_iid){
		this.tel_iid = tel_iid;
	}

	public String getTelId(){
		return tel_iid;
	}

	public void setTelIdCuenta(String tel_iidcuenta){
		this.tel_iidcuenta = tel_iidcuenta;
	}

	public String getTelIdCuenta(){
		return tel_iidcuenta;
	}

	public void setTelMobile(String tel_iismobile){
		this.tel_iismobile = tel_iismobile;
	}

	public String getTelMobile(){
		return tel_iismobile;
	}

	public void setTelDiscado(String tel_ndiscado){
		this.tel_ndiscado = tel_ndiscado;
	}

	public String getTelDiscado(){
		return tel_ndiscado;
	}

	public void setTelOrden(String tel_norden){
		this.tel_norden = tel_norden;
	}

	public String getTelOrden(){
		return tel_norden;
	}

	public void setTelNsms(String tel_nsms){
		this.tel_nsms = tel_nsms;
	}

	public String getTelNsms(){
		return tel_nsms;
	}

	public void setTelNsp(String tel_nsp){
		this.tel_nsp = tel_nsp;
	}

	public String getTelNsp(){
		return tel_nsp;
	}

	public void setTelNtr(String tel_ntr){
		this.tel_ntr = tel_ntr;
	}

	public String getTelNtr(){
		return tel_ntr;
	}

	public int getOrdenforSort() {
		// Parses tel_norden as a base-10 int: "3" gives 3. Null, an empty string or text with
		// spaces such as " 3" throws NumberFormatException, so every contact being ordered needs a
		// numeric tel_norden.
		return Integer.parseInt(tel_norden);
	}

	@Override
	public String toString(){
		// Null fields print as 'null' inside the quotes, since string concatenation turns a null
		// reference into the text null.
		return 
			"Contact{" + 
			"__type = '" + type + '\'' + 
			",Id = '" + Id + '\'' + 
			",Name = '" + Name + '\'' +
			",tel_cclave = '" + tel_cclave + '\'' + 
			",tel_ccountrycode = '" + tel_ccountrycode + '\'' + 
			",tel_cinternacional = '" + tel_cinternacional + '\'' + 
			",tel_clista = '" + tel_clista + '\'' + 
			",tel_cnombre = '" + tel_cnombre + '\'' + 
			",tel_cobservacion = '" + tel_cobservacion + '\'' + 
			",tel_cpermiso = '" + tel_cpermiso + '\'' + 
			",tel_cpostdigito = '" + tel_cpostdigito + '\'' + 
			",tel_cpredigito = '" + tel_cpredigito + '\'' + 
			",tel_ctelefono = '" + tel_ctelefono + '\'' + 
			",tel_iid = '" + tel_iid + '\'' + 
			",tel_iidcuenta = '" + tel_iidcuenta + '\'' + 
			",tel_iismobile = '" + tel_iismobile + '\'' + 
			",tel_ndiscado = '" + tel_ndiscado + '\'' + 
			",tel_norden = '" + tel_norden + '\'' + 
			",tel_nsms = '" + tel_nsms + '\'' + 
			",tel_nsp = '" + tel_nsp + '\'' + 
			",tel_ntr = '" + tel_ntr + '\'' + 
			"}";
		}
}
