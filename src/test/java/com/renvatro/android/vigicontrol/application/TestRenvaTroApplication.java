package com.renvatro.android.vigicontrol.application;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * The real application. Robolectric builds the manifest's receivers before Application.onCreate (a device builds
 * them when a broadcast comes, after it), and their constructors read getAppContext(): so it is set on attach.
 */
public class TestRenvaTroApplication extends RenvaTroApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Field field = RenvaTroApplication.class.getDeclaredField("appContext");
            field.setAccessible(true);
            field.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
