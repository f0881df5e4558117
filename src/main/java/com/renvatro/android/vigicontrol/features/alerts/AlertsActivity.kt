/*
 * Screen that hosts AlarmasFragment under a title read from the stored JSON config, and receives
 * the fragment's alarm callbacks. Of the four alarm callbacks, only the SOS one acts. It opens
 * AlarmsMapActivity with the application's SOS alarm and cancel codes, the SOS constant and the
 * panic title as extras. The emergency, fire and on-my-way callbacks do nothing here.
 */
package com.renvatro.android.vigicontrol.features.alerts

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity
import com.renvatro.android.vigicontrol.features.alarms.AlarmasFragment
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.Constants

import org.json.JSONException
import org.json.JSONObject

class AlertsActivity : RenvaTroActivity(), AlarmasFragment.OnAlarmasInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alerts)
        setTextTitle()
        setBackgroundImage()
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding it again would stack a duplicate in the
        // container.
        if (savedInstanceState == null) {
            val fragment = AlarmasFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .commit()
        }
    }

    /**
     * Example: a config of {"btnExtrasNombre":"Extras"} shows Extras, while {} or an unparsable
     * config shows the my_alerts string.
     */
    private fun setTextTitle(){
        // A stored config that does not parse as a JSON object is treated as empty.
        val jsonConfig = try { JSONObject(SharedPreferencesRepository.getConfig()) } catch (e: JSONException) { JSONObject() }
        val myAlerts = when {
            // optString returns an empty string when btnExtrasNombre is absent, so the default title
            // covers both an absent and a blank value.
            jsonConfig.optString("btnExtrasNombre").isNullOrBlank() -> getString(R.string.my_alerts)
            else -> jsonConfig.optString("btnExtrasNombre")
        }
        findViewById<TextView>(R.id.text_title).text = myAlerts
    }

    override fun findAndInitViews() {
        //Not implemented
    }

    override fun startEmergencyAlarm() {}
    override fun startFireAlarm() {}
    /**
     * The map screen gets both the alarm code and the cancel code, so it has everything it needs
     * to raise and cancel the SOS alarm.
     */
    override fun startSosAlarm() {
        startActivity(Intent(this, AlarmsMapActivity::class.java)
            .putExtra(AlarmsMapActivity.EXTRA_CODE, RenvaTroApplication.getAppContext().sosAlarmCode)
            .putExtra(AlarmsMapActivity.EXTRA_CANCEL_CODE, RenvaTroApplication.getAppContext().sosCancelAlarmCode)
            .putExtra(AlarmsMapActivity.EXTRA_ALARM, Constants.SOS)
            .putExtra(AlarmsMapActivity.EXTRA_TITLE, getString(R.string.panic)))
    }
    override fun startOnMyWayAlarm() {}
}
