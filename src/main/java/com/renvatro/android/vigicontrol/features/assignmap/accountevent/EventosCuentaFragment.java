/*
 * Shows a paged list of events for one account, fetched from a remote service and shaped into rows
 * grouped by day. onViewCreated reads the arguments and any saved state, then wires up the filter
 * bar, the retry button, swipe-to-refresh and a scroll listener that loads more at the end of the
 * list. getData builds query strings from the filter fields and enqueues a call. Its callback
 * passes the JSON to parseResponse, which either replaces the list (page 1) or appends to the
 * adapter, drops rows whose web-client flag is not 1 and inserts a day header before the first
 * kept event of each day. The filter activity returns its choices to onActivityResult, which
 * restarts paging through reloadList. Paging, total and filter fields, plus the processed rows as
 * JSON, are saved to and restored from the instance Bundle.
 */
package com.renvatro.android.vigicontrol.features.assignmap.accountevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.model.Evento;
import com.renvatro.android.vigicontrol.model.EventosResult;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventosCuentaFragment extends Fragment {

    /**
     * Argument keys read in onViewCreated: the account whose events are listed, and whether this
     * is the historical report.
     */
    public static String ID_CUENTA = "ID_CUENTA";
    public static String REPORTE_HISTORICO = "REPORTE_HISTORICO";

    private ArrayList<Evento> lista = new ArrayList<Evento>();
    private ListView listEventos;
    private static final String REST_RESPONSE = "REST_RESPONSE";
    /**
     * Raw JSON of the last reply, or the saved processed rows after a restore; while it is empty
     * nothing has loaded, so onViewCreated calls getData.
     */
    private String restResponse = "";
    private static final String FILTER_NAME = "FILTER_NAME";
    private static final String CURRENT_PAGE = "CURRENT_PAGE";
    private static final String TOTAL_ITEMS = "TOTAL_ITEMS";
    private static final String DOWNLOADED_ITEMS = "DOWNLOADED_ITEMS";
    private static final String FILTER_LIMIT = "FILTER_LIMIT";
    private static final String FILTER_TYPE = "FILTER_TYPE";
    private static final String FILTER_ALERT = "FILTER_ALERT";
    private static final String DATE_FROM = "DATE_FROM";
    private static final String DATE_TO = "DATE_TO";

    /**
     * 1-based page sent with each request; the scroll listener increments it and the failure paths
     * step it back.
     */
    int currentPage = 1;
    long totalItems = 0;
    /**
     * Counts the raw rows received before web-client filtering, so it can be compared with the
     * server total to decide whether another page exists.
     */
    long downloadedItems = 0;
    TextView filterText;
    View filterLayout;
    String filterName = "";
    int pageSize = 30;
    /**
     * Set while a request is in flight, so repeated onScroll calls at the list end do not start a
     * second request for the next page.
     */
    boolean loadingItems = false;
    /**
     * -1 means no count limit, which turns on paging; any other value fetches exactly that many
     * rows in one request.
     */
    int filter_limit = -1;
    String filter_type = "";
    int filter_alert = -1;
    /**
     * -1 means unset; a date range is sent only when both ends are set.
     */
    long dateFrom = -1;
    long dateTo = -1;
    boolean isReporteHistorico = false;

    String id_cuenta;

    private static final int FILTER_REQUEST = 1;
    private static final String TAG = EventosCuentaFragment.class.getSimpleName();

    private RelativeLayout loading;
    private SwipeRefreshLayout swipeContainer;
    private TextView labelNoEvents;
    private AppCompatButton reintentarButton;
    private RelativeLayout reintentarLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        View view = inflater.inflate(R.layout.eventos_cuenta, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null){
            if (getArguments().containsKey(ID_CUENTA))
                id_cuenta = getArguments().getString(ID_CUENTA);
            if (getArguments().containsKey(REPORTE_HISTORICO))
                isReporteHistorico = getArguments().getBoolean(REPORTE_HISTORICO);
        }


        filterLayout = view.findViewById(R.id.fra_mov_lay_bar_filter);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getContext(), FiltroEventosCuentaActivity.class),
                        FILTER_REQUEST);
            }
        });

        filterText = view.findViewById(R.id.frag_ubi_txt_filter);

        labelNoEvents = view.findViewById(R.id.labelNoEvents);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        reintentarLayout = (RelativeLayout) view.findViewById(R.id.layoutReintentarEventos);
        reintentarButton = (AppCompatButton) view.findViewById(R.id.buttonReintentarEventos);
        reintentarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });

        listEventos = (ListView) view.findViewById(R.id.listEventos);
        listEventos.setDividerHeight(0);
        listEventos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                               }
                                           }
        );

        // Outside the historical report the default is the last 20 events; this is set before
        // saved state is read so a saved filter overrides it.
        if (!isReporteHistorico){
            filter_limit = 20;
            filterName = getString(R.string.last_20_events);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(REST_RESPONSE))
                restResponse = savedInstanceState.getString(REST_RESPONSE);
            if (savedInstanceState.containsKey(CURRENT_PAGE))
                currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            if (savedInstanceState.containsKey(TOTAL_ITEMS))
                totalItems = savedInstanceState.getLong(TOTAL_ITEMS);
            if (savedInstanceState.containsKey(DOWNLOADED_ITEMS))
                downloadedItems = savedInstanceState.getLong(DOWNLOADED_ITEMS);
            if (savedInstanceState.containsKey(FILTER_LIMIT))
                filter_limit = savedInstanceState.getInt(FILTER_LIMIT);
            if (savedInstanceState.containsKey(FILTER_NAME))
                filterName = savedInstanceState.getString(FILTER_NAME);
            if (savedInstanceState.containsKey(FILTER_TYPE))
                filter_type = savedInstanceState.getString(FILTER_TYPE);
            if (savedInstanceState.containsKey(FILTER_ALERT))
                filter_alert = savedInstanceState.getInt(FILTER_ALERT);
            if (savedInstanceState.containsKey(DATE_FROM))
                dateFrom = savedInstanceState.getLong(DATE_FROM);
            if (savedInstanceState.containsKey(DATE_TO))
                dateTo = savedInstanceState.getLong(DATE_TO);
        }


        // An empty name occurs in the historical report when no filter has been chosen, so a
        // generic label is shown instead.
        if (filterName.equals(""))
            filterName = getString(R.string.filters);
        filterText.setText(filterName);

        loading =  (RelativeLayout) view.findViewById(R.id.loading);
        // Progress is shown through the swipe container's spinner, so this overlay stays hidden.
        loading.setVisibility(View.GONE);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadList();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

        // Nothing loaded yet, so the first page is requested; otherwise the existing rows are
        // reattached without a network call.
        if (restResponse.equals("")){
            getData();
        }

        else {
            if (savedInstanceState != null) {
                // The saved rows are the already processed list, so day headers are not inserted
                // again here.
                // The adapter shows lista itself, so rows appended by later pages are also saved.
                EventosResult result = new Gson().fromJson(restResponse, EventosResult.class);
                lista = new ArrayList<Evento>(result.getRows());
                listEventos.setAdapter(new EventoCuentaAdapter(getActivity(), lista, isReporteHistorico));
                if (result.getTotal() == 0)
                    labelNoEvents.setVisibility(View.VISIBLE);
            }
            else {
                // The fragment instance kept its fields while only its view was rebuilt, so the
                // lista already in memory is shown again.
                listEventos.setAdapter(new EventoCuentaAdapter(getActivity(), lista, isReporteHistorico));
            }
        }

        listEventos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is visible; onScroll fires very often, so the inner
                // guards keep this from requesting more than one page at a time.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount > 0){
                    // Pages only when there is no count limit. Example with a total of 75 and
                    // pageSize 30: after two pages downloadedItems is 60, so page 3 is requested;
                    // after that it is 75 and paging stops.
                    if (filter_limit == -1 && !loadingItems && downloadedItems < totalItems) {
                        currentPage++;
                        getData();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen leaves the current filter and rows as they are.
        if (requestCode == FILTER_REQUEST && resultCode == Activity.RESULT_OK){
            // These keys match the activity's FILTER_* string values; the date extras use the
            // activity's own constants because the fragment's date keys have different strings.
            filter_limit = data.getExtras().getInt(FILTER_LIMIT);
            filter_type = data.getExtras().getString(FILTER_TYPE);
            filter_alert = data.getExtras().getInt(FILTER_ALERT);
            dateFrom = data.getExtras().getLong(FiltroEventosCuentaActivity.FILTER_DATE_FROM);
            dateTo = data.getExtras().getLong(FiltroEventosCuentaActivity.FILTER_DATE_TO);

            filterName = data.getExtras().getString(FILTER_NAME);
            filterText.setText(filterName);

            reloadList();
        }
    }

    /**
     * Restarts from page 1 and shows an empty adapter at once, so the old rows disappear before
     * the new reply arrives; downloadedItems is reset when page 1 is parsed.
     */
    private void reloadList(){
        currentPage = 1;
        totalItems = 0;
        lista = new ArrayList<Evento>();
        listEventos.setAdapter(new EventoCuentaAdapter(getActivity(), lista, isReporteHistorico));
        getData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows are saved in the same shape as a server reply, so onViewCreated can parse
        // either one with Gson into EventosResult.
        EventosResult result = new EventosResult();
        result.setRows(lista);
        result.setTotal(totalItems);
        outState.putString(REST_RESPONSE, new Gson().toJson(result));
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putLong(TOTAL_ITEMS, totalItems);
        outState.putLong(DOWNLOADED_ITEMS, downloadedItems);
        outState.putInt(FILTER_LIMIT, filter_limit);
        outState.putString(FILTER_NAME, filterName);
        outState.putString(FILTER_TYPE, filter_type);
        outState.putInt(FILTER_ALERT, filter_alert);
        outState.putLong(DATE_FROM, dateFrom);
        outState.putLong(DATE_TO, dateTo);
        super.onSaveInstanceState(outState);
    }

    public void getData(){
        labelNoEvents.setVisibility(View.GONE);
        loadingItems = true;
        reintentarLayout.setVisibility(View.GONE);
        // Posted to the view's message queue, so the spinner is turned on even when this runs
        // before the layout is ready.
        swipeContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(true);
                    }
                }
        );
        String lastByCount = "&page=" + currentPage + "&start=0&limit=" + pageSize;
        if (filter_limit != -1){
            // A count filter always asks for page 1 with that limit, e.g. 20 gives
            // "&page=1&start=0&limit=20", and the scroll listener never asks for more.
            lastByCount = "&page=1&start=0&limit=" + filter_limit;
        }

        String datesParam = "";
        if (dateFrom != -1 && dateTo != -1){
            // The end bound keeps its time of day, so it is URI-encoded (the space and colons are
            // escaped); the start bound is sent as a date only.
            String dateToS = Uri.encode(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(dateTo));
            datesParam += "&FechaDesde=" + new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(dateFrom)
                    + "&FechaHasta=" + dateToS;
        }

        String alertParam = "";
        if (filter_alert != -1){
            alertParam = "&Alertas=" + filter_alert;
        }

        String typeParam = "";
        // A comma-separated list of type codes, e.g. "1,2", taken unchanged from the filter
        // screen.
        if (!filter_type.equals("")){
            typeParam = "&Tipos=" + filter_type;
        }

        // The account id and every optional filter parameter are joined into one string argument;
        // the sort JSON asks for the newest rec_tfechahora first.
        ServiceGenerator.getAssignService().getLastEvents("", id_cuenta + datesParam + alertParam + typeParam, "ASC" + lastByCount, "[{\"property\":\"rec_tfechahora\",\"direction\":\"DESC\"}]").enqueue(lastEventsCallback);
    }

    /**
     * A single callback instance handles every request; each reply is judged against the
     * currentPage value at the time it arrives.
     */
    Callback lastEventsCallback = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (loading != null)
                loading.setVisibility(View.GONE);
            loadingItems = false;
            // Retrofit gives a null body for replies that are not successful, and that case is
            // handled like a network failure.
            JsonObject jsonRespuesta = response.body();
            if (jsonRespuesta != null) {
                String result = jsonRespuesta.toString();
                restResponse = result;
                parseResponse(restResponse);
            }
            else {
                Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                swipeContainer.setRefreshing(false);
                // As after a parse failure, the next scroll to the end asks for the same page again.
                if (currentPage > 1)
                    currentPage--;
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // Reached on network or conversion errors; it does the same cleanup as the null-body
            // path, so loadingItems is cleared and a retry is possible.
            Log.e(TAG, "Error al bajar llave");
            if (loading != null)
                loading.setVisibility(View.GONE);
            loadingItems = false;
            Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
            swipeContainer.setRefreshing(false);
            if (currentPage > 1)
                currentPage--;
        }
    };

    void parseResponse(String response){
        try {
            EventosResult result = new Gson().fromJson(response, EventosResult.class);
            totalItems = result.getTotal();
            // Page 1 replaces the whole list and the adapter; later pages are appended through the
            // existing adapter.
            if (currentPage == 1) {
                lista = new ArrayList<Evento>(result.getRows());
                downloadedItems = lista.size();
                // Collects each day in the reply. The loop then inserts one header before the
                // first kept event of that day and removes the day from the set, so a day never
                // gets a second header.
                Set<String> days = new HashSet<String>();
                for (Evento e : lista){
                    days.add(e.getDay());
                }
                ListIterator<Evento> iterator = lista.listIterator();
                while (iterator.hasNext()) {
                    Evento e = iterator.next();
                    if (e.getWebCliente() == 1) {
                        if (days.contains(e.getDay())) {
                            // previous() moves back over e and add() inserts the header before it;
                            // the following next() returns e again, but its day is no longer in
                            // the set, so it is skipped.
                            iterator.previous();
                            iterator.add(new Evento(e.getFechaHora().getTime(), true));
                            days.remove(e.getDay());
                        }
                    } else {
                        // Rows whose web-client flag is not 1 are removed, so a day's header lands
                        // before its first remaining row rather than its first raw row.
                        iterator.remove();
                    }
                }

                listEventos.setAdapter(new EventoCuentaAdapter(getActivity(), lista, isReporteHistorico));
                if (result.getTotal() == 0)
                    labelNoEvents.setVisibility(View.VISIBLE);
            }
            else {
                EventoCuentaAdapter adapter = (EventoCuentaAdapter) listEventos.getAdapter();

                // Days already on screen get no new header. For example, if page 2 continues a day
                // that page 1 ended with, those rows join that day's group.
                Set<String> days = new HashSet<String>();
                for (Evento e : lista){
                    days.add(e.getDay());
                }
                List<Evento> toAdd;
                toAdd = new ArrayList<Evento>(result.getRows());
                // Counted before filtering, to match the server total, which includes rows that
                // are removed below.
                downloadedItems += toAdd.size();
                Set<String> newDays = new HashSet<String>();
                for (Evento e : toAdd){
                    if (!days.contains(e.getDay()))
                        newDays.add(e.getDay());
                }
                ListIterator<Evento> iterator = toAdd.listIterator();
                while (iterator.hasNext()) {
                    Evento e = iterator.next();
                    if (e.getWebCliente() == 1) {
                        if (newDays.contains(e.getDay())) {
                            iterator.previous();
                            iterator.add(new Evento(e.getFechaHora().getTime(), true));
                            newDays.remove(e.getDay());
                        }
                    } else {
                        iterator.remove();
                    }
                }
                for (Evento r : toAdd) {
                    adapter.add(r);
                    adapter.notifyDataSetChanged();
                }
            }
            swipeContainer.setRefreshing(false);
        }
        catch (Exception e){
            e.printStackTrace();
            currentPage--;
        }
    }
}
