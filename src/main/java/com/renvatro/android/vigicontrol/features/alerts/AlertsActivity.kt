package com.renvatro.android.vigicontrol.features.alerts

import android.os.Bundle
import android.widget.TextView

import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.features.alarms.AlarmasFragment
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository

import org.json.JSONObject

class AlertsActivity : RenvaTroActivity(), AlarmasFragment.OnAlarmasInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alerts)
        setTextTitle()
        setBackgroundImage()
        val fragment = AlarmasFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .commit()
    }

    private fun setTextTitle(){
        // The stored config must parse as a JSON object, or the constructor throws.
        val jsonConfig = JSONObject(SharedPreferencesRepository.getConfig())
        val myAlerts = when {
            // getString throws when btnExtrasNombre is absent, so the default title only covers a
            // present but blank value.
            jsonConfig.getString("btnExtrasNombre").isNullOrBlank() -> getString(R.string.my_alerts)
            else -> jsonConfig.getString("btnExtrasNombre")
        }
        findViewById<TextView>(R.id.text_title).text = myAlerts
    }

    override fun findAndInitViews() {
        //Not implemented
    }

    override fun startEmergencyAlarm() {}
    override fun startFireAlarm() {}
    override fun startSosAlarm() {}
    override fun startOnMyWayAlarm() {}
}
