package com.renvatro.android.vigicontrol;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvatro.android.vigicontrol.application.TestRenvaTroApplication;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;

import java.lang.reflect.Field;

/**
 * Each test is a new start of the app. A device runs it in a new process; Robolectric keeps the app's classes (and
 * their singletons) from one test to the next: the database helpers, the preferences manager, the Retrofit clients
 * bound to the last test's stand-in port, the packet queues, the location manager, the offline resend services.
 * They are dropped before the app is created.
 */
public class BackgroundFreshApp extends TestRenvaTroApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SQLiteOpenHelper database = (SQLiteOpenHelper) drop("database.SQLiteHelper", "mInstance");
        if (database != null) database.close();
        drop("database.room.DBEvent", "INSTANCE");
        freshPreferences(base);
        drop("networking.retrofit.RetrofitClient", "retrofit");
        drop("networking.retrofit.RetrofitClient", "cleanRetrofit");
        drop("service.connectivity.impl.SendPacketService", "instance");
        drop("helper.locationold.CustomLocationManager", "shareInstance");
        drop("service.buffer.OfflineServiceFactory", "eventOfflineServiceImp");
        drop("service.buffer.OfflineServiceFactory", "trackingOfflineServiceImp");
        ServiceGenerator.resetServices();
    }

    /** SharedPreferencesRepository keeps the first manager for good: that manager reads this test's preferences. */
    private static void freshPreferences(Context base) {
        try {
            Field instance = SharedPreferencesManager.class.getDeclaredField("mSharedPreferencesManager");
            instance.setAccessible(true);
            Object manager = instance.get(null);
            if (manager == null) return;
            Field preferences = SharedPreferencesManager.class.getDeclaredField("mPref");
            preferences.setAccessible(true);
            preferences.set(manager, base.getSharedPreferences("app_data", Context.MODE_PRIVATE));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object drop(String className, String name) {
        try {
            Field field = Class.forName("com.renvatro.android.vigicontrol." + className).getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
