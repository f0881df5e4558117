/*
 * Handles Firebase Cloud Messaging pushes. Data messages are dispatched on their "action" value:
 * new and cancelled assignments are posted to the default EventBus and shown as notifications, and
 * inbox messages become a notification that opens InboxActivity. Refreshed tokens are handed to
 * the RenvaTroApplication object. A second path runs tryLoginRF, then loginCallBack, then
 * logoutProcess: it stores selector token, account and smart-track ids in
 * SharedPreferencesRepository, tells the server the user logged out, then restarts SplashActivity
 * with objective-selection extras. The shared callback-state band lets loginCallBack act on one
 * response until logoutProcess clears the band again.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.MetadataHelper;
import com.renvatro.android.vigicontrol.features.assignmap.event.CancelledAsignEvent;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.home.event.NewAssignEvent;
import com.renvatro.android.vigicontrol.features.inbox.InboxActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.model.AccountObjective;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ObjectiveSwitchService;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Per-instance state is limited to the Retrofit service field; everything else is shared through
 * SharedPreferencesRepository and the object returned by RenvaTroApplication.getAppContext().
 */
public class RenvaTroMessagingService extends FirebaseMessagingService {
    /**
     * Log tag for message handling; onNewToken logs under the separate tag "PUSH" instead.
     */
    private static String TAG = "PUSH_SERVICE";
    /**
     * Stays null until logoutProcess runs with hayUnAwcc true, which rebuilds it from the clean
     * Retrofit client on every such call.
     */
    private ObjectiveSwitchService objectiveSwitchService = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);

            // Pushes with no action key, or with an action not matched below, are only logged.
            if (data.containsKey("action")) {
                String action = remoteMessage.getData().get("action");
                switch (action) {
                    // The animate flag is written first, then NewAssignEvent is posted, then the
                    // notification is shown; the flag stays set even if no EventBus subscriber is
                    // registered when the event is posted.
                    case "NEW_ASSIGN":
                        SharedPreferencesRepository.setAnimateAssignBtnHome(true);
                        EventBus.getDefault().post(new NewAssignEvent());
                        showNewAssignNotification();
                        break;
                    // Passes the whole data map so the notification can read both message_id and
                    // text.
                    case "INBOX_MESSAGE":
                        showNewMessaggeNotification(data);
                        break;
                    case "CANCEL_ASSIGN":
                        // If the push has no id_assign key, the event is built with null.
                        String modo = remoteMessage.getData().get("id_assign");
                        EventBus.getDefault().post(new CancelledAsignEvent(modo));
                        showCancelNotification();
                        break;
                    // UPDATE_LOGIN and LOGOUT are recognised but take no action in this handler.
                    case "UPDATE_LOGIN":
                        break;
                    case "LOGOUT":
                        break;
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; no notification is built from it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Tapping the notification opens SplashActivity, and the same pending intent is used as a
     * full-screen intent. It is posted under NEW_ASSIGN_NOTIF_ID, so a later new-assign push
     * replaces the shown one instead of adding a second.
     */
    private void showNewAssignNotification() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);

        // Request code 0 with no extras; FLAG_IMMUTABLE stops the system from filling in the
        // intent later.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        String contentText = RenvaTroApplication.getAppContext().getString(R.string.new_assign);
        String title = RenvaTroApplication.getAppContext().getString(R.string.app_name);

        final NotificationHelper notificationHelper = new NotificationHelper(this);
        // NotificationHelper supplies a builder already on its event channel and seeded with title
        // and text; the chain below sets the content text again.
        NotificationCompat.Builder builder = notificationHelper.getEventNotificationChannel(title, contentText);

        // The icon must be set before build(); the sound is the device's default notification
        // sound.
        builder.setSmallIcon(R.drawable.icon_tracking_notification)
                .setContentIntent(pending)
                .setFullScreenIntent(pending,true)
                .setSound(defaultSoundUri)
                .setShowWhen(true)
                .setContentText(contentText);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NotificationHelper.NEW_ASSIGN_NOTIF_ID, builder.build());
    }

    /**
     * Builds the inbox notification from the push's message_id and text values. Both are read by
     * key and are null when the key is missing.
     */
    private void showNewMessaggeNotification(Map<String, String> message){

        Intent intent = new Intent(getApplicationContext(), InboxActivity.class);
        // EXTRA_ID is sent as a String taken straight from the data map.
        intent.putExtra("EXTRA_ID", message.get("message_id"));

        // The stack holds only the inbox intent, because addNextIntent does not add parent
        // activities, so Back leaves the inbox.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT with request code 0 rewrites the extras of any pending intent
        // already issued. Tapping an older inbox notification then opens the latest message_id.
        // FLAG_IMMUTABLE is required for pending intents when targeting Android 12 or later.
        PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        String title = RenvaTroApplication.getAppContext().getString(R.string.app_name);
        final NotificationHelper notificationHelper = new NotificationHelper(this);
        // The builder is seeded with the new_message resource, but setContentText below replaces
        // that text with the push's "text" value.
        NotificationCompat.Builder builder = notificationHelper.getEventNotificationChannel(title, RenvaTroApplication.getAppContext().getString(R.string.new_message));

        // Unlike the other two notifications, this one sets PRIORITY_DEFAULT explicitly. The fixed
        // id 1110 means each inbox push replaces the previous inbox notification.
        builder.setSmallIcon(R.drawable.icon_messages)
                .setContentIntent(pending)
                .setFullScreenIntent(pending,true)
                .setSound(defaultSoundUri)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(message.get("text"));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1110, builder.build());

    }

    /**
     * No content intent is set, so tapping this notification opens nothing. It is posted under its
     * own CANCEL_ASSIGN_NOTIF_ID constant.
     */
    private void showCancelNotification() {

        String contentText = RenvaTroApplication.getAppContext().getString(R.string.cancel_assign);

        String title = RenvaTroApplication.getAppContext().getString(R.string.app_name);

        final NotificationHelper notificationHelper = new NotificationHelper(this);
        NotificationCompat.Builder builder = notificationHelper.getEventNotificationChannel(title, contentText);

        builder.setSmallIcon(R.drawable.icon_tracking_notification);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NotificationHelper.CANCEL_ASSIGN_NOTIF_ID,builder.build());
        
    }

    /**
     * Calls super, then stores the refreshed token on the application object; nothing here sends
     * the token to a server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("PUSH", "Refreshed token: " + token);
        // The cast requires getAppContext() to return a RenvaTroApplication; any other object
        // throws ClassCastException.
        RenvaTroApplication appContext = (RenvaTroApplication) RenvaTroApplication.getAppContext();
        appContext.setPushToken(token);
    }

    /**
     * Restarts SplashActivity after a local logout. The objective name and selector ids are read
     * before appContext.logout() runs, so the extras carry the values as they were before logout.
     */
    private void unLogueUser() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RenvaTroApplication appContext = (RenvaTroApplication) RenvaTroApplication.getAppContext();
        // Image assets are cleared and then loaded again, in that order.
        appContext.clearImageAssets();
        appContext.loadImageAssets();

        String NAME_OBJECTIVE = SharedPreferencesRepository.getObjectiveName();
        String ID_ACCOUNT_FOR_SELECTOR = SharedPreferencesRepository.getAccountIdForSelector();
        String ID_SMART_TRACK = SharedPreferencesRepository.getSmartTrackIdForSelector();

        appContext.logout();

        // Must not be null here, because equals is called on it; logoutProcess stores
        // "SINGLE_OBJECTIVE" under this key on its single-objective path.
        String isSingleObjective = SharedPreferencesRepository.getObjectives();

        // In single-objective mode the objective is marked selected and SplashActivity starts with
        // no extras. Any other value starts it with FLAG_SWITCH_OBJECTIVE_TYPE 1 and the saved
        // ids.
        if (isSingleObjective.equals("SINGLE_OBJECTIVE")) {
            SharedPreferencesRepository.setObjectiveSelected(true);
            startActivity(intent);

        } else {
            intent.putExtra("FLAG_SWITCH_OBJECTIVE_TYPE", 1)
                    .putExtra("OBJECTIVE_NAME", NAME_OBJECTIVE)
                    .putExtra("ACCOUNT_ID_FOR_SELECTOR", ID_ACCOUNT_FOR_SELECTOR)
                    .putExtra("ID_SMART_TRACK", ID_SMART_TRACK);

            startActivity(intent);
        }
    }

    /**
     * With hayUnAwcc true it fetches the dealer's accounts, stores them as objectives, sets
     * selection state, reports logout and restarts SplashActivity with switch extras. With false
     * it reports logout, switches to single-objective mode and restarts SplashActivity plainly.
     */
    private void logoutProcess(boolean hayUnAwcc) {

        List<AccountObjective> accountObjectives = new ArrayList<>();

        // Read once, before the asynchronous request; the callback sees these captured values, not
        // later preference changes.
        final String token = SharedPreferencesRepository.getTokenForSelector();
        final String accountId = SharedPreferencesRepository.getAccountIdForSelector();
        final String smartTrackId = SharedPreferencesRepository.getSmartTrackIdForSelector();

        if(hayUnAwcc){
            // The tip_ntipo resource is inserted without quotes, so its text must itself be a
            // valid JSON value for the filter to parse.
            String filterAccounts = "[{\"property\":\"cue_nparticion\",\"value\":\"0\"},{\"property\":\"tip_nTipo\",\"value\":" + getString(R.string.tip_ntipo) + "}]";

            objectiveSwitchService = RetrofitClient.getCleanClient().create(ObjectiveSwitchService.class);
            Call<JsonObject> getAccountsCall = objectiveSwitchService.getAccountByDealer(token, filterAccounts);

            getAccountsCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    JsonArray accesoProviderJSON = null;
                    // Only HTTP 200 is processed; any other code just logs the error body when
                    // there is one, with no retry.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            // getAsJsonArray returns null when "rows" is absent, which the loop
                            // below treats as an empty array.
                            accesoProviderJSON = response.body().getAsJsonArray("rows");
                        }

                        // Each row is read as an object with string fields cue_iid, cue_cnombre
                        // and cue_cLatLng, in that order.
                        for (JsonElement json_element : accesoProviderJSON != null ? accesoProviderJSON : new JsonArray()) {
                            JsonObject jsonObject = json_element.getAsJsonObject();
                            String cue_iid = jsonObject.get("cue_iid").getAsString();
                            String cue_cnombre = jsonObject.get("cue_cnombre").getAsString();
                            String cue_cLatLng = jsonObject.get("cue_cLatLng").getAsString();

                            AccountObjective accountObjective = new AccountObjective(cue_iid, cue_cnombre, cue_cLatLng);
                            accountObjectives.add(accountObjective);
                        }

                        if (accountObjectives != null && accountObjectives.size() > 0) {
                            LogRepository.addLog("Objetivos encontrados");
                        } else {
                            LogRepository.addLog("Sin objetivos asociados");
                        }

                        RenvaTroApplication appContext = (RenvaTroApplication) RenvaTroApplication.getAppContext();
                        // String.valueOf writes the array's JSON text; when rows was absent it
                        // stores the text "null".
                        appContext.setObjectives(String.valueOf(accesoProviderJSON));

                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        appContext.setHasAwcc(true);

                        // Selection defaults to true and becomes false only for more than one
                        // account: 0 or 1 rows leave it true, 3 rows set it false.
                        SharedPreferencesRepository.setObjectiveSelected(true);

                        if (accountObjectives.size() > 1) {
                            SharedPreferencesRepository.setObjectiveSelected(false);
                        }

                        String name = SharedPreferencesRepository.getNameForSelector().toUpperCase();
                        // Clearing the band here lets loginCallBack process its next response.
                        SharedPreferencesRepository.setCallbackStateBand(false);
                        // getUser_2() must be non-null; loginCallBack checks this before it calls
                        // logoutProcess.
                        appContext.notifyUserLogout(name, (appContext.getUser_2().getNumericId()), new SendPacketServiceListener() {
                            @Override
                            public void onSendProgress(int progress) {

                            }

                            // Only after the logout packet is sent are the ids read, the session
                            // cleared and SplashActivity started with the objective-switch extras.
                            @Override
                            public void onSendComplete(String to, long messageId, String messageData) {
                                String NAME_OBJECTIVE = SharedPreferencesRepository.getObjectiveName();
                                String ID_ACCOUNT_FOR_SELECTOR = SharedPreferencesRepository.getAccountIdForSelector();
                                String ID_SMART_TRACK = SharedPreferencesRepository.getSmartTrackIdForSelector();

                                appContext.logout();

                                appContext.setObjectiveSelected(false);

                                intent.putExtra("FLAG_SWITCH_OBJECTIVE_TYPE", 1)
                                        .putExtra("OBJECTIVE_NAME", NAME_OBJECTIVE)
                                        .putExtra("ACCOUNT_ID_FOR_SELECTOR",ID_ACCOUNT_FOR_SELECTOR)
                                        .putExtra("ID_SMART_TRACK", ID_SMART_TRACK);
                                startActivity(intent);
                            }

                            // On a failed send nothing happens: the user is not logged out and
                            // SplashActivity is not started.
                            @Override
                            public void onSendFailed(String arg1, long arg2) {

                            }
                        });
                    } else if (response.errorBody() != null) {
                        try {
                            Log.e("SelectAccount", response.errorBody().string());
                        } catch (IOException e) {
                            Log.e("SelectAccount", "Unable to read error body", e);
                        }
                    }
                }

                // A network failure only shows the connection-error toast; the band stays as it
                // was and no logout follows.
                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            // Single-objective path: no accounts request, only the logout packet followed by the
            // local reset.
            String name = SharedPreferencesRepository.getNameForSelector().toUpperCase();
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SharedPreferencesRepository.setCallbackStateBand(false);
            RenvaTroApplication appContext = (RenvaTroApplication) RenvaTroApplication.getAppContext();
            appContext.notifyUserLogout(name, (appContext.getUser_2().getNumericId()), new SendPacketServiceListener() {
                @Override
                public void onSendProgress(int progress) {

                }

                @Override
                public void onSendComplete(String to, long messageId, String messageData) {
                    // Writes SINGLE_OBJECTIVE both to preferences and to the application object;
                    // unLogueUser checks the preference value.
                    appContext.logout();
                    appContext.setObjectiveSelected(true);
                    SharedPreferencesRepository.setObjetives("SINGLE_OBJECTIVE");
                    RenvaTroApplication.getAppContext().setObjectives("SINGLE_OBJECTIVE");
                    startActivity(intent);
                }

                @Override
                public void onSendFailed(String arg1, long arg2) {

                }
            });
        }
    }

    //region callBack

    Callback loginCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {

            // While the band is true, any later responses are ignored until logoutProcess sets it
            // back to false.
            if (SharedPreferencesRepository.getCallbackStateBand()) {
                return;
            }

            // The band is set before the status check and parsing, so a non-200 response or a
            // JSONException also leaves it true.
            SharedPreferencesRepository.setCallbackStateBand(true);

            if (response.code() == 200) {
                JSONObject jsonObject = null;
                Login login = null;

                try {
                    Gson gson = new Gson();
                    if (response.body() != null) {
                        // Gson turns the body back into JSON text so org.json can parse it into
                        // the JSONObject that Login takes.
                        jsonObject = new JSONObject(gson.toJson(response.body()));
                        login = new Login(jsonObject);
                    }

                    // Without a current user, no selector values are stored and logoutProcess is
                    // not called, but metadata is still processed below.
                    if (login != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
                        RenvaTroApplication appContext = (RenvaTroApplication) RenvaTroApplication.getAppContext();
                        appContext.clearImageAssets();
                        appContext.loadImageAssets();

                        if (login.getUserToken() != null) {
                            boolean isFirstTimeLoginWithObjectives;
                            // Example: an empty token or one equal to AppParams.OAUTH gives false
                            // and the single-objective path; any other token gives true and the
                            // accounts request.
                            if (!login.getUserToken().isEmpty() && !login.getUserToken().equals(AppParams.OAUTH)) {
                                isFirstTimeLoginWithObjectives = true;
                            } else {
                                isFirstTimeLoginWithObjectives = false;
                            }

                            // These must be stored before logoutProcess, which reads them back
                            // from preferences.
                            SharedPreferencesRepository.setTokenForSelector(login.getUserToken());
                            SharedPreferencesRepository.setAccountIdForSelector(login.getAccountId());
                            SharedPreferencesRepository.setSmartTrackIdForSelector(login.getSmartTrackId());

                            logoutProcess(isFirstTimeLoginWithObjectives);
                        }

                    }

                    // Runs for every 200 response parsed without a JSONException, whether or not
                    // the login branch above ran.
                    MetadataHelper metadataHelper = new MetadataHelper(RenvaTroMessagingService.this, true, null);
                    if (response.body() == null || !metadataHelper.processLoginResponse(response.body())) {
                        LogRepository.addLog("Unallocated account, contact your provider.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogRepository.addLog(e.getMessage());

                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("Unable to connect to the server, contact your provider.");
        }
    };

    /**
     * Sends the login-config request only when the application has an IP; otherwise nothing is
     * sent. The call runs asynchronously and its result goes to loginCallBack. An
     * IllegalArgumentException while building the service or the call is logged instead of being
     * thrown.
     */
    void tryLoginRF() {
        try {
            LoginServiceRF client = ServiceGenerator.getLoginServiceRF();
            if (RenvaTroApplication.getAppContext().getIp() != null) {
                Call<Object> loginCall = client.getLoginConfig(HomeActivity.getJsonConfig(this));
                loginCall.enqueue(loginCallBack);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogRepository.addLog(e.getMessage());
        }
    }
    //endregion
}
