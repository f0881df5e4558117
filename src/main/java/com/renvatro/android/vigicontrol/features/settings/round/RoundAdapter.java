/*
 * Shows a list of rounds that mixes header entries with regular entries. A header row names the
 * user the rounds are associated to, or says no user is associated, and a regular row shows the
 * round's name. The two view types let ListView hand each row a recycled view of the same kind,
 * and header rows are disabled so they cannot be clicked.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.model.Round;

import java.util.List;

public class RoundAdapter extends BaseAdapter
{
    List<Round> list;
    Context context;

    /**
     * ListView requires view types in the range 0 to getViewTypeCount()-1, so the values 0 and 1
     * must stay below the count of 2.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    public RoundAdapter(Context context, List<Round> objects) {
        this.context = context;
        list = objects;
    }

    public int getItemViewType(int position) {

        Round cellData = list.get(position);

        if (cellData.isHeader()) {
            return ITEM_VIEW_TYPE_SEPARATOR;
        } else {
            return ITEM_VIEW_TYPE_REGULAR;
        }

    }

    /**
     * Header rows report as disabled, so they are neither selectable nor clickable.
     */
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
    }

    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    public int getCount() {
        return list.size();
    }

    /**
     * getItem gives null and getItemId gives 0 for every row, so callers must read rounds from the
     * list itself.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {

        return 0;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        Round round = list.get(position);

        int type = getItemViewType(position);

        // A layout is inflated only when no recycled view is given. ListView recycles by view
        // type, so a reused view already has the layout that matches its type.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == ITEM_VIEW_TYPE_SEPARATOR) {
                view = mInflater.inflate(R.layout.item_round_header, null);

            } else {
                view = mInflater.inflate(R.layout.item_round, null);
            }
        }

        if (type == ITEM_VIEW_TYPE_SEPARATOR)
        {
            TextView labelGroup = (TextView) view.findViewById(R.id.labelGroup);

            // An empty user name marks a header with no associated user; otherwise the header text
            // is the associated_to label followed by the name.
            if (round.getUserName().equals(""))
            {
                labelGroup.setText(context.getText(R.string.no_user_associated));
            }
            else
            {
                labelGroup.setText(context.getText(R.string.associated_to) + " " + round.getUserName());
            }
        }
        else
        {
            TextView lblItemData = (TextView) view.findViewById(R.id.labelTitle);
            lblItemData.setText(round.getName());
        }

        return view;
    }
}
