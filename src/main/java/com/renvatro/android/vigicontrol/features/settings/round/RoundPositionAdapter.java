/*
 * Renders the checkpoint rows of the round being built: each row shows the name, position number,
 * a timestamp, latitude, longitude and accuracy, and a checkpoint type. The type is chosen from
 * whichever identifier is non-empty. The adapter keeps the caller's list reference rather than a
 * copy, so its rows show whatever that list holds when they are drawn.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.model.RoundPosition;

import java.text.SimpleDateFormat;
import java.util.List;

public class RoundPositionAdapter extends BaseAdapter {

    List<RoundPosition> list;
    Context context;

    public RoundPositionAdapter(Context context, List<RoundPosition> objects) {
        list = objects;
        this.context = context;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {

        return list.get(position);
    }

    public long getItemId(int position) {

        // The row index is used as the id, so ids shift when a checkpoint before the row is
        // removed.
        return (long) position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when no recycled view is given; every label is set again below, so no
            // stale text from a reused row remains.
            view = mInflater.inflate(R.layout.item_round_cp, null);
        }

        RoundPosition data = list.get(position);

        TextView labelPosition = (TextView) view.findViewById(R.id.labelPosition);
        TextView labelDate = (TextView) view.findViewById(R.id.labelDate);
        TextView labelGeoPosition = (TextView) view.findViewById(R.id.labelGeoPosition);
        TextView labelAction = (TextView) view.findViewById(R.id.labelAction);
        TextView labelType = (TextView) view.findViewById(R.id.labelType);
        TextView labelName = (TextView) view.findViewById(R.id.labelName);

        labelName.setText(context.getText(R.string.cp_name) + ": " + data.getName());
        labelPosition.setText(context.getText(R.string.position_number) + ": " + String.valueOf(data.getPosition()));

        // A formatter is created for each row and shows day/month/year with a 24-hour time in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        labelDate.setText(context.getText(R.string.datetime) + ": " + sdf.format(data.getDate()));

        labelGeoPosition.setText(context.getText(R.string.latitude) + ": " + data.getLatitude() + ", " + context.getText(R.string.longitude) + ": " + data.getLongitude() + ", " + context.getText(R.string.acurrancy) + ": " + data.getAccuracy());

        String type = "";


        // The type is chosen in the order QR, NFC, manual, and beacon is the fallback. A
        // checkpoint with both a QR code and an NFC tag is labelled QR, and one whose three
        // identifiers are all empty strings is labelled beacon, even if its beacon value is empty
        // too.
        if (!data.getQrCode().equals("")) {
            type = context.getText(R.string.qr).toString();
        } else if (!data.getNfc().equals("")) {
            type = context.getText(R.string.nfc).toString();
        } else if (!data.getManualCheckpointId().equals("")) {
            type = context.getText(R.string.manual).toString();
        } else {
            type = context.getText(R.string.beacon).toString();
        }


        labelType.setText(context.getText(R.string.type) + ": " + type);

        return view;
    }
}
