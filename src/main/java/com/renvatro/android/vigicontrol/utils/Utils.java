/*
 * Static helpers with no shared state: they launch the QR scanner, build timestamp query
 * parameters, wrap a Context in a chosen locale, escape apostrophes and check whether a service
 * runs in the foreground.
 */
package com.renvatro.android.vigicontrol.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.renvatro.android.vigicontrol.features.qr.CustomScannerActivity;

import java.util.List;
import java.util.Locale;

/**
 * Funciones generales de la app
 * 
 */
public class Utils {
	/**
	 * Se inicia el activity para la busqueda de QR
	 * 
	 * @param activityContext
	 */
	public static void startQRActivity(Activity activityContext) {
			// The scanner runs silent, free to rotate and drawn by CustomScannerActivity; the scan
			// result comes back to the given activity's onActivityResult.
			IntentIntegrator intent = new IntentIntegrator(activityContext)
					.setBeepEnabled(false)
					.setOrientationLocked(false)
					.setCaptureActivity(CustomScannerActivity.class);
		intent.initiateScan();
	}

	public static String getTimeStampParam(boolean firstOne) {
        // Pass true when this is the first query parameter to get ?_dc=, else &_dc=; the current
        // milliseconds make each URL differ from the last.
        if (firstOne)
            return "?_dc=" + System.currentTimeMillis();
        else return "&_dc=" + System.currentTimeMillis();
    }

    public static String getTimeStampParamSimple(boolean firstOne) {
        if (firstOne)
            return "?_dc=" + System.currentTimeMillis();
        else return "&_dc=" + System.currentTimeMillis();
    }

    public static ContextWrapper wrapContext(Context ctx, String lng) {

        final Resources resources = ctx.getResources();
        final Configuration configuration = resources.getConfiguration();
        final Locale locale = Locale.forLanguageTag(lng);

        // From API 24 the default LocaleList of the whole process is also replaced, not just the
        // returned context.
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            ctx = ctx.createConfigurationContext(configuration);

        } else if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            ctx = ctx.createConfigurationContext(configuration);

        } else {
            // Below API 17 there is no configuration context, so the shared resources are updated
            // in place.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        }

        return new ContextWrapper(ctx);
    }

    public static String messageEncode(String message) {
        // Only the apostrophe is escaped, so "it's" becomes "it%27s"; other characters pass
        // unchanged and a null message throws.
        if (message.contains("'"))
            return message.replace("'", "%27");
        else
            return message;
    }
    /**
     * Check whether a service is running in the foreground or not.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The app task loop only logs task ids and does not change the result.
	    if (Build.VERSION.SDK_INT >= 21) {
		    List<ActivityManager.AppTask> tasks = manager.getAppTasks();
		    for(ActivityManager.AppTask task : tasks) {
			    Log.d("@_Utils", "stackId: " + task.getTaskInfo().id);
		    }
	    }
	    // Integer.MAX_VALUE sets no practical cap on the services listed; true needs both a class
	    // name match and the foreground flag.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
