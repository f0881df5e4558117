package com.renvatro.android.vigicontrol;

import com.renvatro.android.vigicontrol.database.SQLiteHelper;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class's statics from one test to the next, where a device starts a new process: the database
 * singleton would hand the next test's application the last test's server and language.
 */
public abstract class HomeAppTest extends AppTest {

    @After
    public void forgetProcessState() throws ReflectiveOperationException {
        Field instance = SQLiteHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceGenerator.resetServices();
        RetrofitClient.clearClient();
    }
}
