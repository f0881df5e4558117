/*
 * Shows drawer menu entries in a RecyclerView, one inflated nav_item row per entry, and reports a
 * tapped entry to the NavigationMenuListener given to the constructor. The adapter only reads the
 * list it is given, and a null list shows no rows.
 */
package com.renvatro.android.vigicontrol.features.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;

import java.util.List;

public class HomeActivityDrawerAdapter extends RecyclerView.Adapter<HomeActivityDrawerAdapter.Holder> {
    private List<HomeActivityDrawerItem> list;
    private Context context;

    /**
     * Implemented by the drawer's owner, which receives the entry whose row was tapped.
     */
    public interface NavigationMenuListener{
        void onMenuItemClick(HomeActivityDrawerItem item);
    }

    private NavigationMenuListener listener;

    public HomeActivityDrawerAdapter(NavigationMenuListener listener, Context context, List<HomeActivityDrawerItem> list){
        this.list = list;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView adds the row itself.
     */
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.nav_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final HomeActivityDrawerItem item = list.get(position);
        holder.icon.setImageResource(item.getIconResId());
        // A positive string resource id takes priority, so an entry whose id is 0 or less shows
        // getName() instead; the localized text comes from the constructor's Context.
        if (item.getStringResId() > 0)
            holder.title.setText(context.getString(item.getStringResId()));
        else
            holder.title.setText(item.getName());
        // The handler captures the item bound at this position, so a recycled row reports the
        // entry it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        if(list != null)
            return list.size();
        return 0;
    }

    /**
     * Looks up the icon and title views once per inflated row, so binding does not repeat the
     * lookups.
     */
    public class Holder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private TextView title;
        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.nav_item_img);
            title = itemView.findViewById(R.id.nav_item_txt);
        }
    }
}
