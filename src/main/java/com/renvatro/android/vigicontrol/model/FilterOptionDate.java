/*
 * Extends the filter row with a from/to date range chosen in SlideDateTimePicker dialogs. Both
 * text fields open a dialog that reports to one shared listener, and pickingDateTo tells that
 * listener which end to set. When a pick would put the end before the start, the listener moves
 * the other end by one day. The millisecond values stay -1 until the user picks, even though the
 * Date fields already hold defaults. The date inputs are shown only while the row is selected.
 */
package com.renvatro.android.vigicontrol.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterOptionDate extends FilterOption {

    /**
     * super inflates the date layout first. The context is stored before initViews because the
     * click handlers cast it to open the dialogs.
     */
    public FilterOptionDate(Context context, String title, int filterId) {
        super(context, title, filterId, R.layout.filter_option_date);
        this.context = context;
        initViews();
    }

    RelativeLayout dateLayout;
    TextView fromText;
    TextView toText;
    Context context;
    private Date fromDate,toDate;
    /**
     * -1 means the user has not chosen this end yet, and the getters return it as is.
     */
    long dateFrom = -1;
    long dateTo = -1;
    /**
     * Set by each field's click handler just before its dialog opens, and read when the result
     * arrives.
     */
    boolean pickingDateTo = false;

    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            if(!pickingDateTo){
                fromDate = date;
                dateFrom = date.getTime();
                // If the new start is later than the current end, the end becomes the start plus
                // one calendar day, at the same time of day, and both ends are updated together.
                if(toDate.before(fromDate)){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(fromDate);
                    calendar.add(Calendar.DATE, 1);
                    toDate = calendar.getTime();
                    dateTo = toDate.getTime();
                    toText.setText(formatDate(toDate.getTime()));
                }
                fromText.setText(formatDate(fromDate.getTime()));
            }else{
                toDate = date;
                dateTo = date.getTime();
                // The mirror case: an end earlier than the start pulls the start back to one day
                // before the end.
                if(toDate.before(fromDate)){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(toDate);
                    calendar.add(Calendar.DATE, -1);
                    fromDate = calendar.getTime();
                    dateFrom = fromDate.getTime();
                    fromText.setText(formatDate(fromDate.getTime()));
                }
                toText.setText(formatDate(toDate.getTime()));

            }
        }

        // Cancelling leaves both dates and both texts unchanged.
        @Override
        public void onDateTimeCancel()
        {
        }
    };


    private void initViews(){
        // Defaults used as dialog starting points and bounds: the end is now and the start is one
        // month earlier. The texts and the millisecond fields are not set here.
        toDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH,-1);
        fromDate = cal.getTime();
        dateLayout = findViewById(R.id.date_layout);
        fromText = findViewById(R.id.date_from);
        toText = findViewById(R.id.date_to);



        fromText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingDateTo = false;

                // The context must be a RenvaTroActivity; any other context throws
                // ClassCastException when the field is tapped.
                SlideDateTimePicker.Builder builder = new SlideDateTimePicker.Builder(((RenvaTroActivity) context).getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(pickingDateTo ? toDate : fromDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis() - 10000);
                // The start dialog cannot go past the current end date.
                builder.setMaxDate(toDate);
                builder.build()
                        .show();
            }
        });

        toText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingDateTo = true;

                SlideDateTimePicker.Builder builder = new SlideDateTimePicker.Builder(((RenvaTroActivity) context).getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(pickingDateTo ? toDate : fromDate);
                // The end dialog is limited to the range from the current start to the moment the
                // dialog opens.
                builder.setMinDate(fromDate);
                builder.setMaxDate(new Date());
                builder.build()
                        .show();
            }
        });

    }

    /**
     * Builds a new formatter on each call and prints day/month/year with a 24-hour time.
     */
    private String formatDate(long milis){
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);
        return f.format(cal.getTime());
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    /**
     * Keeps the check icon handled by the parent and also hides the date inputs while the row is
     * not selected.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        dateLayout.setVisibility(selected ? VISIBLE : GONE);
    }

}
