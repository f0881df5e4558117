package com.renvatro.android.vigicontrol.application;

import android.content.Context;

import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;

import java.lang.reflect.Field;

/**
 * The real application, started as a new process would start it. Robolectric keeps the app's classes loaded from one
 * test to the next, where a device starts a new process: the singletons the previous test left (database helper,
 * preferences, HTTP clients and token, connectivity, location manager, send queues, EventBus subscribers) are dropped before the application
 * is made. It also
 * builds the manifest's receivers before Application.onCreate (a device builds them when a broadcast comes, after
 * it), and their constructors read getAppContext(): so that is set on attach.
 */
public class TestRenvaTroApplication extends RenvaTroApplication {

    /**
     * These machines reach no outside host: a request for one (map tiles, address look-ups) goes to a closed local
     * port through an HTTP proxy, so it fails at once and names no host to a resolver.
     */
    private static final java.net.ProxySelector LOCAL_ONLY = new java.net.ProxySelector() {
        @Override
        public java.util.List<java.net.Proxy> select(java.net.URI uri) {
            String host = String.valueOf(uri.getHost());
            return java.util.List.of(host.equals("localhost") || host.startsWith("127.") ? java.net.Proxy.NO_PROXY
                    : new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 9)));
        }

        @Override
        public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        java.net.ProxySelector.setDefault(LOCAL_ONLY);
        set(RenvaTroApplication.class, "appContext", this);
        android.database.sqlite.SQLiteOpenHelper database = (android.database.sqlite.SQLiteOpenHelper) set("database.SQLiteHelper", "mInstance", null);
        if (database != null) database.close();
        set("database.room.DBEvent", "INSTANCE", null);
        set("helper.locationold.CustomLocationManager", "shareInstance", null);
        set("service.connectivity.impl.SendPacketService", "instance", null);
        set(SharedPreferencesManager.class, "mSharedPreferencesManager", null);
        set(RetrofitClient.class, "cleanRetrofit", null);
        set(RetrofitClient.class, "token", "YOUR_LOGIN_TOKEN");
        set(RenvaTroApplication.class, "isNetworkConnected", true);
        set(RenvaTroApplication.class, "sEGUIMIENTOVCCAEnabled", -1);
        set("service.impl.BeaconTrackingService", "beacon", null);
        set("service.impl.BeaconTrackingService", "beaconArrivalSent", false);
        set("utils.SmsSender", "mode", com.renvatro.android.vigicontrol.utils.AppParams.SMS_MODE_MANUAL);
        set("service.buffer.OfflineServiceFactory", "eventOfflineServiceImp", null);
        set("service.buffer.OfflineServiceFactory", "trackingOfflineServiceImp", null);
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        ServiceGenerator.resetServices();
        RetrofitClient.clearClient();
        // androidx's FileProvider keeps the roots of the first process's directories
        try {
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        set("sharedpreferences.SharedPreferencesRepository", "mSharedPreferencesManager", SharedPreferencesManager.getInstance());
    }

    private static Object set(String className, String field, Object value) {
        try {
            return set(Class.forName("com.renvatro.android.vigicontrol." + className), field, value);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field and returns what it held. */
    private static Object set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
