/*
 * Asks the logged-in user to type their password again and reports a match to a
 * PasswordDialogListener. The typed text is compared with the stored password of each entry in the
 * application's login list whose user name equals the current user. A match calls the listener and
 * closes the dialog, and a mismatch shows the error label.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.model.UserLogin;

public class PasswordDialog extends Dialog {

    PasswordDialogListener listener;
    Context context;
    TextView labelIncorrecto;
    EditText inputPassword;

    public PasswordDialog(Context activity, PasswordDialogListener listener) {
        super(activity, R.style.CustomDialogTheme);
        this.listener = listener;
        this.context = activity;
        setContentView(R.layout.input_password);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Stretches the dialog window to the full screen width.
        getWindow().setAttributes(lp);
        findAndInitViews();
    }

    protected void findAndInitViews() {

        inputPassword = findViewById(R.id.inputPass);
        TextView textViewUserName=findViewById(R.id.loggedUser);
        textViewUserName.setText(RenvaTroApplication.getAppContext().getUser_2().getUser());
        labelIncorrecto = findViewById(R.id.labelIncorrecto);

        Button buttonOk = findViewById(R.id.buttonCancel);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each login entry is checked and the loop does not stop at a match, so duplicate
               // entries for the same user can fire the callback more than once. If no entry has
               // the user's name, the dialog stays as it is.
               for (UserLogin userL :RenvaTroApplication.getAppContext().getUserLogins()) {


                   if(RenvaTroApplication.getAppContext().getUser_2().getUser().equals(userL.getUser()))
                       {
                           // ESTO ES LA VALIDACION DE CONTRASEÑA!!

                           if (inputPassword.getText().toString().equals(userL.getPass())) {

                               if (listener != null)
                                   listener.onFinished(true);

                               // The cast requires the dialog to be built with an Activity;
                               // dismiss runs only while that activity is neither finishing nor
                               // destroyed.
                               if (context != null && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                                   dismiss();
                               }
                           } else {
                               labelIncorrecto.setVisibility(View.VISIBLE);
                       }
                   }

               }
            }
        });
    }
}
