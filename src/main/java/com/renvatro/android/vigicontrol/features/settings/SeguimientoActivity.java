/*
 * Hosts the tracking screen by placing a SeguimientoFragment in the container view. getData runs
 * once when the views are set up and again on each tap of the retry button. Each time it replaces
 * the current fragment with a new one carrying the same arguments, so a retry rebuilds the
 * fragment from scratch.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.tracking.SeguimientoFragment;

public class SeguimientoActivity extends RenvaTroActivity {

  static final String TAG = "SeguimientoActivity";

  TextView distanciaText;
  TextView tiempoText;
  TextView estadoText;
  private AppCompatButton reintentarButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.seguimiento_setting);
    Log.d(TAG, "onCreate");
    findAndInitViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The background image is reapplied on every resume, not only at creation.
    setBackgroundImage();
  }

  @Override
  protected void findAndInitViews() {
    reintentarButton = (AppCompatButton) findViewById(R.id.buttonReintentarDispositivos);
    reintentarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getData();
      }
    });

    getData();
  }

  public void getData() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    SeguimientoFragment newFragment = new SeguimientoFragment();

    Bundle args = new Bundle();
    // Passed under the ID_USUARIO key and the literal key IMEI; both values are fixed strings
    // here.
    args.putString(SeguimientoFragment.ID_USUARIO, "HOLA");
    args.putString("IMEI", "1234");

    newFragment.setArguments(args);

    ft.replace(R.id.container, newFragment);
    // commit is asynchronous, so the new fragment is attached on a later pass of the main thread
    // rather than before getData returns.
    ft.commit();
  }
}
