package com.renvatro.android.vigicontrol.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single shared wrapper over the private "app_data" preferences file. Values are stored under the
 * enum constant's name, so every accessor for a given Key reads and writes the same entry.
 */
public class SharedPreferencesManager {
	private static final String SETTINGS_NAME = "app_data";
	private static SharedPreferencesManager mSharedPreferencesManager;
	private SharedPreferences mPref;

	private SharedPreferencesManager(Context context){
		mPref = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Gets the SharedPreferencesManager instance to operate with the API.
	 * Creates it from the application context of the caller if it has not been instantiated yet.
	 * @param context non-nullable context of caller.
	 * @return the shared instance.
	 */
	public static SharedPreferencesManager getInstance(Context context){
		if(mSharedPreferencesManager == null){
			// The application context is kept rather than the caller's, so the singleton does not
			// hold on to an Activity. Only the first call's context is used; later ones are
			// ignored.
			mSharedPreferencesManager = new SharedPreferencesManager(context.getApplicationContext());
		}
		return mSharedPreferencesManager;
	}

	/**
	 * Gets the SharedPreferencesManager instance to operate with the API.
	 * Throws if it's used before {@link #getInstance(Context)} is executed for the first time.
	 * @return the shared instance.
	 */
	public static SharedPreferencesManager getInstance(){
		if(mSharedPreferencesManager == null){
			// This overload cannot create the instance because it has no context. It throws until
			// the other overload has run once.
			throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
		}
		return mSharedPreferencesManager;
	}

	/**
	 * Gets the editor for these shared preferences.
	 * @return preferences editor to operate.
	 */
	private SharedPreferences.Editor getEditor(){
		return mPref.edit();
	}

	/**
	 * Puts the desired value in SharedPreferences for retrieval. This method IS asynchronous.
	 * @param key data key identifier.
	 * @param val value to be saved as string.
	 */
	public void put(Key key, String val){
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key.name(), val);
		// apply() updates the in-memory map at once and writes to disk in the background, so a
		// read right after this sees the new value.
		editor.apply();
	}

	public void put(Key key, int val){
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(key.name(), val);
		editor.apply();
	}

	public void put(Key key, long val){
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(key.name(), val);
		editor.apply();
	}

	public void put(Key key, boolean val){
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(key.name(), val);
		editor.apply();
	}

	public void put(Key key, float val){
		SharedPreferences.Editor editor = getEditor();
		editor.putFloat(key.name(), val);
		editor.apply();
	}

	/**
	 * Absent reads as -1, so a stored -1 cannot be told apart from "never set".
	 */
	public int getInt(Key key){ return mPref.getInt(key.name(), -1); }

	public String getString(Key key, String defaultValue){
		return mPref.getString(key.name(), defaultValue);
	}

	public String getString(Key key){
		// Absent reads as null here, unlike callers that pass "" as the default.
		return mPref.getString(key.name(), null);
	}

	public long getLong(Key key){
		return mPref.getLong(key.name(), -1);
	}

	public boolean getBoolean(Key key){
		return mPref.getBoolean(key.name(), false);
	}

	/**
	 * Each name() is the stored key string. Renaming a constant orphans its saved value, while
	 * reordering is harmless. Reading a key with a different type than was written throws
	 * ClassCastException.
	 */
	public enum Key {
		ANIMATE_ASSIGN_BUTTON_HOME,
		TOKEN_FOR_SELECTOR,
		ACCOUNTID_FOR_SELECTOR,
		NAME_FOR_SELECTOR,
		SMARTRACKID_FOR_SELECTOR,
		VIGICONTROL_USER_ID,
		OBJETIVE_SELECTED_BY_USER,
		SETTINGS_SMS_ENABLED,
		LAST_LOCATION,
		GOOGLE_API_KEY,
		ACCOUNT_LAT_LNG,
		USU_IDKEY,
		LAST_USER_NAME,
		LAST_USER_ID,
		LAST_USER,
		CONFIG,
		IS_POST,
		SESION_TOKEN,
		ROUTE_IN_PROGRESS,
		LAST_ROUTE,
		ROUTE_DURATION,
		ROUTE_INIT_TS,
		CONTROL_TIEMPO_PREVIO_RONDA,
		TIEMPO_PREVIO_RONDA,
		RINGTONE_RONDA,
		PACKAGE_VERSION,
        ACCOUNT_ID,
		UUID_IMEI,
		ROUND_LIST,
		CHECKPOINT_LIST,
		CHECKPOINT_LIST_MANUAL,
		PARAMETER_TRACKING_ENABLED,
		OBJETIVES,
		OBJETIVE_NAME,
		OBJETIVE_SELECTED,
		CALLBACK_STATE_BAND	}
}
