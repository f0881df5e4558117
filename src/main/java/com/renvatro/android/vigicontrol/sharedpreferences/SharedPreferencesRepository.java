package com.renvatro.android.vigicontrol.sharedpreferences;

import android.location.Location;

import java.util.Arrays;

/**
 * Static typed facade over SharedPreferencesManager, with one Key per setting. Absent values come
 * back as the manager's defaults: -1 for int and long, false for boolean, and null or the literal
 * shown for strings.
 */
public class SharedPreferencesRepository {
	private static SharedPreferencesManager mSharedPreferencesManager;

	static {
		// Runs on the first touch of this class, so getInstance(Context) must already have been
		// called. Otherwise the thrown exception becomes ExceptionInInitializerError, and the
		// class stays unusable for the rest of the process.
		mSharedPreferencesManager = SharedPreferencesManager.getInstance();
	}

	public static void setAnimateAssignBtnHome(boolean val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ANIMATE_ASSIGN_BUTTON_HOME, val);
	}

	public static boolean getAnimateAssignBtnHome(){
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.ANIMATE_ASSIGN_BUTTON_HOME);
	}

	public static String getTokenForSelector(){
		// Null when nothing stored; the same holds for the other selector getters and
		// getVigiControlUserId.
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.TOKEN_FOR_SELECTOR);
	}

	public static void setTokenForSelector(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.TOKEN_FOR_SELECTOR, val);
	}

	public static String getAccountIdForSelector(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.ACCOUNTID_FOR_SELECTOR);
	}

	public static void setAccountIdForSelector(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ACCOUNTID_FOR_SELECTOR, val);
	}

	public static String getNameForSelector(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.NAME_FOR_SELECTOR);
	}

	public static void setNameForSelector(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.NAME_FOR_SELECTOR, val);
	}

	public static String getSmartTrackIdForSelector(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.SMARTRACKID_FOR_SELECTOR);
	}

	public static void setSmartTrackIdForSelector(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.SMARTRACKID_FOR_SELECTOR, val);
	}


	public static String getVigiControlUserId(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.VIGICONTROL_USER_ID);
	}

	public static void setVigiControlUserId(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.VIGICONTROL_USER_ID, val);
	}

	/**
	 * OBJETIVE_SELECTED_BY_USER is a separate entry from OBJETIVE_SELECTED, read by
	 * isObjectiveSelected.
	 */
	public static boolean getObjectiveSelectedByUser(){
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.OBJETIVE_SELECTED_BY_USER);
	}

	public static String getObjectiveName(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.OBJETIVE_NAME);
	}

	public static void setObjectiveName(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.OBJETIVE_NAME, val);
	}

	public static void setObjetiveSelectedByUser(boolean val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.OBJETIVE_SELECTED_BY_USER, val);
	}

	public static boolean getSmsEnabled(){
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.SETTINGS_SMS_ENABLED);
	}

	public static void setSmsEnabled(boolean val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.SETTINGS_SMS_ENABLED, val);
	}

	public static double getLatitudeLastLocation(){
		// The stored format is "lat,lng,accuracy,provider", so index 0 is the latitude. For
		// example, "-34.6,-58.4,12.0,gps" gives -34.6. The "0,0" default yields 0.0 when nothing
		// was saved.
		return Double.parseDouble(Arrays.asList(mSharedPreferencesManager.getString(
				SharedPreferencesManager.Key.LAST_LOCATION, "0,0").split(",")).get(0));
	}

	public static double getLongitudeLastLocation(){
		// Index 1 of the same split. A stored value without a comma throws
		// IndexOutOfBoundsException here, and a non-numeric part throws NumberFormatException.
		return Double.parseDouble(Arrays.asList(mSharedPreferencesManager.getString(
				SharedPreferencesManager.Key.LAST_LOCATION, "0,0").split(",")).get(1));
	}

	public static void setLastLocation(Location val){
		// Doubles and floats concatenate with a '.' decimal point regardless of locale, so ','
		// stays a safe separator. A null provider is written as the text "null".
		String data = val.getLatitude()+","+val.getLongitude()+","+val.getAccuracy()+","+val.getProvider();
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.LAST_LOCATION, data);
	}

	/**
	 * Nombre: getLatLngAccount
	 * Descripción:Obtiene la latitud y longitud de la posición actual de la cuenta
	 * Entradas:Ninguna
	 * Salidas:String latitud,longitud
	 */
	public static String getLatLngAccount(){ return mSharedPreferencesManager.getString
			(SharedPreferencesManager.Key.ACCOUNT_LAT_LNG); };

	/**
	 * Nombre: setLatLngAccount
	 * Descripción:Establece la latitud y longitud de la posición actual de la cuenta
	 * Entradas:String latitud,longitud
	 * Salidas:Ninguna
	 */
	public static void setLatLngAccount(String val){
		// Stored as one "latitud,longitud" string. The getter returns null, not "", when unset.
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ACCOUNT_LAT_LNG, val);
	}

	/**
	 * Nombre: getGoogleApiKey
	 * Descripción:Obtiene la key del API de Google
	 * Entradas:Ninguna
	 * Salidas:String key
	 */
	public static String getGoogleApiKey(){
		// The placeholder text is returned whenever no key has been stored.
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.GOOGLE_API_KEY, "YOUR_GOOGLE_API_KEY");
	}

	/**
	 * Nombre: setGoogleApiKey
	 * Descripción:Establece la key del API de Google
	 * Entradas:String key
	 * Salidas:Void
	 */
	public static void setGoogleApiKey(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.GOOGLE_API_KEY, val);
	}

	/**
	 * Nombre: setConfig
	 * Descripción:Establece la configuración
	 * Entradas:String configuración
	 * Salidas:Void
	 */
	public static void setConfig(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.CONFIG, val);
	}

	/**
	 * Nombre: getConfig
	 * Descripción:Obtiene la configuración
	 * Entradas:Ninguna
	 * Salidas:String configuración
	 */
	public static String getConfig(){ return mSharedPreferencesManager.getString
			(SharedPreferencesManager.Key.CONFIG, ""); };

	/**
	 * Nombre: setUsuIdkey
	 * Descripción:Establece el id
	 * Entradas:String id
	 * Salidas:Void
	 */
	public static void setUsuIdkey(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.USU_IDKEY, val);
	}

	/**
	 * Nombre: getUsuIdkey
	 * Descripción:Obtiene el id del usuario actual
	 * Entradas:Ninguna
	 * Salidas:String id
	 */
	public static String getUsuIdkey(){
		// Absent reads as ""; the same holds for the last-user, route, ringtone and UUID getters.
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.USU_IDKEY, "");
	}

	/**
	 * Nombre: setLastUserName
	 * Descripción:Establece el nombre del último usuario
	 * Entradas:String nombre
	 * Salidas:Void
	 */
	public static void setLastUserName(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.LAST_USER_NAME, val);
	}

	/**
	 * Nombre: getLastUserName
	 * Descripción:Obtiene el nombre del último usuario
	 * Entradas:Ninguna
	 * Salidas:String nombre
	 */
	public static String getLastUserName(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.LAST_USER_NAME,"");
	}

	/**
	 * Nombre: setLastUser
	 * Descripción:Establece el último usuario
	 * Entradas:String Usuario
	 * Salidas:Void
	 */
	public static void setLastUser(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.LAST_USER, val);
	}

	/**
	 * Nombre: getLastUser
	 * Descripción:Obtiene al último usuario
	 * Entradas:Ninguna
	 * Salidas:String usuario
	 */
	public static String getLastUser(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.LAST_USER,"");
	}

	/**
	 * Nombre: setLastUserID
	 * Descripción:Establece el id del último usuario
	 * Entradas:long id
	 * Salidas:Void
	 */
	public static void setLastUserID(long val){
		// Stored as a long. Reading this key through a string getter would throw
		// ClassCastException.
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.LAST_USER_ID, val);
	}

	/**
	 * Nombre: getLastUserID
	 * Descripción:Obtiene el id del último usuario
	 * Entradas:Ninguna
	 * Salidas:long id
	 */
	public static long getLastUserID(){
		// -1 when no user id has been saved.
		return mSharedPreferencesManager.getLong(SharedPreferencesManager.Key.LAST_USER_ID);
	}

	public static boolean isPost(){
		// False until something stores a boolean under IS_POST.
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.IS_POST);
	}

	/**
	 * Nombre: setUserToken
	 * Descripción:Establece el token del usuario
	 * Entradas:String token
	 * Salidas:Void
	 */
	public static void setUserToken(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.SESION_TOKEN, val);
	}

	/**
	 * Nombre: getUserToken
	 * Descripción:Obtiene el token del usuario actual
	 * Entradas:Ninguna
	 * Salidas:String token
	 */
	public static String getUserToken(){
		// The placeholder text is returned when no session token has been saved.
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.SESION_TOKEN,
				"YOUR_SESSION_TOKEN");
	}

	/**
	 * Nombre: setRouteInProgress
	 * Descripción:Establece el estado de la ruta actual
	 * Entradas:String estado
	 * Salidas:Void
	 */
	public static void setRouteInProgress(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ROUTE_IN_PROGRESS, val);
	}

	/**
	 * Nombre: getRouteInProgress
	 * Descripción:Obtiene el estado actual de la ruta
	 * Entradas:Ninguna
	 * Salidas:String estado
	 */
	public static String getRouteInProgress(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.ROUTE_IN_PROGRESS, "");
	}

	/**
	 * Nombre: setLastRoute
	 * Descripción:Establece la última ruta
	 * Entradas:String ruta
	 * Salidas:Void
	 */
	public static void setLastRoute(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.LAST_ROUTE, val);
	}

	/**
	 * Nombre: getLastRoute
	 * Descripción:Obtiene la última ruta
	 * Entradas:Ninguna
	 * Salidas:String ruta
	 */
	public static String getLastRoute(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.LAST_ROUTE, "");
	}

	/**
	 * Nombre: setRouteInitTs
	 * Descripción:Establece el momento de inicio de la ronda
	 * Entradas:long date formato timestamp
	 * Salidas:Void
	 */
	public static void setRouteInitTs(long val){
		// A long timestamp, read back by getRouteInitTs.
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ROUTE_INIT_TS, val);
	}

	/**
	 * Nombre: getRouteInitTs
	 * Descripción:Obtiene el momento de inicio de la ronda
	 * Entradas:Ninguna
	 * Salidas:long date formato timestamp
	 */
	public static long getRouteInitTs(){
		// -1 when no start time is stored.
		return mSharedPreferencesManager.getLong(SharedPreferencesManager.Key.ROUTE_INIT_TS);
	}

	/**
	 * Nombre: setRouteDuration
	 * Descripción:Establece la duración de la ronda
	 * Entradas:int un intervalo de tiempo
	 * Salidas:Void
	 */
	public static void setRouteDuration(int val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ROUTE_DURATION, val);
	}

	/**
	 * Nombre: getRouteDuration
	 * Descripción:Obtiene la duración de la ronda
	 * Entradas:Ninguna
	 * Salidas:int intervalo de tiempo
	 */
	public static int getRouteDuration(){
		// -1 when unset. The value is an int, so a stored duration must fit in int range.
		return mSharedPreferencesManager.getInt(SharedPreferencesManager.Key.ROUTE_DURATION);
	}

	/**
	 * Nombre: setControlTiempoPrevioRonda
	 * Descripción:Establece el control del tiempo previo a la ronda
	 * Entradas:Boolean habilitar
	 * Salidas:Void
	 */
	public static void setControlTiempoPrevioRonda(boolean val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.CONTROL_TIEMPO_PREVIO_RONDA, val);
	}

	/**
	 * Nombre: getControlTiempoPrevioRonda
	 * Descripción:Obtiene el valor del control de tiempo previo a la ronda
	 * Entradas:Ninguna
	 * Salidas:Boolean variable de control
	 */
	public static boolean getControlTiempoPrevioRonda(){
		// False when never set.
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.CONTROL_TIEMPO_PREVIO_RONDA);
	}

	/**
	 * Nombre: setTiempoPrevioRonda
	 * Descripción:Establece el tiempo previo a la ronda
	 * Entradas:int tiempo
	 * Salidas:Void
	 */
	public static void setTiempoPrevioRonda(int val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.TIEMPO_PREVIO_RONDA, val);
	}

	/**
	 * Nombre: getTiempoPrevioRonda
	 * Descripción:Obtiene el tiempo previo a la ronda
	 * Entradas:Ninguna
	 * Salidas:int tiempo
	 */
	public static int getTiempoPrevioRonda(){
		// -1 when unset, which is distinct from a configured 0.
		return mSharedPreferencesManager.getInt(SharedPreferencesManager.Key.TIEMPO_PREVIO_RONDA);
	}

	/**
	 * Nombre: setRingtoneRonda
	 * Descripción:Asigna el sonido de la ronda
	 * Entradas:String ruta_sonido
	 * Salidas:Void
	 */
	public static void setRingtoneRonda(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.RINGTONE_RONDA, val);
	}

	/**
	 * Nombre: getRingtoneRonda
	 * Descripción: Obtiene el sonido de la ronda
	 * Entradas:Ninguna
	 * Salidas:String ruta_sonido
	 */
	public static String getRingtoneRonda(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.RINGTONE_RONDA, "");
	}

	/**
	 * Nombre: setPackageVersion
	 * Descripción:Asigna la versión actual de la aplicación
	 * Entradas:String versión
	 * Salidas:Void
	 */
    public static void setPackageVersion(String val){
    	mSharedPreferencesManager.put(SharedPreferencesManager.Key.PACKAGE_VERSION, val);
	}

	/**
	 * Nombre: getPackageVersion
	 * Descripción:Obtiene la versión actual de la aplicación
	 * Entradas:Ninguna
	 * Salidas:String versión
	 */
	public static String getPackageVersion(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.PACKAGE_VERSION,
				"0.0.0.0");
	}

	/**
	 * Nombre: setAccountId
	 * Descripción:Establece el id de la cuenta
	 * Entradas:String id
	 * Salidas:Void
	 */
	public static void setAccountId(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.ACCOUNT_ID, val);
	}

	/**
	 * Nombre: getAccountId
	 * Descripción:Obtiene el id de la cuenta
	 * Entradas:Ninguna
	 * Salidas:String id
	 */
	public static String getAccountId(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.ACCOUNT_ID,
				"0.0.0.0");
	}

	/**
	 * Nombre: setUuidImei
	 * Descripción:Establece el imei
	 * Entradas:String imei
	 * Salidas:Void
	 */
	public static void setUuidImei(String val){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.UUID_IMEI, val);
	}

	/**
	 * Nombre: getUuidImei
	 * Descripción:Obtiene el imei establecido
	 * Entradas:Ninguna
	 * Salidas:String imei
	 */
	public static String getUuidImei(){
		return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.UUID_IMEI, "");
	}

	/**
	 * Nombre: setString
	 * Descripción:Método genérico para establecer alguna preferencia a través de su Key
	 * Entradas:String valor, SharedPreferencesManager.Key key
	 * Salidas:Void
	 */
	public static void setString(String val, SharedPreferencesManager.Key key){
		// Always stores a String. Using this with a key written elsewhere as int, long or boolean
		// makes the typed getter for that key throw ClassCastException.
		mSharedPreferencesManager.put(key, val);
	}

	/**
	 * Nombre: getString
	 * Descripción:Método genérico para extraer alguna preferencia a través de su Key
	 * Entradas:SharedPreferencesManager.Key key
	 * Salidas:String valor
	 */
	public static String getString(SharedPreferencesManager.Key key){
		// Defaults to "", whereas several key-specific getters default to null for the same key.
		return mSharedPreferencesManager.getString(key, "");
	}

	/**
	 * Nombre: getDefaultTrackingEnabled
	 * Descripción:Obtiene el parámetro que indica si el tracking está habilitado
	 * Entradas:Ninguna
	 * Salidas:int variable
	 */
	public static int getDefaultTrackingEnabled(){
		// Read as an int, with -1 when absent. Only an int stored under PARAMETER_TRACKING_ENABLED
		// reads back correctly.
		return mSharedPreferencesManager.getInt(SharedPreferencesManager.Key.PARAMETER_TRACKING_ENABLED);
	}

	/**
	 * Nombre: getObjectives
	 * Descripción:Obtiene la lista de objetivos
	 * Entradas:Ninguna
	 * Salidas:String objetivos
	 */
	public static String getObjectives(){return mSharedPreferencesManager.getString(SharedPreferencesManager.Key.OBJETIVES);}

	/**
	 * Nombre: setObjetives
	 * Descripción:Establece la lista de objetivos
	 * Entradas: String objetivos
	 * Salidas: Void
	 */
	public static void setObjetives(String Objectives){
		// Stored as a single string. getObjectives returns null when unset.
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.OBJETIVES,Objectives);
	}

	/**
	 * Nombre: setObjectiveSelected
	 * Descripción:Establece si hay un objetivo seleccionado
	 * Entradas: ObjectiveStatus
	 * Salidas: Void
	 */
	public static void setObjectiveSelected(Boolean ObjectiveStatus){
		// The Boolean is unboxed into put(Key, boolean), so a null argument throws
		// NullPointerException.
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.OBJETIVE_SELECTED, ObjectiveStatus);
	}

	/**
	 * Nombre: isObjectiveSelected
	 * Descripción:Comprueba si hay un objetivo seleccionado
	 * Entradas:Ninguna
	 * Salidas: False o true
	 */
	public static boolean isObjectiveSelected(){
		// False when never set.
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.OBJETIVE_SELECTED);
	}

	public static boolean getCallbackStateBand(){
		// False when never set.
		return mSharedPreferencesManager.getBoolean(SharedPreferencesManager.Key.CALLBACK_STATE_BAND);
	}

	public static void setCallbackStateBand(boolean b){
		mSharedPreferencesManager.put(SharedPreferencesManager.Key.CALLBACK_STATE_BAND, b);
	}

}
