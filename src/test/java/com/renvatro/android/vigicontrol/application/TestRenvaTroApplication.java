package com.renvatro.android.vigicontrol.application;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.lang.reflect.Field;

/**
 * The real application. Robolectric builds the manifest's receivers before Application.onCreate (a device builds
 * them when a broadcast comes, after it), and their constructors read getAppContext(): so it is set on attach.
 * Each test is a new start of the app, which a device runs in a new process; Robolectric keeps the app's classes and
 * their singletons from one test to the next (the database, the preferences, the Retrofit client bound to the last
 * test's stand-in port, the packet queues, the location manager): they are let go before the app is created.
 */
public class TestRenvaTroApplication extends RenvaTroApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        set(RenvaTroApplication.class, "appContext", this);
        SQLiteOpenHelper database = (SQLiteOpenHelper) set(type("database.SQLiteHelper"), "mInstance", null);
        if (database != null) database.close();
        set(type("database.room.DBEvent"), "INSTANCE", null);
        set(SharedPreferencesManager.class, "mSharedPreferencesManager", null);
        set(type("networking.retrofit.RetrofitClient"), "retrofit", null);
        set(type("networking.retrofit.RetrofitClient"), "cleanRetrofit", null);
        set(type("service.connectivity.impl.SendPacketService"), "instance", null);
        set(type("helper.locationold.CustomLocationManager"), "shareInstance", null);
        ServiceGenerator.resetServices();
    }

    @Override
    public void onCreate() {
        set(SharedPreferencesRepository.class, "mSharedPreferencesManager", SharedPreferencesManager.getInstance(this));
        super.onCreate();
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName("com.renvatro.android.vigicontrol." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field and returns what it held. */
    private static Object set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
