package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;

import org.junit.Test;

public class SessionTest extends AppTest {

    @Test
    public void loginReachesHomeAndSendsTheLoginEvent() {
        HomeActivity home = loginAs("guardia", "guardia123");
        assertEquals("guardia", RenvaTroApplication.getAppContext().getUser_2().getUser());
        JsonObject event = waitForEvent("USER_LOGIN", e -> "10".equals(e.get("eventZone").getAsString()));
        assertEquals(IMEI, event.get("IMEI").getAsString());
    }
}
