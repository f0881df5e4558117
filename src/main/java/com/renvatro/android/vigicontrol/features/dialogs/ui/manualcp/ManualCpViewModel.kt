/*
 * Declares an empty ViewModel with no state or behaviour.
 */
package com.renvatro.android.vigicontrol.features.dialogs.ui.manualcp

import androidx.lifecycle.ViewModel

class ManualCpViewModel : ViewModel()
