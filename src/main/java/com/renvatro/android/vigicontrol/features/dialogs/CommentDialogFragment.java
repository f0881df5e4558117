/*
 * Builds an AlertDialog around an inflated comment field and, on the positive button, sends the
 * trimmed text to the host. The listener is taken from the context in onAttach and dropped in
 * onDetach. A click only reaches a host that is still attached and implements the interface;
 * otherwise the comment is discarded.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvatro.android.vigicontrol.R;

/**
 * Asks for a text comment and hands it to the host activity, which must implement
 * OnCommentListener.
 */
public class CommentDialogFragment extends DialogFragment {

    public interface OnCommentListener {
        void onCommentWritten(String comment);
    }

    /**
     * Null while detached, or when the host does not implement OnCommentListener.
     */
    private OnCommentListener mListener;

    public static CommentDialogFragment newInstance() {
        return new CommentDialogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the interface causes no ClassCastException here; it simply never gets the
        // callback.
        if (context instanceof OnCommentListener) {
            mListener = (OnCommentListener) context;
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
        // The parent is null because AlertDialog.Builder.setView supplies the container.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText edtComment = view.findViewById(R.id.dialog_comment_edt_text);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.comment_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Trimming turns "  ok " into "ok". Whitespace-only input is still
                            // delivered, as an empty string.
                            mListener.onCommentWritten(edtComment.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .create();
    }
}
