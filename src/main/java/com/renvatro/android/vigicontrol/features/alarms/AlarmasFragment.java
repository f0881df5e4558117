/*
 * Shows the alarm buttons in a grid and starts an alarm in the host activity when one is
 * long-pressed. After the first layout pass it reads the stored JSON configuration into
 * AlarmaModel items and picks a one- or two-column grid by item count. It then hands the measured
 * height and the list to AlarmasAdapter. refreshUI repeats the parsing and setup when button
 * states change, and the host activity must implement OnAlarmasInteractionListener.
 */
package com.renvatro.android.vigicontrol.features.alarms;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmasFragment extends Fragment {
  private static final String TAG = "AlarmasFragment";

  public static final int ID_PANICO = 1;
  public static final int ID_FUEGO = 2;
  public static final int ID_ASISTENCIA = 3;
  public static final int ID_EN_CAMINO = 4;
  public static final int ID_ESTOY_AQUI = 5;

  AlarmasAdapter adapter;
  List<AlarmaModel> list;

  RecyclerView viewAlarmas;
  RelativeLayout relativeLayout;
  int height;

  /**
   * Button states read from the configuration; -1 until getListButtons has run.
   */
  int estadoPanicoBtn = -1;
  int estadoAsistenciaBtn = -1;
  int estadoFuegoBtn = -1;
  int estadoEnCaminoBtn = -1;
  int estadoIamHereBtn = -1;

  OnAlarmasInteractionListener startAlarmListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");

    list = new ArrayList<>();
    // The listener field is set during construction, so it is already non-null here.
    adapter = new AlarmasAdapter(listener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.alarm_fragment, container, false);

    viewAlarmas = (RecyclerView) root.findViewById(R.id.list_alarm_frag);
    relativeLayout = (RelativeLayout) root.findViewById(R.id.lay_alarm);

    // The height is known only after layout, so building the list waits for the first global
    // layout. The listener then removes itself so this runs once per view.
    relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

          height = relativeLayout.getHeight();
          try {
            getListButtons();
          } catch (JSONException e) {
            e.printStackTrace();
          }
          setupUI();

          relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    });
    viewAlarmas.setAdapter(adapter);

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Parses the stored configuration
   * @throws JSONException
   */
  public void getListButtons() throws JSONException {

    // Throws JSONException when the stored config is not a JSON object. The list is cleared only
    // after parsing succeeds, so both callers then run setupUI with the previous list.
    String config = SharedPreferencesRepository.getConfig();
    JSONObject json = new JSONObject(config);
    // The panic button follows the home panic button's state (0 hidden, 2 greyed) and name.
    list.clear();
    // A missing key counts as state 1, shown and active; an empty name falls back to the panic
    // string resource.
    estadoPanicoBtn = json.optInt("btnHomePanico", 1);
    if (estadoPanicoBtn != 0) {
      String title = json.optString("btnHomePanicoNombre");
      list.add(new AlarmaModel(ID_PANICO, title.isEmpty() ? getString(R.string.panic) : title, R.drawable.icon_alertas,
          ContextCompat.getColor(getContext(), R.color.redRenvaTro), estadoPanicoBtn, ""));
    }
  }

  /**
   * To refresh UI when changing of button states
   */
  public void refreshUI() {
    try {
      getListButtons();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // setupUI passes the full layout height again, so the adapter recomputes row heights rather
    // than dividing an already divided value.
    setupUI();
  }

  /**
   * To adapt list buttons
   */
  public void setupUI(){
    GridLayoutManager gridLayoutManager;

    // Four or more items use two columns; fewer use one column with one item per row.
    if(list.size() > 3)
      gridLayoutManager = new GridLayoutManager(getContext(), 2);
    else
      gridLayoutManager = new GridLayoutManager(getContext(), 1);

    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int posicion) {
        // Span sizes matter only with two columns. With four items the first two take full rows
        // and the last two share one; with five items, item 0 is full width and items 1-2 and 3-4
        // pair up.
        switch(list.size()) {
          case 4:
            return (posicion < 2) ? 2 : 1;
          case 5:
            return (posicion == 0) ? 2 : 1;
          default:
            return 1;
        }
      }
    });
    viewAlarmas.setLayoutManager(gridLayoutManager);
    adapter.setHeight(height);
    adapter.replaceData(list);
  }

  public AlarmasAdapter.DispararAlarmarListener listener = new AlarmasAdapter.DispararAlarmarListener() {
    @Override
    public void onDispararAlarmaClick(AlarmaModel clickedAlarma) {
      // Each known alarm id vibrates and then starts its alarm in the host; ID_ESTOY_AQUI only
      // vibrates, and unknown ids do nothing.
      switch (clickedAlarma.getId()) {
        case ID_PANICO:
          vibrate();
          startAlarmListener.startSosAlarm();
          break;
        case ID_FUEGO:
          vibrate();
          startAlarmListener.startFireAlarm();
          break;
        case ID_ASISTENCIA:
          vibrate();
          startAlarmListener.startEmergencyAlarm();
          break;
        case ID_EN_CAMINO:
          vibrate();
          startAlarmListener.startOnMyWayAlarm();
          break;
        case ID_ESTOY_AQUI:
          vibrate();
          break;
      }
    }
  };

  public void vibrate(){
    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(500);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The cast fails at attach time when the host does not implement the interface, and the
      // exception is rethrown with a message naming the host.
      startAlarmListener = (OnAlarmasInteractionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnAlarmasInteractionListener");
    }
  }

  public interface OnAlarmasInteractionListener {
    void startEmergencyAlarm();
    void startFireAlarm();
    void startSosAlarm();
    void startOnMyWayAlarm();
  }
}
