/*
 * Displays each RoundPosition in the list as one row showing its position number, name and
 * description, each prefixed by a localized label. There is one row type, so recycled views are
 * reused as they are, and the row index serves as the item id.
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

import java.util.List;

public class RoundCheckpointAdapter extends BaseAdapter {

    List<RoundPosition> list;
    Context context;

    public RoundCheckpointAdapter(Context context, List<RoundPosition> objects) {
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

        return (long) position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        // A layout is inflated only when ListView has no recycled view to give; all three labels
        // are filled again on every call.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.item_round_cp_2, null);
        }

        RoundPosition data = list.get(position);

        TextView labelPosition = (TextView) view.findViewById(R.id.labelPosition);
        TextView labelName = (TextView) view.findViewById(R.id.labelName);
        TextView labelDescription = (TextView) view.findViewById(R.id.labelDescription);

        // A checkpoint with position 2 shows the position_number label, then ": 2".
        labelPosition.setText(context.getText(R.string.position_number) + ": " + String.valueOf(data.getPosition()));
        labelName.setText(context.getText(R.string.cp_name) + ": " + data.getName());
        labelDescription.setText(context.getText(R.string.cp_observations) + ": " + data.getDescription());

        return view;
    }
}
