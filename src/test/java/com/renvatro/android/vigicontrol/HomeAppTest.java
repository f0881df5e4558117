package com.renvatro.android.vigicontrol;

import android.content.SharedPreferences;

import com.renvatro.android.vigicontrol.database.SQLiteHelper;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class's statics from one test to the next, where a device starts a new process: the database
 * singleton would hand the next test's application the last test's server and language, the location singleton its
 * last fix, the event bus its screens, the preferences (held from the first test's application) everything stored.
 */
public abstract class HomeAppTest extends AppTest {

    @After
    public void forgetProcessState() throws ReflectiveOperationException {
        for (Field instance : new Field[]{SQLiteHelper.class.getDeclaredField("mInstance"),
                CustomLocationManager.class.getDeclaredField("shareInstance"), EventBus.class.getDeclaredField("defaultInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field manager = SharedPreferencesManager.class.getDeclaredField("mSharedPreferencesManager");
        Field preferences = SharedPreferencesManager.class.getDeclaredField("mPref");
        manager.setAccessible(true);
        preferences.setAccessible(true);
        ((SharedPreferences) preferences.get(manager.get(null))).edit().clear().commit();
        ServiceGenerator.resetServices();
        RetrofitClient.clearClient();
    }
}
