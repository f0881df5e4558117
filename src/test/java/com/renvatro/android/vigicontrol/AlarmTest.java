package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class AlarmTest extends AppTest {

    private List<JsonObject> eventsWithCode(String code) {
        return server.events().stream().filter(e -> code.equals(e.get("eventCid").getAsString())).collect(Collectors.toList());
    }

    @Test
    public void sosCountsDownThenSendsTheAlarmEvery20sAndTheRestorationOnCancel() {
        HomeActivity home = loginAs("guardia", "guardia123");
        String code = RenvaTroApplication.getAppContext().getSosAlarmCode();
        String cancelCode = RenvaTroApplication.getAppContext().getSosCancelAlarmCode();
        home.findViewById(R.id.viewSos).performLongClick();
        AlarmsMapActivity alarm = launch(AlarmsMapActivity.class, waitForStart(AlarmsMapActivity.class));
        waitFor("first alarm event", () -> eventsWithCode(code).size() == 1);
        waitFor("second alarm event", () -> eventsWithCode(code).size() == 2);
        assertEquals("1", eventsWithCode(code).get(0).get("eventZone").getAsString());
        alarm.findViewById(R.id.act_alarmmap_btn_cancel).performLongClick();
        waitFor("restoration event", () -> eventsWithCode(cancelCode).size() == 1);
        waitFor("alarm screen closed", alarm::isFinishing);
    }
}
