/*
 * Fetches checkpoints, rounds and round planning from the server for the current account. It
 * stores the checkpoints on the application object and schedules start-of-round alarms for planned
 * rounds due later today. Each request URL is built from the application's protocol, host, port
 * and a REST path, followed by a URL-encoded JSON filter list. Responses arrive asynchronously
 * through HttpRequestListener callbacks and are read from a "rows" array. get() runs the
 * checkpoint and planning fetches only when a user is set.
 */
package com.renvatro.android.vigicontrol.features.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Base64;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckpointsDao {

    private Context context;
    private final String TAG = "CheckpointsDao";
    public static int ALARM_CODE = 9898;

    public CheckpointsDao(Context context) {
        this.context = context;
    }

    /**
     * Both requests are asynchronous, so this returns before either response arrives. Errors while
     * building the URLs are caught and logged here.
     */
    public void get(){
        try {
            if(RenvaTroApplication.getAppContext().getUser_2()!=null) {
                getCheckpoint();
                getPlaning();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void getCheckpoint(){
        // The filter selects rows whose cue_iid equals the account id. For example, account 7
        // gives [{"property":"cue_iid","value":7}] before encoding.
        String url = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                RenvaTroApplication.getAppContext().getIp() + ":" +
                RenvaTroApplication.getAppContext().getPort() +
                AppParams.REST_CHECKPOINTS
                + Uri.encode("[{\"property\":\"cue_iid\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "}]");

        Log.i(TAG, url);

        HttpRequestListener httpRequestListener = new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String result) {
                // The body is parsed whatever the success flag says. Any JSON or number error
                // drops the whole batch, and the stored checkpoints stay as they were.
                try {
                    Log.i("CHECKPOINTS", result);
                    ArrayList<CheckpointLegacy> checks = new ArrayList<>();
                    JSONArray contacts = new JSONObject(result).getJSONArray("rows");
                    for (int i = 0; i < contacts.length(); i++) {
                        // Each row's string fields are trimmed. The type and tolerance fields
                        // arrive as strings and are parsed to ints. The fourth argument is always
                        // 0.
                        CheckpointLegacy ch = new CheckpointLegacy(contacts.getJSONObject(i).getString("chp_idKey").trim(),
                                contacts.getJSONObject(i).getString("zon_cdescripcion").trim(),
                                Integer.parseInt(contacts.getJSONObject(i).getString("chp_nTipo")),
                                0,
                                Integer.parseInt(contacts.getJSONObject(i).getString("chp_iTolerancia")),
                                contacts.getJSONObject(i).getString("chp_cReference").trim());

                        checks.add(ch);
                    }

                    // Replaces the application's checkpoint list as a whole rather than merging.
                    RenvaTroApplication.getAppContext().setCheckpoints(checks);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onProgressUpdated(int progress) {

            }
        };
        HttpGetRequest getRequest = new HttpGetRequest(url, httpRequestListener);
        getRequest.execute();
    }


    public void getRoutes() {
        final HashMap<String, String> routesHash = new HashMap<>();

        // Filters by account and by the current user's id and appends a timestamp parameter.
        // getUser_2() must be non-null here.
        String url = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                RenvaTroApplication.getAppContext().getIp() + ":" +
                RenvaTroApplication.getAppContext().getPort() +
                AppParams.REST_ROUNDS
                + Uri.encode("[{\"property\":\"cuentaId\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "},{\"property\":\"userId\",\"value\":\"" + RenvaTroApplication.getAppContext().getUser_2().getId() +"\"}]") +
                Utils.getTimeStampParam(false);

        Log.i(TAG, url);

        ToolBox.getLogDateString();
        // The query is logged Base64-encoded rather than as plain text.
        LogRepository.addLog("Rounds query: " + Base64.encodeBytes(url.getBytes()));

        HttpRequestListener httpRequestListener = new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String result) {
                if (success) {
                    try {

                        JSONArray rows = new JSONObject(result).getJSONArray("rows");
                        ArrayList<String> routeIds = new ArrayList<>();

                        for (int i = 0; i < rows.length(); i++) {
                            String userId = rows.getJSONObject(i).optString("userId", "0");

                            // A user who is not a superior keeps only rows assigned to them or to
                            // userId "0" (also the default when the field is missing). Only those
                            // rows go into routesHash. A superior keeps every row's id.
                            if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType()!= Constants.USER_TYPE_SUPERIOR) {
                                if (userId.equals(RenvaTroApplication.getAppContext().getUser_2().getId()) || userId.equals("0")) {
                                    routeIds.add(rows.getJSONObject(i).optString("Id", "0"));
                                    routesHash.put(rows.getJSONObject(i).optString("Id", "0"), rows.getJSONObject(i).toString());
                                }
                            } else {
                                routeIds.add(rows.getJSONObject(i).optString("Id", "0"));
                            }

                        }

                        if (routeIds.size() > 0) {
                            TextUtils.join(",", routeIds);
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onProgressUpdated(int progress) {

            }
        };

        HttpGetRequest httpGetRequest = new HttpGetRequest(url, httpRequestListener);
        httpGetRequest.execute();
    }

    /**
     * Downloads the round planning and sets one alarm for each planned round that starts later
     * today. getUser_2() must be non-null, as the URL uses its id.
     */
    public void getPlaning() {

        String url = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                RenvaTroApplication.getAppContext().getIp() + ":" +
                RenvaTroApplication.getAppContext().getPort() +
                AppParams.REST_ROUNDS_PLANNING
                + Uri.encode("[{\"property\":\"cuentaId\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() +
                "},{\"property\":\"userId\",\"value\":\"" + RenvaTroApplication.getAppContext().getUser_2().getId() + "\"}]") +
                Utils.getTimeStampParam(false);

        Log.i(TAG, url);

        ToolBox.getLogDateString();
        LogRepository.addLog("getPlaning: " + Base64.encodeBytes(url.getBytes()));

        HttpRequestListener httpRequestListener = new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String result) {
                if (success) {
                    try {
                        Log.i(TAG, result);

                        JSONArray rows = new JSONObject(result).getJSONArray("rows");

                        for (int i = 0; i < rows.length(); i++) {
                            rows.getJSONObject(i).optString("routeId", "0");
                            // Missing fields default to "0".
                            String starthour = rows.getJSONObject(i).optString("starthour", "0");
                            String startminute = rows.getJSONObject(i).optString("startminutes", "0");
                            String dayofweek = rows.getJSONObject(i).optString("dayofweek", "0");
                            String dayofmonth = rows.getJSONObject(i).optString("dayofmonth", "0");
                            String programtype = rows.getJSONObject(i).optString("programtype", "0");

                            String name = rows.getJSONObject(i).optString("name", "0");

                            int hour = 0;
                            int min = 0;
                            int day = 0;
                            int dayMonth = 0;
                            int program = 0;

                            // All five fields are parsed in one try block, so one bad value leaves
                            // it and every later field at 0. For example, a non-numeric
                            // startminutes leaves min, day, dayMonth and program at 0. Program 0
                            // matches no case, so that row sets no alarm.
                            try {
                                hour = Integer.parseInt(starthour);
                                min = Integer.parseInt(startminute);
                                day = Integer.parseInt(dayofweek);
                                dayMonth = Integer.parseInt(dayofmonth);
                                program = Integer.parseInt(programtype);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Starts from the current time, so every check below is against today.
                            Calendar calendar = Calendar.getInstance();
                            boolean addRoundRoute = false;

                            // 1: every day, 2: weekdays, 3: given day of week, 4: given day of month
                            switch (program) {
                                case 1: {
                                    addRoundRoute = true;
                                    break;
                                }
                                case 2: {
                                    // Type 2 matches Monday to Friday only.
                                    addRoundRoute = isDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
                                    break;
                                }
                                case 3: {
                                    // Type 3 compares with the server's day, where 0 is Sunday and
                                    // 6 is Saturday.
                                    addRoundRoute = calendar.get(Calendar.DAY_OF_WEEK) == getDayOfWeek(day);
                                    break;
                                }
                                case 4: {
                                    // Type 4 needs an exact day-of-month match, so day 31 never
                                    // fires in a 30-day month.
                                    addRoundRoute = calendar.get(Calendar.DAY_OF_MONTH) == dayMonth;
                                    break;
                                }
                            }

                            if (addRoundRoute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);

                                Log.i(TAG,"Setting alarm to " + starthour + ":" +  startminute);

                                LogRepository.addLog("Setting alarm for route " + name + " to " + starthour + ":" +  startminute);

                                Bundle bundle = new Bundle();
                                bundle.putString("Name", name);
                                // "when" holds the round start, not the alarm time, so the
                                // receiver can show the minutes still left before the start.
                                bundle.putLong("when", calendar.getTimeInMillis());

                                // Rounds that already started today are skipped. Otherwise the
                                // alarm moves earlier by the configured lead minutes. For example,
                                // a 14:30 start with a 15-minute lead rings at 14:15, and the
                                // notification says 15 minutes.
                                if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                                    calendar.add(Calendar.MINUTE, -SharedPreferencesRepository.getTiempoPrevioRonda());
                                    // The request code is 1200 plus the row index. Reloading the
                                    // planning replaces alarms at the same index, but an alarm at
                                    // an index the new list no longer reaches is not cancelled
                                    // here.
                                    AlarmReceiver.setAlarm(bundle, calendar.getTimeInMillis(), i +  AlarmReceiver.ALARM_ROUND_BASE, AlarmReceiver.ACTION_ALARM_ROUTES);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "getPlaning: unable to parse response", e);
                    }
                }
            }

            @Override
            public void onProgressUpdated(int progress) {

            }
        };

        HttpGetRequest httpGetRequest = new HttpGetRequest(url, httpRequestListener);
        httpGetRequest.execute();
    }

    /**
     * Maps the server's 0–6 (Sunday to Saturday) to Calendar constants. Any other value returns 0,
     * which equals no Calendar day, so a type 3 row with such a day never matches.
     */
    private int getDayOfWeek(int day) {
        switch (day) {
            case 0: {
                return Calendar.SUNDAY;
            }
            case 1: {
                return Calendar.MONDAY;
            }
            case 2: {
                return Calendar.TUESDAY;
            }
            case 3: {
                return Calendar.WEDNESDAY;
            }
            case 4: {
                return Calendar.THURSDAY;
            }
            case 5: {
                return Calendar.FRIDAY;
            }
            case 6: {
                return Calendar.SATURDAY;
            }
        }
        return 0;
    }

    /**
     * True only for Monday to Friday.
     */
    private boolean isDayOfWeek(int day) {
        switch (day) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY: {
                return true;
            }
            case Calendar.SATURDAY:
            case Calendar.SUNDAY: {
                return false;
            }
        }
        return false;
    }
}
