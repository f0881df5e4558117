// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (outside library, served by no registry), written from its caller model/FilterOptionDate.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    private final Builder builder;

    private SlideDateTimePicker(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        // A null listener is accepted in this stub, and the buttons then notify no one, whereas
        // the library's show() throws a NullPointerException when no listener was set.
        dialog.listener = builder.listener;
        dialog.initialDate = builder.initialDate != null ? builder.initialDate : new Date();
        dialog.minDate = builder.minDate;
        dialog.maxDate = builder.maxDate;
        dialog.show(builder.fragmentManager, "SlideDateTimePicker");
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate, minDate, maxDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    public static class PickerDialog extends DialogFragment {
        private SlideDateTimeListener listener;
        private Date initialDate = new Date(), minDate, maxDate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final DatePicker datePicker = new DatePicker(getActivity());
            final TimePicker timePicker = new TimePicker(getActivity());
            if (maxDate != null) {
                datePicker.setMaxDate(maxDate.getTime());
            }
            if (minDate != null) {
                datePicker.setMinDate(minDate.getTime());
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(initialDate);
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            return new AlertDialog.Builder(getActivity())
                    .setView(scrollView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Calendar picked = Calendar.getInstance();
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                            picked.set(Calendar.MILLISECOND, 0);
                            Date date = picked.getTime();
                            if (minDate != null && date.before(minDate)) {
                                date = minDate;
                            }
                            if (maxDate != null && date.after(maxDate)) {
                                date = maxDate;
                            }
                            if (listener != null) {
                                listener.onDateTimeSet(date);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel(dialog);
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (listener != null) {
                listener.onDateTimeCancel();
            }
        }
    }
}
