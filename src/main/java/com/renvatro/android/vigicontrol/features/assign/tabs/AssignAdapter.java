/*
 * Shows Assign items in a RecyclerView, one item_assign row per entry. In pending mode it forwards
 * long presses on each row's Go and Cancel buttons to an AssignPendingListener. The isProcessed
 * flag, fixed at construction, picks the mode, and processed rows hide both buttons. Row text is
 * filled through setTextView, which hides any field whose value is null or empty. updateList swaps
 * the whole list and rebinds every row.
 */
package com.renvatro.android.vigicontrol.features.assign.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;

import java.util.List;

public class AssignAdapter extends RecyclerView.Adapter<AssignAdapter.Holder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<Assign> list;
    private boolean isProcessed;

    /**
     * Left unset by the two-argument constructor; only the pending-mode branch of onBindViewHolder
     * uses it.
     */
    private AssignPendingListener listener;

    /**
     * Callback for the two row actions; each receives the Assign bound to the row whose button was
     * long-pressed.
     */
    public interface AssignPendingListener {
        void onGoAssignClicked(Assign clickedAssign);
        void onCancelAssignClicked(Assign clickedAssign);
    }

    public AssignAdapter(AssignPendingListener listener, List<Assign> list, boolean isProcessed) {
        this.list = list;
        this.listener = listener;
        this.isProcessed = isProcessed;
    }

    /**
     * Used by the processed tab with isProcessed true, where no button listener is attached.
     */
    public AssignAdapter(List<Assign> list, boolean isProcessed) {
        this.list = list;
        this.isProcessed = isProcessed;
    }

    /**
     * Stores the given list reference as is, and notifyDataSetChanged makes the RecyclerView
     * rebind all visible rows.
     */
    public void updateList(List<Assign> list){
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_assign, parent,false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        // Captured as final so the click listeners below report the Assign of this binding, not
        // whatever the holder shows later.
        final Assign item = list.get(position);

        setTextView(holder.txtDate, item.getFechaHoraFormatted());
        setTextView(holder.txtAccount, item.getAccount());
        setTextView(holder.txtEvent, item.getCodCdescripcion());
        setTextView(holder.txtAddress, item.getCueCcalle());
        setTextView(holder.txtTown, item.getCueClocalidad());
        setTextView(holder.txtPhone, item.getCueCtelefono());

        // Processed rows offer no actions, so both buttons are removed from the layout (GONE takes
        // no space).
        if (isProcessed) {
            holder.btnGo.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
        }
        else {
            // The action fires on a long press, not a plain click; returning false leaves the
            // event unconsumed.
            holder.btnGo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onGoAssignClicked(item);
                    return false;
                }
            });

            holder.btnCancel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onCancelAssignClicked(item);
                    return false;
                }
            });
        }
    }

    /**
     * A null or "" value sets the view to GONE so the row collapses around it; any other value
     * makes it visible and sets the text.
     */
    public void setTextView(TextView tv , String value){
        if(value == null || value.equals("")){
            tv.setVisibility(View.GONE);
        }
        else{
            // Recycled holders may have hidden this view for a previous item
            tv.setVisibility(View.VISIBLE);
            tv.setText(value);
        }

    }
    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0 ;
    }

    /**
     * Looks up the six text views and two buttons once per inflated row, so binding does no
     * findViewById calls.
     */
    public class Holder extends RecyclerView.ViewHolder {

        private TextView txtDate, txtAccount, txtEvent, txtAddress, txtTown, txtPhone;
        private AppCompatButton btnGo, btnCancel;

        public Holder(View itemView) {
            super(itemView);
            txtDate = (TextView) itemView.findViewById(R.id.assign_txt_date);
            txtAccount = (TextView) itemView.findViewById(R.id.assign_txt_account);
            txtEvent = (TextView) itemView.findViewById(R.id.assign_txt_event);
            txtAddress = (TextView) itemView.findViewById(R.id.assign_txt_address);
            txtTown = (TextView) itemView.findViewById(R.id.assign_txt_town);
            txtPhone = (TextView) itemView.findViewById(R.id.assign_txt_phone);
            btnGo = (AppCompatButton) itemView.findViewById(R.id.assign_btn_go);
            btnCancel = (AppCompatButton) itemView.findViewById(R.id.assign_btn_cancel);
        }
    }
}
