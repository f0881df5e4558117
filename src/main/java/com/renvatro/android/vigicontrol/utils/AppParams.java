/*
 * Central store of app-wide settings: shared-preference file and key names, REST endpoint paths,
 * image URL templates, tracking defaults and local image file paths. Most fields are public static
 * and not final, so any code can reassign them at runtime and every reader sees the change. The
 * PATH_ fields are built once, when the class is first loaded, by prefixing the result of
 * getPath(). getPath() picks a writable directory from external or internal storage, depending on
 * storage state and SDK level.
 */
package com.renvatro.android.vigicontrol.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

public class AppParams {

	public static final String HEART_BEAT_PREFERENCES_NAME = "HEART_BEAT";

	public static final String HEART_BEAT_NEXT_ATTEMPT = "NEXT_ATTEMPT"; //indicates the number of the next attempt

	public static final String KEY_ROUND_TYPE = "com.renvatro.android.cleanapp.round_type";

	public static enum CP_STATUS {
		INPROGRESS, AVAILABLE, DONE;
	}

	/**
	 * Public and not final, so the token can be replaced at runtime; the REST_ strings below embed
	 * their own literal token text rather than reading this field.
	 */
	public static String OAUTH = "YOUR_OAUTH_TOKEN";


	/**
	 * preferences defined for global parameters
	 */
	public static final String PARAMETERS_PREFERENCES_NAME = "GLOBAL_PARAMETERS";
	public static final String PARAMETER_PROTOCOL         = "PROTOCOL";
	/**
	 * Ends at an Oauth_Token= parameter with no value, unlike most endpoints below, which already
	 * carry token text.
	 */
	public static final String REST_T_PARAMETROS          = "/rest/search/t_parametros?Oauth_Token=";


	public static boolean SMS_MODE_AUTO    = false;
	public static boolean SMS_MODE_MANUAL  = true;


	/**
	 * Both current image templates contain a literal {dpi} marker; the older background path has
	 * none.
	 */
	public static String URL_IMAGE_BACKGROUND     = "/ANDROID/background-{dpi}.png";
	public static String URL_IMAGE_BACKGROUND_OLD = "/ANDROID/images.png";
	public static String URL_IMAGE_LOGO           = "/ANDROID/logo-{dpi}.png";


	/**
	 * Each of these lines calls getPath() during class initialization. The RenvaTroApplication
	 * context must therefore already exist when AppParams is first touched, and the three paths
	 * keep the directory chosen at that moment.
	 */
	public static String PATH_IMAGE_BACKGROUND     = getPath() + "/VigiControl/STBackgroundImage.png";
	public static String PATH_IMAGE_LOGO           = getPath() + "/VigiControl/VigiControlLogoImage.png";
	public static String PATH_IMAGE_BACKGROUND_OLD = getPath() + "/VigiControlDownloadedImage.jpg";



	public static int TRACKING_DEFAULT_DISTANCE	= 500;
	public static int TRACKING_DEFAULT_TIME		= 5;

	/**
	 * Key used for Firebase notifications
	 */
	public static String FIR_PUSH_TOKEN = "PUSH_TOKEN";
	
	
	public static String MAN_ALIVE_PREFERENCES_NAME = "MANALIVE";
	public static String MAN_ALIVE_PATTERNS_PREFERENCES_NAME = "MANALIVEPATTERNS";

	public static String MAN_ALIVE_RINGTONE_PREFERENCES_NAME = "MAN_ALIVE_RINGTONE";

	/**
	 * service events definition
	 */
	public static String    REST_EVENTS = "/handler/VigiControlAlarmHandler?Oauth_Token=YOUR_OAUTH_TOKEN";
	/**
	 *  service location tracking definition
	 */
	public static String    REST_TRACKING           = "/Rest/p_posicionesSP/?Oauth_Token=YOUR_OAUTH_TOKEN";
	public static final String REST_SMART_TRACK     = "/Rest/SmartTrack/";


	/**
	 * checkpoints definition
	 */
	public static String REST_CHECKPOINTS             = "/Rest/search/t_checkpoints_VC?Oauth_Token=YOUR_OAUTH_TOKEN&limit=500&filter=";

	/**
	 * devices rounds definition
	 */
	public static String REST_ROUNDS    		      = "/Rest/search/VC_Route?Oauth_Token=YOUR_OAUTH_TOKEN&filter=";

