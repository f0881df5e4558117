/*
 * Static helpers with no shared state: they read battery level, fill image URIs by screen density,
 * format timestamps, set view transparency on old and new platforms, build notification ids and
 * hand an SMS to the messaging app.
 */
package com.renvatro.android.vigicontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Funciones generales de la app
 *
 */
public class ToolBox {

    /**
     * Registering a null receiver only fetches the last sticky battery Intent, so no listener
     * stays registered.
     */
    public static int getBatteryLevel(Context c) {
        Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);


        // Si no se obtienen los valores se devuelve 50%
        if (level == -1 || scale == -1) {
            return Math.round(50.0f);
        }

        // The level becomes a percentage of the scale before rounding; level 45 on scale 200 gives
        // 22.5, rounded to 23.
        return Math.round(((float) level / (float) scale) * 100.0f);
    }

    public static String setDPI(String uri) {
        try {

            // Every {dpi} placeholder takes the density name held by the application context; a
            // null uri or context ends in the catch, which returns the uri as given.
            return uri.replace("{dpi}", RenvaTroApplication.getAppContext()
                    .getDensityName());
        } catch (NullPointerException e) {
            return uri;
        }
    }

    public static boolean isDeviceCompatibleWithBeacons(Context c) {
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        if (!c.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return true;
    }

    public static String getLogDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.US);
        // Fourteen digits, year first down to seconds, in the device time zone; the US locale
        // keeps the digits Western.
        String date = sdf.format(new Date());
        return date.toString();
    }

    public static String formateSQLiteDateToAppDate(String sqlDate) {
        // Input must match year-month-day hours:minutes:seconds; output reorders to day/month/year
        // with the same time, and any parse failure yields an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfAppDate = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = sdf.parse(sqlDate);
            return sdfAppDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Si se configura el alpha directamente se pasa el alpha recibido, la
     * transparencia depende de si el alpha es 1 (no transparente - visible) o 0
     * (transparente - no visible)
     *
     * @param alpha
     * @param button
     */
    public static void setAlpha(float alpha, View button) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb views lack setAlpha, so a zero-length animation from and to the
            // same alpha, with fill-after, holds the value on screen.
            AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
            alphaUp.setDuration(0);
            alphaUp.setFillAfter(true);
            button.startAnimation(alphaUp);
        } else {
            button.setAlpha(alpha);
        }
    }

    public static int getNotifId() {
        String time = String.valueOf(new Date().getTime());
        // Keeps the last five digits of the current milliseconds, so ids run from 0 to 99999;
        // 1234567890123 gives 90123.
        time = time.substring(time.length() - 5);
        return Integer.valueOf(time);
    }

    /**
     * Se crea el intento implicito para enviar el mensaje de texto
     *
     * @param activityToBack
     * @param message
     * @param receiver
     */
    public static void sendSMS(Activity activityToBack, String message,
                               String receiver) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        String sms = "smsto:" + receiver;
        Log.d("@-Toolbox", "SMS - " + sms);
        sendIntent.setData(Uri.parse(sms));
        sendIntent.putExtra("sms_body", message);
        // The Intent starts only when some activity handles smsto; otherwise nothing happens and
        // no error is raised.
        if (sendIntent.resolveActivity(activityToBack.getPackageManager()) != null) {
            Log.d("@-Toolbox", "Start Sending SMS");
            activityToBack.startActivity(sendIntent);
        }
    }

    public static String getDensityName(float density) {
        // Both 0.75 and 1 map to mdpi, and any value not matched exactly, such as 3 or 1.75, falls
        // through to xxhdpi.
        if(density == 0.75) {
            return "mdpi";
        }else if(density == 1) {
            return "mdpi";
        }
        else if(density == 1.5) {
            return "hdpi";
        }
        else if(density == 2) {
            return "xhdpi";
        }
        else {
            return "xxhdpi";
        }
    }

    public static  boolean isSquareScreen( int h,int w){
        // Square means height within 20 percent of width either way; width 1000 gives threshold
        // 200, so heights 800 to 1200 pass.
        double treshold = 0.2*w;


        if(  h>=(w-treshold) && h<=(w+treshold) ){
            return true;
        }else{
            return false;
        }

    }
}
