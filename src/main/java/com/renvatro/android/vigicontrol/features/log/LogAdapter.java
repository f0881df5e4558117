/*
 * Feeds LogApp entries to a ListView, one row per entry with its date-time and text. setList swaps
 * the whole backing list and triggers a redraw, and getView recycles row views through a
 * ViewHolder kept in each view's tag.
 */
package com.renvatro.android.vigicontrol.features.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.log.domain.LogApp;

import java.util.Collections;
import java.util.List;

public class LogAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts as an empty list, so getCount returns 0 until setList is called.
     */
    private List<LogApp> mList = Collections.emptyList();

    public LogAdapter(Context c) {
        this.mContext = c;
    }

    /**
     * Keeps the caller's list reference rather than a copy; notifyDataSetChanged makes the
     * ListView ask for its rows again.
     */
    public void setList(List<LogApp> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList != null ? mList.get(i) : 0;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already holds its ViewHolder, so the layout is inflated and searched
        // with findViewById only for new rows.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_log, null);

            // Componentes Gráficos - TextViews
            viewHolder = new ViewHolder();
            viewHolder.txtDateTime = convertView.findViewById(R.id.item_log_txt_datetime);
            viewHolder.txtLog = convertView.findViewById(R.id.item_log_txt_log);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Propiedades de componentes gráficos
        viewHolder.txtLog.setText(mList.get(position).getText());
        // Both fields are set on every call, because a recycled row still shows the values of the
        // entry it last displayed.
        viewHolder.txtDateTime.setText(mList.get(position).getDatetime());

        return convertView;
    }

    /**
     * Clase para afectar el View Holder Design Pattern y así
     * hacer scroll sobre el ListView más rápido.
     */
    static class ViewHolder {
        TextView txtDateTime;
        TextView txtLog;
    }
}
