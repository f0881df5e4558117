package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.utils.AppParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesToLanguageThenWithLanguageToServer() {
        Intent next = startSplash();
        assertEquals(IdiomaActivity.class.getName(), next.getComponent().getClassName());

        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppParams.FIRST_CONFIG_PREFERENCES_NAME, 0).edit()
                .putBoolean(AppParams.FIRST_CONFIG_LANGUAGE, true).commit();
        next = startSplash();
        assertEquals(ServerActivity.class.getName(), next.getComponent().getClassName());
    }
}
