/*
 * Hosts two tabs of offline events, swapping a standby list and a sent list in and out of one
 * container. On first creation the standby fragment is added under the tag "standby". After a
 * recreation the fragment manager restores the fragment that was shown, so the add is skipped to
 * avoid a second copy. Selecting a tab compares its text with the localized strings to choose
 * which fragment replaces the current one.
 */
package com.renvatro.android.vigicontrol.features.offlineevents

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity

class OfflineEventsActivity : RenvaTroActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_offline_events)
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .add(
          R.id.container,
          standbyFragment,
          "standby"
        )
        .commit()
    }

    findAndInitViews()
  }

  /**
   * Both fragments are created along with the activity and reused on every tab switch, so each
   * replace shows the same instance again.
   */
  val standbyFragment = OfflineEventsStandbyFragment.newInstance(1)
  val sendedFragment = OfflineEventsSendedFragment.newInstance(1)
  private fun switchFragment(fragment: Fragment, tag: String) {
    supportFragmentManager.beginTransaction()
      .replace(
        R.id.container,
        fragment,
        tag
      ).commit()
  }

  override fun findAndInitViews() {
    findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
        TabLayout.OnTabSelectedListener {

        override fun onTabSelected(tab: TabLayout.Tab?) {
          tab?.let {
            // Matching is done on the displayed text, so tab labels must equal these string
            // resources; any other label only logs.
            when (it.text.toString()) {
              getString(R.string.standby) -> {
                switchFragment(standbyFragment, "standby")
              }
              getString(R.string.sended) -> {
                switchFragment(sendedFragment, "sended")
              }
              else -> {
                Log.i("OfflineEvents", "None")
              }
            }
          }
        }

        // No action is needed here: replace already removes the previous fragment, and reselecting
        // keeps the current one.
        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }

      })
    setBackgroundImage()
  }
}
