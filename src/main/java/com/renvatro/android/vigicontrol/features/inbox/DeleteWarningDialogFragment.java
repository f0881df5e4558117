/*
 * Confirmation dialog whose positive button reports to an OnDeleteListener and whose negative
 * button only dismisses. In onAttach the listener is resolved from the parent fragment first and
 * then from the host context, so a dialog shown through a fragment's child manager calls back into
 * that fragment.
 */
package com.renvatro.android.vigicontrol.features.inbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvatro.android.vigicontrol.R;

import java.util.Objects;

public class DeleteWarningDialogFragment extends DialogFragment {

    OnDeleteListener mListener;

    public interface OnDeleteListener {
        void onDeleteClick();
    }

    public static DeleteWarningDialogFragment newInstance() {
        return new DeleteWarningDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // getParentFragment is null when an activity shows the dialog directly, which is when
            // the context fallback applies.
            mListener = (OnDeleteListener) getParentFragment();
            if(mListener == null)
                mListener = (OnDeleteListener) context;
        } catch (ClassCastException e) {
            // A cast failure from either source is rethrown with a message that names the
            // interface the caller must implement.
            throw new ClassCastException("Calling context must implement OnDeleteListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context ctx = Objects.requireNonNull(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // AlertDialog buttons dismiss the dialog on their own, so the positive branch only needs
        // to notify the listener.
        builder.setTitle(R.string.archiving_message_question)
                .setPositiveButton(R.string.delete, (dialog, which) -> mListener.onDeleteClick())
                .setNegativeButton(R.string.cancelar, (dialog, which) -> DeleteWarningDialogFragment.this.dismiss());
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
