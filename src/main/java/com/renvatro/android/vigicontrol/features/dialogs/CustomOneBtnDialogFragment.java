/*
 * Builds a one-button AlertDialog whose title, message and button label travel in the fragment's
 * arguments bundle. newInstance is the way to fill that bundle. The host activity is picked up as
 * the click listener in onAttach and released in onDetach.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and one button; the button is passed to the host activity when it
 * implements OnBtnListener.
 */
public class CustomOneBtnDialogFragment extends DialogFragment {

    /**
     * newInstance writes and onCreateDialog reads under these keys, so both must use the same
     * constants.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BUTTON = "button";

    public interface OnBtnListener {
        void onBtnClick();
    }

    /**
     * Null while detached or when the host lacks OnBtnListener; the button then only dismisses the
     * dialog.
     */
    private OnBtnListener mListener;

    public static CustomOneBtnDialogFragment newInstance(String title, String message, String button) {
        CustomOneBtnDialogFragment fragment = new CustomOneBtnDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_BUTTON, button);
        // Fragment arguments are restored when the fragment is recreated, so the texts survive a
        // rotation where plain fields would not.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnBtnListener) {
            mListener = (OnBtnListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws IllegalStateException if the fragment was built without newInstance, because it
        // then has no arguments.
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on the click either way; the host is told only while
                        // it is attached.
                        if (mListener != null) {
                            mListener.onBtnClick();
                        }
                    }
                })
                .create();
    }
}
