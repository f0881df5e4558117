/*
 * Adapter that draws a list of Evento as two row kinds. Header rows carry only the day and cannot
 * be clicked, while regular rows show description, hour, zone and user in each event's own
 * colours. The isReporteHistorico flag, fixed for the adapter's life, picks the historic row
 * layout, which also shows origin and port. Reporting two view types lets the ListView hand back
 * recycled views only of the matching kind, so each branch of getView finds the view ids it
 * expects.
 */
package com.renvatro.android.vigicontrol.features.assignmap.accountevent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.model.Evento;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EventoCuentaAdapter extends ArrayAdapter<Evento> {

    /**
     * View type ids must lie between 0 and ITEM_VIEW_TYPE_COUNT - 1, because the ListView uses
     * them as indexes into its recycle pools.
     */
    private final static int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private final static int ITEM_VIEW_TYPE_REGULAR = 1;
    private final static int ITEM_VIEW_TYPE_COUNT = 2;

    List<Evento> list;
    Context context;
    boolean isReporteHistorico;

    /**
     * The header formats the day and regular rows the time of day, so together they show the full
     * timestamp.
     */
    SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm:ss", Locale.US);
    SimpleDateFormat formatDay = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public EventoCuentaAdapter(Context context, List<Evento> list, boolean isReporteHistorico) {
        super(context, R.layout.item_evento_cuenta, list);
        this.list = list;
        this.context = context;
        this.isReporteHistorico = isReporteHistorico;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.get(position).isHeader()) {
            return ITEM_VIEW_TYPE_SEPARATOR;
        } else {
            return ITEM_VIEW_TYPE_REGULAR;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so tapping a date row does nothing.
        return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Evento getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        Evento itemEvento = list.get(position);

        // A recycled convertView already has the layout for this row type, so inflation only
        // happens when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (rowType == ITEM_VIEW_TYPE_SEPARATOR) {
                convertView = inflater.inflate(R.layout.item_evento_header, null);
            } else {
                if (isReporteHistorico)
                    convertView = inflater.inflate(R.layout.item_evento_historico_cuenta, null);
                else
                    convertView = inflater.inflate(R.layout.item_evento_cuenta, null);
            }
        }

        if (rowType == ITEM_VIEW_TYPE_SEPARATOR) {
            TextView labelGroup = (TextView) convertView.findViewById(R.id.labelGroup);
            // A header without a date shows an empty label.
            labelGroup.setText(itemEvento.getFechaHora() != null ? formatDay.format(itemEvento.getFechaHora()) : "");
        } else {
            RelativeLayout layoutTitle = (RelativeLayout) convertView.findViewById(R.id.layoutTitle);
            TextView labelName = (TextView) convertView.findViewById(R.id.labelName);
            TextView labelDateTime = (TextView) convertView.findViewById(R.id.labelDateTime);
            TextView labelUser = (TextView) convertView.findViewById(R.id.labelUser);
            TextView labelZona = (TextView) convertView.findViewById(R.id.labelZona);

            // Turns a 24-bit RGB value into an opaque colour: background 0xFF0000 (16711680)
            // round-trips through hex unchanged, and minus 16777216 gives -65536, which is
            // 0xFFFF0000, opaque red.
            layoutTitle.setBackgroundColor(Integer.parseInt(Integer.toHexString(itemEvento.getBackgroundColor()), 16) - 16777216);

            labelName.setTextColor(itemEvento.getColorLetra());
            labelDateTime.setTextColor(itemEvento.getColorLetra());
            labelUser.setTextColor(itemEvento.getColorLetra());
            labelZona.setTextColor(itemEvento.getColorLetra());

            labelName.setText(itemEvento.getDescripcion().trim());
            labelDateTime.setText(formatHour.format(itemEvento.getFechaHora()));
            labelZona.setText(itemEvento.getZona().trim());

            labelUser.setText(itemEvento.getCnombreOrUsuarioNombre());

            if (isReporteHistorico) {
                // Only the historic layout holds labelOrigen, so it is looked up just in that
                // case.
                TextView labelOrigen = (TextView) convertView.findViewById(R.id.labelOrigen);
                try {
                    // "%" is removed from the origin before the port is appended. Origin "COM%1"
                    // with port 5 shows "COM1 5". A null origin is caught and clears the label.
                    labelOrigen.setText(String.format("%s %s", itemEvento.getOrigen().replace("%", ""), itemEvento.getPuerto()));

                } catch (NullPointerException nullPointer) {
                    labelOrigen.setText("");
                }
            }

        }
        return convertView;
    }
}
