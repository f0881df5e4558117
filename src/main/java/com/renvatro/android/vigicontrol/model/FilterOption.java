/*
 * A RelativeLayout row that shows a title and a check icon, with a numeric id for telling filters
 * apart. The selection state is kept in its own field and shown through the icon's visibility.
 * Subclasses pass their own layout through the four-argument constructor.
 */
package com.renvatro.android.vigicontrol.model;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;

public class FilterOption extends RelativeLayout {

    String title;
    boolean selected;
    int filterId;


    TextView titleText;
    ImageView checkedIcon;

    public FilterOption(Context context, String title, int filterId) {
        super(context);
        this.filterId = filterId;
        inflate(getContext(), R.layout.filter_option, this);
        initViews(title);
    }

    public FilterOption(Context context, String title, int filterId, int layoutResource) {
        super(context);
        this.filterId = filterId;
        inflate(getContext(), layoutResource, this);
        initViews(title);
    }

    /**
     * Any layout passed in must contain both view ids. If the text view is missing, findViewById
     * returns null and setText throws.
     */
    private void initViews(String title) {
        this.title = title;
        titleText = (TextView) findViewById(R.id.frag_ubi_txt_filter);
        checkedIcon = (ImageView) findViewById(R.id.checked_icon);
        titleText.setText(title);
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    /**
     * Uses this class's own field rather than View's built-in selected state, and setSelected
     * below never updates that built-in state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // GONE rather than INVISIBLE, so the unchecked icon takes no space in the row.
        checkedIcon.setVisibility(selected ? VISIBLE : GONE);
    }
}