	/**
	 * devices rounds planning definition
	 */
	public static String REST_ROUNDS_PLANNING   	 = "/Rest/search/VC_Route_Programs?Oauth_Token=YOUR_OAUTH_TOKEN&filter=";

	/**
	 * devices round checpoints definition
	 */
	public static String REST_ROUND_CHECKPOINTS            = "/Rest/search/VC_Route_Checkpoints?Oauth_Token=YOUR_OAUTH_TOKEN&filter=";

	public static String MAN_ALIVE_OFFLINE_PREFERENCES_NAME = "MANALIVEOFFLINE";

	public static String SERVICE_FOREGROUND_STATE_PREFERENCES_NAME = "FOREGROUND_SERVICE_PREF";

	public static String REST_ASSIGNS = "/Rest/search/m_asignacion_movil?Oauth_Token=YOUR_OAUTH_TOKEN&filter=";
	/**
	 * The %s slot makes this a String.format pattern needing one argument, placed in the path
	 * before the query string.
	 */
	public static String REST_ASSIGNS_OBJECT = "/Rest/m_asignacion_movil/%s?Oauth_Token=YOUR_OAUTH_TOKEN";


	public static String REST_CREATE_ROUND = "/Rest/vc_routes/?Oauth_Token=YOUR_OAUTH_TOKEN";


	public static String REST_CREATE_CHECKPOINT          = "/rest/search/CheckPointCrud?Oauth_Token=YOUR_OAUTH_TOKEN";
	public static String REST_DELETE_CHECKPOINT          = "/rest/search/CheckPointDelete?Oauth_Token=YOUR_OAUTH_TOKEN";


	public static String REST_ADD_CHECKPOINT_TO_ROUND    = "/Rest/VC_Route_Checkpoints/?Oauth_Token=YOUR_OAUTH_TOKEN";

	public static String REST_LOGIN 					 = "/rest/smarttrack/login?Oauth_Token=YOUR_OAUTH_TOKEN&Json=";

	public static String CHECKPOINTS_PREFERENCES_NAME = "CHECKPOINTS";

	public static String FIRST_CONFIG_PREFERENCES_NAME = "CONFIG";
	public static String FIRST_CONFIG_LANGUAGE         = "LANGUAGE";
	public static String FIRST_ACCOUNT_SELECTION       = "ACCOUNT";

	public static String LOCAL_ROUND_PREFERENCES_NAME = "LOCALROUND";

	public static String REST_UPLOAD_FILES = "/rest/upload/new?Oauth_Token=YOUR_OAUTH_TOKEN&search=renvatroMiscFile&path=sharedimages%5Cpostimages";
	public static String REST_MAIL         = "/Rest/SmartMailProgram/?Oauth_Token=YOUR_OAUTH_TOKEN";


	public static String getPath() {

		String path = null;

		// External storage is used when it is mounted or cannot be removed; otherwise the app's
		// internal directories are tried.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Environment.isExternalStorageRemovable()) {
			// The app-specific external cache dir is preferred. It can be null when shared storage
			// is unavailable, so it is checked before use.
			if (RenvaTroApplication.getAppContext().getExternalCacheDir() != null) {
				path = RenvaTroApplication.getAppContext().getExternalCacheDir().getPath();
				Log.d("@-AppParams", "external cache dir: " + path);
			}
			else if (Environment.getExternalStorageDirectory() != null) {
				// The external storage root is kept only below Lollipop; from Lollipop on it is
				// replaced by the app's external files dir, or null when that is unavailable.
				path = Environment.getExternalStorageDirectory().getPath();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					java.io.File externalFilesDir = RenvaTroApplication.getAppContext().getExternalFilesDir(null);
					path = externalFilesDir != null ? externalFilesDir.toString() : null;
				}
			}
		} else {
			// Internal fallback: cache dir first, then files dir.
			if (RenvaTroApplication.getAppContext().getCacheDir() != null) {
				path = RenvaTroApplication.getAppContext().getCacheDir().getPath();
				Log.d("@-AppParams", "cache dir: " + path);
			}
			else if (RenvaTroApplication.getAppContext().getFilesDir() != null) {
				path = RenvaTroApplication.getAppContext().getFilesDir().getPath();
			}
		}

		// Null when every candidate directory was null, or on Lollipop and above when
		// getExternalFilesDir returned null.
		return path;
	}

}
