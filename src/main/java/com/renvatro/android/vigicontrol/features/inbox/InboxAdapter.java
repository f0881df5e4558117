/*
 * Binds a list of MessageEntity objects to item_inbox rows for a ListView. showItems swaps in a
 * new list and triggers a redraw. getView resets every part of a row from its message: read state
 * picks typeface weight, opacity and icon, and the alarm label is hidden when blank. Checkbox
 * selection is written straight into the entity, so it persists across row recycling and can be
 * read from the list by whoever owns it.
 */
package com.renvatro.android.vigicontrol.features.inbox;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;

import java.util.Collections;
import java.util.List;

public class InboxAdapter extends BaseAdapter {


    Context context;
    /**
     * Starts as an empty list so getCount returns 0 before showItems is first called.
     */
    List<MessageEntity> items = Collections.emptyList();

    public InboxAdapter(Context ctx) {
        context = ctx;
    }

    public void showItems(List<MessageEntity> itemsToShow){
        // The list is kept by reference, not copied, so later removals made by the caller on the
        // same list appear after the next notifyDataSetChanged.
        items = itemsToShow;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are parsed as long on every call; an id that is not a decimal number throws
        // NumberFormatException.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // Recycled rows are reused as-is, which is why every view below is set on each bind rather
        // than only when first inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_inbox, null);
        }

        RelativeLayout rlItem = view.findViewById(R.id.item_inbox_layout);
        TextView alarmLabel = view.findViewById(R.id.labelAlarm);
        TextView nameLabel = view.findViewById(R.id.labelName);
        TextView dateLabel = view.findViewById(R.id.labelDate);
        ImageView mItemIcon = view.findViewById(R.id.item_icon);
        AppCompatCheckBox checkbox = view.findViewById(R.id.checkbox_inbox);

        final MessageEntity msg = items.get(position);

        // Read rows get normal weight, 0.7 opacity and the read icon; unread rows get bold, full
        // opacity and the unread icon.
        if(msg.getRead()){
            nameLabel.setTypeface( nameLabel.getTypeface(), Typeface.NORMAL);
            rlItem.setAlpha(0.7f);
            mItemIcon.setImageResource(R.drawable.ic_read);
        }else{
            nameLabel.setTypeface( nameLabel.getTypeface(), Typeface.BOLD);
            rlItem.setAlpha(1);
            mItemIcon.setImageResource(R.drawable.ic_unread);
        }

        // Both null and empty alarm names collapse the label with GONE, so it takes no space in
        // the row.
        if(msg.getAlarmName() != null && !msg.getAlarmName().equals("")){
            alarmLabel.setText(msg.getAlarmName());
            alarmLabel.setVisibility(View.VISIBLE);
        }else{
            alarmLabel.setVisibility(View.GONE);
        }
        nameLabel.setText(msg.getName());
        dateLabel.setText(msg.getFriendlyDateCreated());

        checkbox.setTag(position);
        // The new listener is attached before setChecked below. Otherwise, on a recycled row,
        // setChecked would fire the previous row's listener and write this row's state into the
        // other message.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                msg.setSelected(isChecked);
            }
        });

        // With the listener already bound to this message, setChecked only writes the message's
        // own value back to it.
        boolean selected = msg.isSelected();
        checkbox.setChecked(selected);

        return view;
    }
}
