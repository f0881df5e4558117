/*
 * Shows the events of one account. The account id and name come from the intent: the name titles
 * the screen and the id goes to an EventosCuentaFragment placed in R.id.fragment. The fragment is
 * only created and added when the fragment manager holds none, so a restored one is kept after
 * recreation.
 */
package com.renvatro.android.vigicontrol.features.assignmap.accountevent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;

public class EventosCuentaActivity extends RenvaTroActivity {

    /**
     * Tag for this activity's log lines.
     */
    static final String TAG = "EventosCuentaActivity";

    public static final String ID_CUENTA = "ID_CUENTA";
    public static final String NOMBRE_CUENTA = "NOMBRE_CUENTA";
    public static final String INFO = "INFO";

    String id_cuenta;
    String nombre_cuenta;
    String info;

    EventosCuentaFragment eventosCuentaFragment;
    TextView labelTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventos_cuenta_activity);

        Log.d(TAG, "onCreate");

        // Without extras both values stay null, and the title then shows no text.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            id_cuenta = bundle.getString(ID_CUENTA);
            nombre_cuenta = bundle.getString(NOMBRE_CUENTA);
        }

        // The fragment must exist before findAndInitViews, which sets its arguments and adds it
        // unless it was restored with the saved state.
        eventosCuentaFragment = (EventosCuentaFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (eventosCuentaFragment == null) {
            eventosCuentaFragment = new EventosCuentaFragment();
        }

        findAndInitViews();
        setBackgroundImage();
    }

    @Override
    protected void findAndInitViews() {
        labelTitle = findViewById(R.id.act_event_estaqui_txt_title);
        labelTitle.setText(nombre_cuenta);

        // A restored fragment is already attached here, and adding it again would put a second
        // copy in the container.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) == null) {
        Bundle args = new Bundle();
        // The id is stored under the fragment's own ID_CUENTA key.
        args.putString(EventosCuentaFragment.ID_CUENTA, id_cuenta);
        eventosCuentaFragment.setArguments(args); // seteando parametros al fragment

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, eventosCuentaFragment)
                .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
