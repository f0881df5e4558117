/*
 * Lets the user pick one event type and one date-or-count option, then returns them to the caller
 * as result extras. findAndInitViews builds two groups of option views, and each group has a
 * listener that keeps at most one of its options selected. The filter button requires a choice in
 * both groups and calls setFilter. setFilter turns the option ids into query values (-1 or an
 * empty string meaning unset), checks a custom date range, builds a display name and finishes with
 * RESULT_OK.
 */
package com.renvatro.android.vigicontrol.features.assignmap.accountevent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.model.FilterOption;
import com.renvatro.android.vigicontrol.model.FilterOptionDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FiltroEventosCuentaActivity extends RenvaTroActivity {

    List<FilterOption> typeList;
    List<FilterOption> dateList;
    FilterOption typeSelected;
    FilterOption dateSelected;

    LinearLayout typeLayout;
    LinearLayout dateLayout;

    AppCompatButton filterButton;

    /**
     * Ids passed to each FilterOption and read back with getFilterId in setFilter's switches.
     */
    private final int OPTION_TODOS = 1;
    private final int OPTION_EMERGENCIA = 2;
    private final int OPTION_NO_EMERGENCIA = 3;
    private final int OPTION_APERTURAS = 4;
    private final int OPTION_CIERRES = 5;
    private final int OPTION_APERTURAS_Y_CIERRES = 6;
    private final int OPTION_20_EVENTOS = 10;
    private final int OPTION_100_EVENTOS = 7;
    private final int OPTION_1_MONTH = 8;
    private final int OPTION_ENTRE_FECHAS = 9;

    static final String TAG = FiltroEventosCuentaActivity.class.getSimpleName();

    /**
     * Extra keys for the result; the fragment reads the first four using its own constants with
     * the same strings, so the text must stay equal.
     */
    public static final String FILTER_NAME = "FILTER_NAME";
    public static final String FILTER_LIMIT = "FILTER_LIMIT";
    public static final String FILTER_TYPE = "FILTER_TYPE";
    public static final String FILTER_ALERT = "FILTER_ALERT";
    public static final String FILTER_DATE_FROM = "FILTER_DATE_FROM";
    public static final String FILTER_DATE_TO = "FILTER_DATE_TO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtro_eventos_cuenta);
        Log.d(TAG, "onCreate");
        setBackgroundImage();
        findAndInitViews();
    }

    @Override
    protected void findAndInitViews() {

        typeLayout = (LinearLayout) findViewById(R.id.layout_type);
        dateLayout = (LinearLayout) findViewById(R.id.layout_date);
        filterButton = (AppCompatButton) findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No option starts selected, so both groups must be clicked before a filter can be
                // returned.
                if (typeSelected != null && dateSelected != null)
                    setFilter(typeSelected, dateSelected);
                else
                    Toast.makeText(FiltroEventosCuentaActivity.this, R.string.filter_incomplete_android, Toast.LENGTH_LONG).show();
            }
        });

        typeList = new ArrayList<FilterOption>();
        // Listeners
        FilterOption.OnClickListener typeClickListener = new FilterOption.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOption option = (FilterOption) v;
                // Clicking the selected option again does nothing; otherwise the previous choice
                // is deselected first, keeping one selection per group.
                if (typeSelected != option) {
                    if (typeSelected != null)
                        typeSelected.setSelected(false);
                    typeSelected = option;
                    typeSelected.setSelected(true);
                }
            }
        };
        FilterOption.OnClickListener dateClickListener = new FilterOption.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOption option = (FilterOption) v;
                if (dateSelected != option) {
                    if (dateSelected != null)
                        dateSelected.setSelected(false);
                    dateSelected = option;
                    dateSelected.setSelected(true);
                }
            }
        };
        // Opciones
        FilterOption todos = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.all), OPTION_TODOS);
        typeList.add(todos);
        typeLayout.addView(todos);
        FilterOption emergencia = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.emergency), OPTION_EMERGENCIA);
        typeList.add(emergencia);
        typeLayout.addView(emergencia);
        FilterOption no_emergencia = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.non_emergency), OPTION_NO_EMERGENCIA);
        typeList.add(no_emergencia);
        typeLayout.addView(no_emergencia);

        dateList = new ArrayList<FilterOption>();
        FilterOption last_20_events = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.events_20_android), OPTION_20_EVENTOS);
        dateList.add(last_20_events);
        dateLayout.addView(last_20_events);
        FilterOption last_100 = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.events_100), OPTION_100_EVENTOS);
        dateList.add(last_100);
        dateLayout.addView(last_100);
        FilterOption last_1_month = new FilterOption(FiltroEventosCuentaActivity.this, getString(R.string.month_up_today), OPTION_1_MONTH);
        dateList.add(last_1_month);
        dateLayout.addView(last_1_month);
        FilterOptionDate entre_fechas = new FilterOptionDate(FiltroEventosCuentaActivity.this, getString(R.string.between_dates), OPTION_ENTRE_FECHAS);
        dateList.add(entre_fechas);
        dateLayout.addView(entre_fechas);

        for (FilterOption option : typeList)
            option.setOnClickListener(typeClickListener);

        for (FilterOption option : dateList)
            option.setOnClickListener(dateClickListener);

    }

    private void setFilter(FilterOption type, FilterOption dateRange){
        int type_id = type.getFilterId();
        // These defaults mean "no filter" to the fragment: -1 values and an empty type leave their
        // parameters out of the request.
        int filter_limit = -1;
        int filter_alert = -1;
        long filter_date_from = -1;
        long filter_date_to = -1;
        String filter_type = "";

        // OPTION_TODOS has no case, so "all" sends neither a type nor an alert parameter.
        switch (type_id){
            case OPTION_APERTURAS:
                filter_type = "1";
                break;
            case OPTION_CIERRES:
                filter_type = "2";
                break;
            case OPTION_EMERGENCIA:
                filter_alert = 1;
                break;
            case OPTION_NO_EMERGENCIA:
                filter_alert = 0;
                break;
            case OPTION_APERTURAS_Y_CIERRES:
                filter_type = "1,2";
                break;
        }

        int date_id = dateRange.getFilterId();
        switch (date_id){
            case OPTION_100_EVENTOS:
                filter_limit = 100;
                break;
            case OPTION_20_EVENTOS:
                filter_limit = 20;
                break;
            case OPTION_1_MONTH:
                // Month to date: the end is now, and the start is 00:00:00 on day 1 of the current
                // month in the device time zone, e.g. on the 15th at 14:30 the range starts on the
                // 1st at midnight.
                Calendar c = Calendar.getInstance();
                filter_date_to = c.getTimeInMillis();

                c.set(Calendar.DAY_OF_MONTH,1);
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);

                filter_date_from = c.getTimeInMillis();
                break;
            case OPTION_ENTRE_FECHAS:
                FilterOptionDate dateFilter = (FilterOptionDate) dateRange;
                filter_date_from = dateFilter.getDateFrom();
                filter_date_to = dateFilter.getDateTo();
                // Rejects a range with an unset end, an end before the start or an end in the
                // future; it returns without finishing, so the user can correct the dates.
                if (filter_date_from == -1 || filter_date_to == -1 ||
                        filter_date_to < filter_date_from || filter_date_to > new Date().getTime()){
                    Toast.makeText(FiltroEventosCuentaActivity.this, R.string.range_invalid_android,Toast.LENGTH_LONG).show();
                    return;
                }
                break;
        }

        Intent resultado = new Intent();
        // For a custom range the shown name uses the actual dates in dd-MM-yyyy form instead of
        // the option title.
        if (dateRange.getFilterId() == OPTION_ENTRE_FECHAS) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

            String rango = sdf.format(new Date(filter_date_from)) + " - " + sdf.format(new Date(filter_date_to));
            resultado.putExtra(FILTER_NAME, type.getTitle() + ", " + rango);
        }
        else {
            resultado.putExtra(FILTER_NAME, type.getTitle() + ", " + dateRange.getTitle());
        }
        // All six extras are always set, with unset values carried as -1 or "", so the fragment's
        // getExtras reads never fall back to defaults.
        resultado.putExtra(FILTER_ALERT, filter_alert);
        resultado.putExtra(FILTER_LIMIT, filter_limit);
        resultado.putExtra(FILTER_TYPE, filter_type);
        resultado.putExtra(FILTER_DATE_FROM, filter_date_from);
        resultado.putExtra(FILTER_DATE_TO, filter_date_to);
        // The fragment applies the extras only when the result code is RESULT_OK.
        setResult(RESULT_OK, resultado);
        finish();
    }
}
