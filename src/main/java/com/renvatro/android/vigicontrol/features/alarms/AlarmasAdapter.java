/*
 * Binds alarm buttons to a RecyclerView grid and sizes every row from a height the fragment
 * supplies, so that one, two or three rows fill the space. Each item shows its colour, text and
 * either a drawable or a Glide-loaded URL image. Long-pressing an active item reports it to the
 * trigger listener; in checkbox mode, ticking an item reports it to the select listener. setHeight
 * must come before each replaceData, because replaceData overwrites the stored height with the
 * per-row value.
 */
package com.renvatro.android.vigicontrol.features.alarms;

import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.networking.glide.GlideApp;

import java.util.Collections;
import java.util.List;

public class AlarmasAdapter extends RecyclerView.Adapter<AlarmasAdapter.Holder> {

  private DispararAlarmarListener listener;
  private SelectAlarmListener selectListener;
  private boolean showCheckBoxes;
  /**
   * Starts as an empty list so getItemCount works before replaceData.
   */
  private List<AlarmaModel> list = Collections.emptyList();
  private int height;
  private int heightImg = -1;

  public interface DispararAlarmarListener{
    void onDispararAlarmaClick (AlarmaModel dispararAlarma);
  }

  public interface SelectAlarmListener {
    void OnSelectedAlarm(AlarmaModel selectedAlarma, boolean isAdded);
  }

  public AlarmasAdapter (DispararAlarmarListener listener) { this.listener = listener; }

  public AlarmasAdapter (SelectAlarmListener listener, boolean chboxesVisibles) {
    this.selectListener = listener;
    this.showCheckBoxes = chboxesVisibles;
  }

  public void setHeight(int height){ this.height = height; }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_fragment, parent, false);
    return new Holder(root);
  }

  public void replaceData(List<AlarmaModel> alarma) {
    list = alarma;
    // The total height, minus a dp margin, is shared among up to three rows. With height 1000 px
    // and density 2, three or more items give (1000 - 64) / 3 = 312 px per row and an image height
    // of 187 px. An empty list leaves the height unchanged.
    if(alarma.size() > 2)
      height =  (height - ((int)(32 * Resources.getSystem().getDisplayMetrics().density))) / 3;
    else if(list.size() == 2) {
      height = (height - ((int)(22 * Resources.getSystem().getDisplayMetrics().density))) / 2;
    } else if(list.size() == 1) {
      height = height - ((int)(12 * Resources.getSystem().getDisplayMetrics().density));
    }
    heightImg = (int)(height * 0.6);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(final Holder holder, int position) {
    final AlarmaModel item = list.get(position);

    // Both heights are set on every bind so recycled views take the current sizes.
    holder.itemView.getLayoutParams().height = height;
    holder.imgItem.getLayoutParams().height = heightImg;
    holder.layItem.setBackgroundColor(item.getColor());
    holder.txtItem.setText(item.getText());
    // Items without a URL show the drawable directly; otherwise Glide shows it as a placeholder
    // until the URL image loads.
    if(item.getUrl() == null || item.getUrl().equals("")) {
      holder.imgItem.setImageResource(item.getResource());
    }else{
      GlideApp.with(holder.itemView)
              .load(item.getUrl())
              .placeholder(item.getResource())
              .into(holder.imgItem);
    }
    // The pressed overlay is hidden on bind so a recycled view does not keep an earlier press.
    holder.pressedBackground.setVisibility(View.GONE);

    if (showCheckBoxes) {
      holder.checkBox.setVisibility(View.VISIBLE);
      // The old listener is removed before setChecked so a recycled view's callback does not fire
      // for a different item.
      holder.checkBox.setOnCheckedChangeListener(null);
      // A selected item stays ticked and disabled, so it cannot be unticked from the list.
      if(item.isSelected() == true){
        holder.checkBox.setChecked(true);
        holder.checkBox.setEnabled(false);
      } else {
        holder.checkBox.setChecked(false);
        holder.checkBox.setEnabled(true);
      }
      holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean c) {
          selectListener.OnSelectedAlarm(item, c);
        }
      });
    } else {
      holder.checkBox.setVisibility(View.GONE);
    }
    // State 2 removes the background's colour, drops it to alpha 51 of 255, and clears both
    // handlers so the item cannot be pressed or triggered.
    if(item.getEstado() == 2) {
      //Desaturar imagen
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      holder.layItem.getBackground().setColorFilter(filter);
      holder.layItem.getBackground().setAlpha(51);
      holder.itemView.setOnLongClickListener(null);
      holder.itemView.setOnTouchListener(null);
    } else {
      holder.layItem.getBackground().setColorFilter(null);
      holder.itemView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Shows the overlay while the finger is down or moving and hides it on release or
          // cancel. Returning false leaves the event unconsumed so the long click is still
          // detected.
          switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
              holder.pressedBackground.setVisibility(View.GONE);
              break;
            case MotionEvent.ACTION_DOWN:
              holder.pressedBackground.setVisibility(View.VISIBLE);
              break;
            case MotionEvent.ACTION_UP:
              holder.pressedBackground.setVisibility(View.GONE);
              break;
            case MotionEvent.ACTION_MOVE:
              holder.pressedBackground.setVisibility(View.VISIBLE);
              break;
          }
          return false;
        }
      });

      holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Null when the adapter was built for checkbox selection.
          if (listener != null) {
            listener.onDispararAlarmaClick(item);
          }
          return false;
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    return list != null ? list.size() : 0;
  }

  public class Holder extends RecyclerView.ViewHolder {
    private RelativeLayout layItem;
    private TextView txtItem;
    private ImageView imgItem;
    private FrameLayout pressedBackground;
    private CheckBox checkBox;

    public Holder(View itemView) {
      super(itemView);
      layItem =(RelativeLayout) itemView.findViewById(R.id.lay_item_alarm);
      txtItem = (TextView) itemView.findViewById(R.id.txt_item_alarm);
      imgItem = (ImageView) itemView.findViewById(R.id.img_item_alarm);
      pressedBackground = (FrameLayout) itemView.findViewById(R.id.item_alarm_pressed_background);
      checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_alarm);
    }
  }
}
