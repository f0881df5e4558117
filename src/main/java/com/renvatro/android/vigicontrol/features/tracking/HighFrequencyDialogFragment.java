/*
 * Shows a single-button alert about the high reporting frequency. The button has no listener, so
 * it only dismisses the dialog. newInstance takes no arguments.
 */
package com.renvatro.android.vigicontrol.features.tracking;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvatro.android.vigicontrol.R;

/**
 * Warns that the high reporting frequency uses more battery and data.
 */
public class HighFrequencyDialogFragment extends DialogFragment {

    public static HighFrequencyDialogFragment newInstance() {
        return new HighFrequencyDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Building the dialog in onCreateDialog lets DialogFragment rebuild it, for example after
        // rotation, from resources alone.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.attention)
                .setMessage(R.string.high_frequency_warning)
                .setPositiveButton(R.string.aceptar, null)
                .create();
    }
}
