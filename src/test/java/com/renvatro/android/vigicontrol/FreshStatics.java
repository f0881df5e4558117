package com.renvatro.android.vigicontrol;

import android.database.sqlite.SQLiteOpenHelper;

import com.renvatro.android.vigicontrol.database.SQLiteHelper;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for all tests of a run, so the app's singletons outlive a test (a device
 * starts each process afresh): the database helper, the "app_data" preferences, the Retrofit clients bound to
 * the last test's stand-in port, the packet queue, the location manager and EventBus subscribers. Called after
 * each test so the next one starts as a fresh install.
 */
final class FreshStatics {
    private FreshStatics() {
    }

    static void reset() throws ReflectiveOperationException {
        SQLiteOpenHelper database = (SQLiteOpenHelper) set(SQLiteHelper.class, "mInstance", null);
        if (database != null) {
            database.close();
        }
        Field preferences = SharedPreferencesManager.class.getDeclaredField("mPref");
        preferences.setAccessible(true);
        ((android.content.SharedPreferences) preferences.get(SharedPreferencesManager.getInstance())).edit().clear().commit();
        set(RetrofitClient.class, "cleanRetrofit", null);
        RetrofitClient.clearClient();
        ServiceGenerator.resetServices();
        set(SendPacketService.class, "instance", null);
        set(CustomLocationManager.class, "shareInstance", null);
        set(EventBus.class, "defaultInstance", null);
    }

    private static Object set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
