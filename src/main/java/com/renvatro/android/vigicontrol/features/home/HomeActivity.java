/*
 * Runs the guard's home screen, where long presses raise a panic alarm, send a man-alive
 * confirmation, check in round arrivals and departures, file incident reports and look up assigns.
 * A side drawer and a shift-end container lead to settings, messages, target change and logout. A
 * round check-in first gets a code by QR scan, NFC or beacon, then asks the presenter for a single
 * location fix, and that fix's callback calls sendRound, which a dead time throttles. Man-alive,
 * round and report events go out as JSON packets through queues created on SendPacketService, and
 * their send listeners put the buttons back. Button visibility, titles and enabled state are read
 * again from the stored JSON config on every resume and on every update-UI bus event.
 */
package com.renvatro.android.vigicontrol.features.home;

import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.MetadataHelper;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.alerts.AlertsActivity;
import com.renvatro.android.vigicontrol.features.assign.AssignActivity;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assignmap.AssignMapActivity;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CancelAlarmDialog;
import com.renvatro.android.vigicontrol.features.dialogs.CheckpointDialog;
import com.renvatro.android.vigicontrol.features.dialogs.DialogListener;
import com.renvatro.android.vigicontrol.features.dialogs.ManualCpActivity;
import com.renvatro.android.vigicontrol.features.dialogs.RoundChooserDialog;
import com.renvatro.android.vigicontrol.features.dialogs.RoundChooserDialogListener;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.home.event.NewAssignEvent;
import com.renvatro.android.vigicontrol.features.inbox.InboxActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.login.LoginViewContract;
import com.renvatro.android.vigicontrol.features.dialogs.NfcDialog;
import com.renvatro.android.vigicontrol.features.offlineevents.OfflineEventsActivity;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity;
import com.renvatro.android.vigicontrol.features.settings.SettingsActivity;
import com.renvatro.android.vigicontrol.features.settings.round.ViewRoundsActivity;
import com.renvatro.android.vigicontrol.features.targetchange.TargetActivity;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.model.GenericEvent;
import com.renvatro.android.vigicontrol.model.Login.AuthResponse;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.model.User;
import com.renvatro.android.vigicontrol.model.UserAccount;
import com.renvatro.android.vigicontrol.model.UserLogin;
import com.renvatro.android.vigicontrol.networking.glide.GlideApp;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.LoginService;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveWrapper;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;
import com.renvatro.android.vigicontrol.utils.Injection;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import bratania.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers with HomePresenter through takeView and implements the view contract's callbacks
 * (navigation, assign badge, loader, toasts, picture result), which the presenter uses to report
 * back. It also takes login-screen callbacks and image-download completion. Most behaviour depends
 * on state held by the application object and SharedPreferencesRepository, not on this class
 * alone.
 */
public class HomeActivity extends RenvaTroActivity implements LoginViewContract, ImageDownloadAsyncTaskListener, HomeViewContract {

    /**
     * Possible values of mRoundType. sendRound switches on them to choose arrival or departure and
     * which argument slot of sendRoundAlarm carries the scanned code, the NFC code or the beacon.
     */
    public static final String ROUND_QR_CODE = "ROUND_QR_CODE";
    public static final String ROUND_NFC = "ROUND_NFC";
    public static final String ROUND_MANUAL_ARRIVAL = "ROUND_MANUAL_ARRIVAL";
    public static final String ROUND_MANUAL_DEPARTURE = "ROUND_MANUAL_DEPARTURE";
    public static final long SEND_ROUND_DEAD_TIME = 20000L; // ms of dead time between rounds
    public static final String TAG = "@_HomeActivity";
    /**
     * Request codes that onActivityResult routes. REQ_ENTER_PATTERN returns from the man-alive
     * lock pattern screen, and SELFIE_END results go straight to the presenter.
     */
    private static final int REQ_ENTER_PATTERN = 2;
    private static final int SELFIE_END = 203;
    /**
     * Passed to the presenter's getAssigns when the assign button is long-pressed. updateUI passes
     * -1 instead.
     */
    public static final int CALLING_FROM_BTN_ASSIGNS = 201;
    public static int NFC_REQUEST = 1;
    public static int SETTINGS_ACTIVITY_REQ = 1002;
    /**
     * Handed to getAssigns on each updateUI. navigateToAssign sets it to false, so once the screen
     * has opened an assign, later resumes pass false.
     */
    private boolean mNavigateAutomatically = true;
    /**
     * Holds the last QR contents or NFC code read in onActivityResult. sendRound reads it when the
     * location fix arrives, so it must be set before location updates start.
     */
    private String mCurrentResultRoundCode = null;
    /**
     * An empty string means no beacon. onSendRoundAlarm overwrites it only when
     * BeaconTrackingService has a beacon, so otherwise it keeps the value from an earlier call.
     */
    private String mCurrentBeacon = "";
    private String mRoundType;
    private ImageView iconManAlive;
    private RelativeLayout layoutIconManAlive;
    private RelativeLayout layoutTextManAlive;
    private TextView textViewSos;
    private TextView textViewNews;
    private TextView textViewAssign;
    private TextView textViewRound;
    private TextView textViewFinishShift;
    private TextView textViewRoutes;
    private TextView textViewManAlive;
    private TextView labelGuardUsername;
    private ImageView btnNavView;
    private DrawerLayout drawerLayout;
    private RecyclerView listNavView;
    private ImageView imgNavLogo;
    private ImageView imgBadgePendingAssigns;
    private RelativeLayout buttonSos;
    private RelativeLayout buttonManAlive;
    private RelativeLayout buttonRoundMap;
    private RelativeLayout buttonRoundNews;
    private RelativeLayout buttonRound;
    private RelativeLayout buttonAssign;
    private RelativeLayout contenedorRonda;
    private RelativeLayout contenedorTasks;
    private RelativeLayout contenedorTimer;
    private RelativeLayout rlSeparador;
    private RelativeLayout layoutIconAssign;
    private RelativeLayout layoutTextAssign;
    private NavigationView navigationView;
    private HomeActivityDrawerAdapter adapter;
    private ArrayList<UserAccount> userAccounts = new ArrayList<>();
    private LoginServiceRF loginServicePhoto = null;
    private LoginServiceRF loginService = null;
    /**
     * Name of the alarm being raised. Each long-press handler overwrites it, and it appears in log
     * lines, the alarm map intent and man-alive logs. updateUI resets it to SOS.
     */
    private String alarm = Constants.SOS;
    private Location lastLocation;
    /**
     * True from the moment a man-alive packet is built until its send completes or fails. While it
     * is true, a new long press only shows a toast.
     */
    private boolean sendingManAlive;
    /**
     * Starts at Long.MIN_VALUE, so the first dead-time comparison in the location callback always
     * passes and the first round is sent.
     */
    private long lastTimeSendRound = Long.MIN_VALUE;
    private Dialog dialogCancelAlarm;
    private Dialog dialogRoundChooserAlarm;
    private Dialog dialogGps;
    private Dialog dialogUnallocatedDialog;
    private Login login;
    private String userName;
    private String password;

    private Dialog dialogTimer;
    /**
     * Runs on the looper of the thread that built the activity, which is the main thread. That is
     * how the background Timer from startManAliveTimer can safely reset the man-alive icon,
     * animation and button states once the delay ends.
     */
    final Handler manAliveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopManAliveAnimation();
            iconManAlive.setImageResource(R.drawable.presencia_disabled);

            // enable buttons (news and round)
            buttonManAlive.setLongClickable(false);
            setButtonsStatus(true);

            if (manAliveTimer != null) {
                manAliveTimer.cancel();
            }
        }
    };
    /**
     * Set by the shift-end confirmation. BackToSplash reads them for the logout packet, and
     * onPictureTaked reads the name after a selfie.
     */
    long lastUserId;
    String lastUserName;
    String lastUserPass;
    int pendingRetries;
    private LoginService mLoginService;
    private PictureWrapper mPictureHelper;
    /**
     * Reacts to man-alive broadcasts while registered, between updateUI and onPause. ENABLE
     * re-runs checkManAlive, which turns the button on only inside an active window. DISABLE puts
     * the screen back to its idle state.
     */
    private BroadcastReceiver manAliveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.renvatro.android.cleanapp.MAN_ALIVE_ENABLE_BUTTON":
                    Log.i(TAG, "RecibidoBroadcast Enable button");
                    checkManAlive();
                    break;
                case "com.renvatro.android.cleanapp.MAN_ALIVE_DISABLE_BUTTON":
                    Log.i(TAG, "RecibidoBroadcast Disable button");
                    stopManAliveAnimation();
                    iconManAlive.setImageResource(R.drawable.presencia_disabled);
                    buttonManAlive.setLongClickable(false);
                    setButtonsStatus(true);
                    break;
            }
        }
    };
    /**
     * Ids of the packet queues created in onCreate. The man-alive packet goes to the first, and
     * rounds and reports go to the round queue.
     */
    private long manAliveQueueId;
    private Timer manAliveTimer;
    private final int TOTAL_RETRIES = 1;
    private Call<AuthResponse> callAuthenticate = null;
    private List<HomeActivityDrawerItem> listNav;
    /**
     * Set only by the drawer's target-change confirmation. After a selfie, onPictureTaked checks
     * it to open TargetActivity instead of going back to the splash screen.
     */
    private boolean targetChange = false;
    private long roundQueueId;
    private long assignQueueId;
    private HomePresenter mPresenter;
    /**
     * Drawer item ids match the ids given in setUpNavigationView: 0 extra alerts, 1 call, 2
     * settings (its result recreates the screen), 3 inbox, 4 target change, 5 offline events.
     */
    private HomeActivityDrawerAdapter.NavigationMenuListener listener = new HomeActivityDrawerAdapter.NavigationMenuListener() {
        @Override
        public void onMenuItemClick(HomeActivityDrawerItem item) {
            switch (item.getId()) {
                case 0:
                    startActivity(new Intent(HomeActivity.this, AlertsActivity.class));
                    break;
                case 1:
                    callContact();
                    break;
                case 2:
                    startActivityForResult(new Intent(HomeActivity.this, SettingsActivity.class), SETTINGS_ACTIVITY_REQ);
                    break;
                case 3:
                    startActivity(new Intent(HomeActivity.this, InboxActivity.class));
                    break;
                case 4:
                    // Target change needs confirmation. Yes sets targetChange and then logs out.
                    // No only cancels the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage(getText(R.string.message_targets)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            targetChange = true;
                            logout();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                case 5:
                    startActivity(new Intent(HomeActivity.this, OfflineEventsActivity.class));
                    break;
            }
            // Runs after any item, including ids that no case handles, so the drawer always
            // closes.
            drawerLayout.closeDrawer(navigationView);
        }
    };
    /**
     * The presenter's LocationTimeWrapper calls this. All three outcomes stop updates, so each
     * check-in uses one fix, and then they apply the same dead-time rule before sendRound.
     */
    private MyLocationCallback mMyLocationCallback = new MyLocationCallback() {
        @Override
        public void onLocationResult(Location location) {
            lastLocation = location;
            if (mPresenter != null) {
                mPresenter.stopLocationUpdates();
            }
            // Example: last round sent at 100000 ms and fix at 115000 ms gives a limit of 95000,
            // and 100000 is not below it, so nothing is sent and the loader hides. A fix at 121000
            // ms gives a limit of 101000, so the round is sent.
            long deadTimeLimit = System.currentTimeMillis() - SEND_ROUND_DEAD_TIME;
            if (lastTimeSendRound < deadTimeLimit) {
                Log.d(TAG, "Send Round location " + location.getLatitude() + ";" + location.getLongitude());
                sendRound(location);
            } else {
                Log.d(TAG, "Can't send round arrival on dead time");
                hideLoading();
            }
        }

        @Override
        public void onLocationError() {
            if (mPresenter != null) {
                mPresenter.stopLocationUpdates();
            }
            long deadTimeLimit = System.currentTimeMillis() - SEND_ROUND_DEAD_TIME;
            if (lastTimeSendRound < deadTimeLimit) {
                Log.d(TAG, "Send Round location on Error");
                // A null location makes sendRound fall back to the GPS provider's last known
                // location.
                sendRound(null);
            } else {
                Log.d(TAG, "Can't send round arrival on dead time");
                hideLoading();
            }
        }

        @Override
        public void onLocationTimeout() {
            if (mPresenter != null) {
                mPresenter.stopLocationUpdates();
            }
            long deadTimeLimit = System.currentTimeMillis() - SEND_ROUND_DEAD_TIME;
            if (lastTimeSendRound < deadTimeLimit) {
                Log.d(TAG, "Send Round location on Error");
                // A timeout is handled like an error: a null location goes to sendRound when
                // outside the dead time.
                sendRound(null);
            } else {
                Log.d(TAG, "Can't send round arrival on dead time");
                hideLoading();
            }
        }
    };

    /**
     * Logout for the target-change path. The loader stays visible until the logout packet's send
     * listener answers, and the next screen opens only on success.
     */
    private void logout() {
        showLoading();

        User u = RenvaTroApplication.getAppContext().getUser_2();
        // When no user is loaded, the stored last user name and id identify the logout instead.
        String lastUserName = u == null ? SharedPreferencesRepository.getLastUserName() : u.getUser();
        long userId = u == null ? SharedPreferencesRepository.getLastUserID() : u.getNumericId();

        RenvaTroApplication.getAppContext().notifyUserLogout(lastUserName, userId, new SendPacketServiceListener() {
            @Override
            public void onSendProgress(int progress) {

            }

            @Override
            public void onSendFailed(String strPacket, long queueId) {
                // On failure only the loader is hidden, so the user stays here logged in and can
                // try again.
                hideLoading();
            }

            @Override
            public void onSendComplete(String strPacket, long queueId, String response) {

                // A user whose account metadata asks for a selfie goes through the photo flow
                // first, and onPictureTaked later opens TargetActivity because targetChange is
                // set.
                if (isUserSelfieRequired(lastUserName)) {
                    dialogSelfie();
                } else {
                    // The target selector gets the stored selector token, account and tracking ids
                    // plus the current credentials, and this screen finishes so that back does not
                    // return to it.
                    Intent intent = new Intent(HomeActivity.this, TargetActivity.class);
                    intent.putExtra(TargetActivity.EXTRA_USER_TOKEN, SharedPreferencesRepository.getTokenForSelector());
                    intent.putExtra(TargetActivity.EXTRA_ACCOUNT_ID, SharedPreferencesRepository.getAccountIdForSelector());
                    intent.putExtra(TargetActivity.EXTRA_ACCOUNT_NAME, SharedPreferencesRepository.getNameForSelector());
                    intent.putExtra(TargetActivity.EXTRA_SMARTTRACK_ID, SharedPreferencesRepository.getSmartTrackIdForSelector());

                    intent.putExtra(TargetActivity.USER_NAME, lastUserName);
                    intent.putExtra(TargetActivity.USER_PASS, RenvaTroApplication.getAppContext().getUser_2().getPass());

                    startActivity(intent);
                    finish();
                }
            }
        });

    }


    /**
     * Handles the login-config request sent by tryLoginRF. Only HTTP 200 is processed, and any
     * other code or a transport failure only adds a log line.
     */
    retrofit2.Callback loginCallBack = new retrofit2.Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            Boolean success = false;
            if (response.code() == 200) {
                // MetadataHelper stores the login metadata. When the body is null or processing
                // fails, the account counts as unallocated and the blocking dialog finishes this
                // screen once accepted.
                MetadataHelper metadata = new MetadataHelper(HomeActivity.this, true, HomeActivity.this);

                if (response.body() != null && metadata.processLoginResponse(response.body())) {
                    Log.i(TAG, "Se obtuvo la metadata");
                } else {
                    LogRepository.addLog("Unallocated account, contact your provider.");
                    showUnallocatedDialog();
                }
                Gson g = new Gson();
                JSONObject obj = null;
                try {
                    if (response.body() != null) {
                        // Gson writes the body back to JSON so the org.json-based Login
                        // constructor can read it.
                        obj = new JSONObject(g.toJson(response.body()));
                        Login loginProf = new Login(obj);
                        if (loginProf.getUserToken() != null) {
                            // An empty token or one equal to AppParams.OAUTH turns off target
                            // selection, and any other token turns it on. A null token leaves the
                            // earlier setting unchanged. The flag decides whether the drawer
                            // offers "my targets".
                            if (loginProf.getUserToken().isEmpty() || loginProf.getUserToken().equals(AppParams.OAUTH)) {
                                RenvaTroApplication.getAppContext().setHasAwcc(false);
                            } else {
                                RenvaTroApplication.getAppContext().setHasAwcc(true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                LogRepository.addLog("Unable to connect to the server, contact your provider.");
            }

        }

        @Override
        public void onFailure(retrofit2.Call call, Throwable t) {
            LogRepository.addLog("Unable to connect to the server, contact your provider.");

        }
    };


    /**
     * Fills userAccounts from the account's user list. A failed request leaves it empty.
     */
    retrofit2.Callback userListCallBack = new retrofit2.Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            if (response.code() != 200 || response.body() == null) return;
            try {
                // Retrofit hands back a generic body, so it goes through Gson to JSON text, is
                // parsed as a JSONObject, and each element of its "rows" array becomes a
                // UserAccount. Rows are appended to the list without clearing it.
                JSONArray rows = new JSONObject(new Gson().toJson(response.body())).getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    userAccounts.add(new Gson().fromJson(rows.getJSONObject(i).toString(), UserAccount.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("userListCallBack Unable to connect to the server, contact your provider.");
        }
    };

    /**
     * The presenter is built after the views but before the first onResume, because updateUI calls
     * mPresenter.getAssigns. Button listeners only reach the presenter on click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_home);

        super.onCreate(savedInstanceState);

        loginServicePhoto = ServiceGenerator.getLoginServiceRF();
        loginService = ServiceGenerator.getLoginServiceRF();
        // The account's users, read for the selfie check when the shift ends or the target changes.
        loginService.getUserList("[{\"property\":\"usu_iidcuenta\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "}]").enqueue(userListCallBack);

        // Applies the stored language again so that resources loaded from here on use it.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        mPictureHelper = new PictureWrapper(this);
        findAndInitViews();

        // Each onCreate, including the one that recreate() triggers after settings, creates three
        // new queues that post JSON to the events endpoint. Later sends use the ids kept in these
        // fields.
        manAliveQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        roundQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        assignQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        Log.d("GPS_STATUS", String.valueOf(isGPSEnabled()));
        checkGps();

        // Location results reach mMyLocationCallback, and through it sendRound, by way of this
        // wrapper.
        mPresenter = new HomePresenter(Injection.provideGetAssignsUseCase(), new LocationTimeWrapper(this, mMyLocationCallback, 0, 10000),
                Injection.provideGetGoogleApiKeyUseCase(), mPictureHelper);
        mPresenter.takeView(this);

        // Starts the application-level service that resends queued events, so packets that failed
        // to send can still go out while this screen is open.
        RenvaTroApplication.getAppContext().startSendPendingEventService();

        RenvaTroApplication.getAppContext().checkSEGUIMIENTOVCCA();

    }

    private void checkGps() {
        // Only the GPS provider counts, so a device with only network location enabled still gets
        // the prompt.
        if (!isGPSEnabled()) {
            showDialogGps();
        }
    }

    /**
     * The positive button opens the system location settings. The dialog is kept in dialogGps so
     * dissmissDialogs can close it when the activity is destroyed.
     */
    private void showDialogGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.title_gps));
        builder.setMessage(getText(R.string.message_gps));

        builder.setPositiveButton(getText(R.string.config_gps), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogGps = builder.create();
        dialogGps.show();

    }

    /**
     * Closes only the four dialogs kept in fields that are still showing, so the activity window
     * is not leaked when it is destroyed.
     */
    private void dissmissDialogs() {
        if (dialogCancelAlarm != null && dialogCancelAlarm.isShowing()) {
            dialogCancelAlarm.dismiss();
        }
        if (dialogRoundChooserAlarm != null && dialogRoundChooserAlarm.isShowing()) {
            dialogRoundChooserAlarm.dismiss();
        }
        if (dialogGps != null && dialogGps.isShowing()) {
            dialogGps.dismiss();
        }
        if (dialogTimer != null && dialogTimer.isShowing()) {
            dialogTimer.dismiss();
        }

    }

    /**
     * Binds views and attaches the long-press handlers. Handlers read application state when
     * pressed, not when attached, so codes and config loaded later are still used.
     */
    @Override
    protected void findAndInitViews() {

        textViewSos = findViewById(R.id.textViewSos);
        textViewNews = findViewById(R.id.textViewNews);
        textViewAssign = findViewById(R.id.textViewAssign);
        textViewRound = findViewById(R.id.textViewRound);
        textViewFinishShift = findViewById(R.id.textViewFinishShift);
        textViewRoutes = findViewById(R.id.textViewRoutes);
        textViewManAlive = findViewById(R.id.textViewManAlive);

        navigationView = findViewById(R.id.nav_view);
        btnNavView = findViewById(R.id.btn_nav_view);
        drawerLayout = findViewById(R.id.lay_drawer);
        listNavView = findViewById(R.id.list_nav);
        imgNavLogo = findViewById(R.id.img_logo_nav);
        layoutIconAssign = findViewById(R.id.layoutIconAssignn);
        layoutTextAssign = findViewById(R.id.layoutTextAssignn);
        imgBadgePendingAssigns = findViewById(R.id.view_assign_img_pending);

        buttonSos = findViewById(R.id.viewSos);
        // A panic alarm needs the SOS alarm code from the application. Without it the press is
        // treated as a network error. With it the phone vibrates and the cancel-code dialog opens,
        // and the alarm map opens only once that dialog reports it has finished.
        buttonSos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                alarm = Constants.SOS;

                if (RenvaTroApplication.getAppContext().getSosAlarmCode() != null) {
                    LogRepository.addLog(alarm + "| CLICK ALARM: " + RenvaTroApplication.getAppContext().getSosAlarmCode());
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);

                    dialogCancelAlarm = new CancelAlarmDialog(HomeActivity.this, alarm, RenvaTroApplication.getAppContext().getSosCancelAlarmCode(), new DialogListener() {
                        @Override
                        public void onFinished(Object result) {
                            String title = getString(R.string.panic);
                            try {
                                JSONObject jsonObject = new JSONObject(SharedPreferencesRepository.getConfig());
                                // The configured panic button name becomes the map title. If the
                                // key is missing the alarm name is used, and if the stored config
                                // is not valid JSON the panic string set above stays.
                                title = jsonObject.optString("btnHomePanicoNombre", alarm);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(HomeActivity.this, AlarmsMapActivity.class);
                            intent.putExtra("code", getCode());
                            intent.putExtra("cancelCode", getCancelCode());
                            intent.putExtra("alarm", alarm);
                            intent.putExtra("title", title);
                            intent.putExtra("extra_is_alarm", true);

                            startActivity(intent);
                        }
                    });

                    dialogCancelAlarm.show();
                } else {
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        iconManAlive = findViewById(R.id.buttonManAlive);
        layoutIconManAlive = findViewById(R.id.layoutIconManAlive);
        layoutTextManAlive = findViewById(R.id.layoutTextManAlive);

        buttonManAlive = findViewById(R.id.viewManAlive);
        // setOnLongClickListener makes the button long-clickable, but checkManAlive turns that off
        // again except inside an active man-alive window. So this handler effectively runs only
        // when a confirmation is due.
        buttonManAlive.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                alarm = Constants.MAN_ALIVE;

                if (RenvaTroApplication.getAppContext().getManAliveAlarmCode() != null) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);

                    if (!sendingManAlive) {
                        // An empty unlock pattern sends at once. Otherwise LockPatternActivity
                        // compares the entry against the stored pattern, and the man-alive send
                        // happens only on RESULT_OK in onActivityResult.
                        if (RenvaTroApplication.getAppContext().getManAliveUnlockPattern().length == 0) {
                            sendManAlive();
                        } else {
                            Log.d("@-Pattern", RenvaTroApplication.getAppContext().getManAliveUnlockPattern().toString());
                            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, HomeActivity.this, LockPatternActivity.class);
                            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, RenvaTroApplication.getAppContext().getManAliveUnlockPattern());
                            startActivityForResult(intent, REQ_ENTER_PATTERN);
                        }
                    } else {
                        Toast.makeText(HomeActivity.this, getText(R.string.sending_man_alive), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        buttonRoundMap = findViewById(R.id.viewRoundMap);
        // Opening the round map needs a known server IP. Without one the press shows the network
        // error toast.
        buttonRoundMap.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                alarm = Constants.ROUND;

                if (RenvaTroApplication.getAppContext().getIp() != null) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);

                    startActivity(new Intent(HomeActivity.this, RoundMapActivity.class), null);
                } else {
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        buttonRound = findViewById(R.id.viewRound);
        buttonRound.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When round selection is enabled, the long press opens the round map and no
                // check-in happens.
                if (RenvaTroApplication.getAppContext().getIsBtnSeleccionarRondaEnabled()) {
                    startActivity(new Intent(HomeActivity.this, RoundMapActivity.class), null);
                } else {
                    alarm = Constants.ROUND;

                    try {
                        JSONObject jsonObject = new JSONObject(SharedPreferencesRepository.getConfig());
                        // Uses the configured assign button name as the alarm name. The key is
                        // missing, or the config is not valid JSON, the ROUND constant stays.
                        alarm = jsonObject.optString("btnHomeAsignacionNombre", alarm);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (RenvaTroApplication.getAppContext().getIp() != null) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(500L);

                        // Each choice sets mRoundType before it starts anything, because sendRound
                        // switches on that field when the location fix comes back. QR and NFC
                        // results come back through onActivityResult, and manual choices go
                        // through onSendRoundAlarm.
                        RoundChooserDialogListener listener = new RoundChooserDialogListener() {
                            @Override
                            public void onSelectedQR() {
                                mRoundType = ROUND_QR_CODE;
                                Utils.startQRActivity(HomeActivity.this);
                            }

                            @Override
                            public void onSelectedNFC() {
                                mRoundType = ROUND_NFC;
                                Intent intent = new Intent(HomeActivity.this, NfcDialog.class);
                                startActivityForResult(intent, NFC_REQUEST);
                            }

                            @Override
                            public void onSelectedDeparture() {
                                mRoundType = ROUND_MANUAL_DEPARTURE;
                                onSendRoundAlarm(Constants.ROUND_DEPARTURE);
                            }

                            @Override
                            public void onSelectedArrival() {
                                mRoundType = ROUND_MANUAL_ARRIVAL;
                                onSendRoundAlarm(Constants.ROUND_ARRIVAL);
                            }
                        };
                        dialogRoundChooserAlarm = new RoundChooserDialog(HomeActivity.this, listener);


                        dialogRoundChooserAlarm.show();
                    } else {
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });

        buttonRoundNews = findViewById(R.id.viewRoundNews);
        // Reports need GPS. When GPS is off the settings prompt shows and no report screen opens.
        buttonRoundNews.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // show error dialog if gps is not enabled
                if (!isGPSEnabled()) {
                    showDialogGps();
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);

                    alarm = Constants.ROUND_NEWS;
                    LogRepository.addLog(alarm + "| CLICK ALARM: " + RenvaTroApplication.getAppContext().getNewsAlarmCode());


                    // start activity for required data
                    Intent intent = new Intent(HomeActivity.this, RoundReportActivity.class);
                    // Passes the round queue id so the report is sent on the same queue as round
                    // check-ins.
                    intent.putExtra("queueId", roundQueueId);
                    startActivity(intent);

                }
                return false;
            }
        });

        buttonAssign = findViewById(R.id.viewAssign);
        buttonAssign.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The presenter decides, by the caller code, whether to open one assign or the
                // list, through navigateToAssign or navigateToListAssigns.
                mPresenter.getAssigns(CALLING_FROM_BTN_ASSIGNS, true);
                return false;
            }
        });

        // Superior users get no round button. updateUI hides it again after the config layout,
        // because setUpButton could make it visible.
        if (RenvaTroApplication.getAppContext().getUser_2() != null) {
            if (RenvaTroApplication.getAppContext().getUser_2().getType() == Constants.USER_TYPE_SUPERIOR) {
                buttonRound.setVisibility(View.GONE);
            }
        }

        // setUpMenu must run here so the containers that setButtonsStatus changes exist before the
        // first onResume.
        setUpNavigationView();
        setUpMenu();
    }

    // Call the configured alarm number directly
    public void callContact() {
        // ACTION_CALL dials the configured number at once instead of opening the dialer. Only
        // ActivityNotFoundException is caught, and it is logged.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500L);
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber()));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e("Calling a Phone Number", "Call failed", ex);
        }
    }

    /**
     * Rebuilds the drawer list each call. The optional extras item is added first, then messages,
     * contact, settings and offline events. The targets item is added last, and only when target
     * selection is on.
     */
    public void setUpNavigationView() {
        listNav = new ArrayList<>();

        try {
            HomeActivityDrawerItem item = getExtraItemMenu();
            if (item != null) {
                listNav.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listNav.add(new HomeActivityDrawerItem(3, R.string.my_messages, R.drawable.icon_messages));
        listNav.add(new HomeActivityDrawerItem(1, R.string.contacto, R.drawable.ic_contacto_25dp));
        listNav.add(new HomeActivityDrawerItem(2, R.string.configuracion, R.drawable.ic_settings_25dp));
        listNav.add(new HomeActivityDrawerItem(5, R.string.offline_events, R.drawable.ic_outline_assignment_25_black));

        // The loginCallBack sets this flag, so the targets item reflects the last login config
        // received before the drawer was built.
        if (RenvaTroApplication.getAppContext().getHasAwcc()) {
            listNav.add(new HomeActivityDrawerItem(4, R.string.my_targets, R.drawable.ic_target_25dp));
        }

        adapter = new HomeActivityDrawerAdapter(listener, this, listNav);

        listNavView.setAdapter(adapter);

        btnNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(navigationView);
            }
        });
    }

    /**
     * The extras item exists only when btnExtras is 1, and its id 0 opens AlertsActivity. An empty
     * or missing title falls back to the alerts string, and the title is shown in upper case.
     * Invalid config JSON throws to the caller, which leaves the item out.
     */
    private HomeActivityDrawerItem getExtraItemMenu() throws JSONException {
        JSONObject jsonConfig = new JSONObject(SharedPreferencesRepository.getConfig());
        if (jsonConfig.optInt("btnExtras", 0) == 1) {
            String title = jsonConfig.optString("btnExtrasNombre", "");
            if (title.contentEquals("")) {
                title = getString(R.string.alerts);
            }
            return new HomeActivityDrawerItem(0, title.toUpperCase(), R.drawable.icon_alertas);
        }
        return null;
    }

    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes the man-alive state set up by updateUI. It unregisters the receiver, stops the shake
     * and restores the other buttons, and cancels any pending timer so its handler does not fire
     * while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // this is wrapped, as it is again in onDestroy.
            unregisterReceiver(manAliveReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopManAliveAnimation();
        buttonManAlive.setLongClickable(false);
        setButtonsStatus(true);
        if (manAliveTimer != null)
            manAliveTimer.cancel();
    }

    /**
     * Cancels outstanding login requests, detaches the presenter and closes tracked dialogs. The
     * receiver and timer are cleaned up again in case onPause did not finish that work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoginService != null) {
            mLoginService.cancel();
        }
        if (callAuthenticate != null) {
            callAuthenticate.cancel();
        }

        mPresenter.dropView();
        dissmissDialogs();
        try {
            unregisterReceiver(manAliveReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (manAliveTimer != null) {
            manAliveTimer.cancel();
        }
        ToolBox.getLogDateString();
        LogRepository.addLog("Aplication stop");

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs on every resume and on every TYPE_UPDATE_UI event. setUpMenu must come before
     * checkManAlive, because setButtonsStatus uses the containers it looks up. The config layout
     * is applied after the other steps, so its visibility and enabled states override them; only
     * the round button hiding for superior users comes after it.
     */
    private void updateUI() {
        // Each refresh starts from the SOS alarm, so a name set by an earlier round press does not
        // carry over.
        alarm = Constants.SOS;
        RenvaTroApplication.getAppContext().loadImageAssets();
        setBackgroundImage();
        setDrawerLogo();
        loadStrings();
        setUpMenu();

        // Registered on every updateUI and paired with the unregister in onPause. The receiver's
        // switch handles only the enable and disable actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvatro.android.cleanapp.MAN_ALIVE_CHECK");
        filter.addAction("com.renvatro.android.cleanapp.MAN_ALIVE_ENABLE_BUTTON");
        filter.addAction("com.renvatro.android.cleanapp.MAN_ALIVE_DISABLE_BUTTON");
        registerReceiver(manAliveReceiver, filter);

        checkManAlive();
        checkAssignAnimation();
        // Asks the presenter for assigns on each refresh, which may show the pending badge or open
        // an assign, depending on mNavigateAutomatically.
        mPresenter.getAssigns(-1, mNavigateAutomatically);


        // The man-alive button shows only when the feature flag equals 1 and a user is loaded.
        if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 1 && RenvaTroApplication.getAppContext().getUser_2() != null) {
            buttonManAlive.setVisibility(View.VISIBLE);
        } else {
            buttonManAlive.setVisibility(View.GONE);
        }

        try {
            JSONObject config = new JSONObject(SharedPreferencesRepository.getConfig());
            setUpLayoutFromConfig(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (RenvaTroApplication.getAppContext().getUser_2() != null
                && RenvaTroApplication.getAppContext().getUser_2().getType() == Constants.USER_TYPE_SUPERIOR) {
            buttonRound.setVisibility(View.GONE);
        }
    }

    /**
     * A persisted flag keeps the assign button shaking across restarts until something clears it.
     * Live NewAssignEvent posts start the shake without checking it.
     */
    private void checkAssignAnimation() {
        if (SharedPreferencesRepository.getAnimateAssignBtnHome()) {
            startNewAssignAnimation();
        } else {
            stopNewAssignAnimation();
        }
    }

    /**
     * Always starts from the idle state, with the man-alive long press off and the other buttons
     * on. Only an active window from ManAliveWrapper changes that, by showing the alarm icon,
     * enabling the long press, dimming and blocking the other buttons, and starting the shake.
     */
    protected void checkManAlive() {
        buttonManAlive.setLongClickable(false);
        setButtonsStatus(true);
        getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Date startDate = new Date(RenvaTroApplication.getAppContext().getManAliveStartMillis());
        Date endDate = new Date(RenvaTroApplication.getAppContext().getManAliveEndMillis());
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
        Log.i("@_ManAliveService", "Leido Inicio: " + dateFormat.format(startDate));
        Log.i("@_ManAliveService", "Leido Fin: " + dateFormat.format(endDate));
        Log.i("@_ManAliveService", "Now: " + dateFormat.format(now));
        if (ManAliveWrapper.Companion.isManAliveOn()) {

            buttonManAlive.setLongClickable(true);
            setButtonsStatus(false);
            iconManAlive.setImageResource(R.drawable.button_man_alive_alarm);
            // Logs the milliseconds left until the stored end time. It is only logged; the length
            // of the window is not used here.
            Log.i("@-ManAliveService", "Activado por " + String.valueOf(endDate.getTime()-now.getTime()));
            startManAliveAnimation();
        }
    }

    /**
     * Cancels any earlier timer first so that only one reset is pending. After the delay the Timer
     * thread sends an empty message, and manAliveHandler does the view work on the main thread.
     */
    protected void startManAliveTimer(long delay) {
        if (manAliveTimer != null) {
            manAliveTimer.cancel();
        }

        manAliveTimer = new Timer();
        manAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                manAliveHandler.sendEmptyMessage(0);
            }

        }, delay);
    }

    // activate/deactivate all instance buttons (news and round)
    private void setButtonsStatus(boolean activate) {
        // Dims the round, news and three menu containers to half alpha and blocks their presses.
        // The man-alive button itself is not changed here.
        buttonRoundNews.setLongClickable(activate);
        buttonRound.setLongClickable(activate);
        contenedorTasks.setClickable(activate);
        contenedorTimer.setClickable(activate);
        contenedorRonda.setClickable(activate);
        float alpha = 1f;
        if (!activate) {
            alpha = 0.5f;
        }
        ToolBox.setAlpha(alpha, buttonRoundNews);
        ToolBox.setAlpha(alpha, buttonRound);
        ToolBox.setAlpha(alpha, contenedorTasks);
        ToolBox.setAlpha(alpha, contenedorTimer);
        ToolBox.setAlpha(alpha, contenedorRonda);

    }

    /**
     * Sets the built-in labels. setUpButtonsFromConfig may replace them later in the same updateUI
     * with configured names.
     */
    private void loadStrings() {
        textViewSos.setText(R.string.panic);
        textViewNews.setText(R.string.novedad);
        textViewAssign.setText(R.string.assign);
        textViewRound.setText(R.string.ronda);
        textViewFinishShift.setText(R.string.guard);
        textViewRoutes.setText(R.string.view_rounds);
        textViewManAlive.setText(R.string.hombre_vivo);

        // The username label is looked up on each call and filled only when the layout has it and
        // a user is loaded.
        labelGuardUsername = findViewById(R.id.guardUsername);
        if (labelGuardUsername != null && RenvaTroApplication.getAppContext().getUser_2() != null)
            labelGuardUsername.setText(getResources().getText(R.string.nombre_usuario) + " " + RenvaTroApplication.getAppContext().getUser_2().getUser());
    }

    /**
     * Without a known server IP nothing happens: no loader and no packet. With one, a location
     * lookup starts and the packet is built in ManAliveLocationListener.
     */
    public void sendManAlive() {
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            ManAliveLocationListener locListener = new ManAliveLocationListener();
            locListener.send();
        }
    }

    /**
     * Decides how a manual check-in proceeds. With no beacon, a departure opens CheckpointDialog
     * and an arrival opens ManualCpActivity. An arrival already sent for the current beacon only
     * shows a toast.
     */
    public void onSendRoundAlarm(String tipoRonda) {
        if (BeaconTrackingService.beacon != null){
            mCurrentBeacon = BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon);
        }

            if (mCurrentBeacon.equals("") && tipoRonda.equals(Constants.ROUND_DEPARTURE)) {
                Intent checkPointDialogIntent = new Intent(this, CheckpointDialog.class);
                checkPointDialogIntent.putExtra("com.renvatro.android.cleanapp.round_type", tipoRonda);
                startActivity(checkPointDialogIntent);
            } else if (mCurrentBeacon.equals("") && tipoRonda.equals(Constants.ROUND_ARRIVAL)) {
                launchCheckpointDialog(tipoRonda);
            } else if (!mCurrentBeacon.equals("") && BeaconTrackingService.beaconArrivalSent && tipoRonda.equals(Constants.ROUND_ARRIVAL)) {
                Toast.makeText(this, getText(R.string.arrival_sent_auto), Toast.LENGTH_LONG).show();
            } else {
                // Any other case starts location updates, so sendRound sends with mCurrentBeacon.
                // Example: beacon present and departure chosen, or arrival chosen with
                // beaconArrivalSent false.
                if (mPresenter != null) mPresenter.checkPermissionsAndStartLocationUpdates();
            }
    }

    /**
     * Opens the manual checkpoint screen with the round type in the intent. That screen handles
     * the check-in itself.
     */
    private void launchCheckpointDialog(String tipoRonda) {
        Intent intent = new Intent(this, ManualCpActivity.class);
        intent.putExtra("com.renvatro.android.cleanapp.round_type", tipoRonda);
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showNetworkError() {
        Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
    }

    @Override
    public void navigateToAssign(Assign assign) {
        mNavigateAutomatically = false;
        Intent intent = new Intent(this, AssignMapActivity.class);
        intent.putExtra("ASSIGN_EXTRA", assign);
        startActivity(intent);
    }

    @Override
    public void navigateToListAssigns() {
        startActivity(new Intent(this, AssignActivity.class));
    }

    @Override
    public void showToast(int stringRes, int length) {
        Toast.makeText(HomeActivity.this, stringRes, length).show();
    }

    @Override
    public void showAssignPendingBadge(boolean showBadge) {
        if (showBadge) {
            imgBadgePendingAssigns.setVisibility(View.VISIBLE);
        } else {
            imgBadgePendingAssigns.setVisibility(View.GONE);
        }
    }


    /**
     * Runs after the man-alive packet is sent or fails. It records in preferences that the
     * man-alive was sent, restores the idle buttons, cancels the timer, clears stored offline
     * man-alive data, informs the application and removes the man-alive notification.
     */
    private void disableManAliveAnimation() {
        stopManAliveAnimation();

        // mark man alive as sent
        SharedPreferences managerStatus = getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = managerStatus.edit();
        editor.putBoolean("manAliveSendStatus", true);
        editor.apply();

        buttonManAlive.setLongClickable(false);
        setButtonsStatus(true);
        iconManAlive.setImageResource(R.drawable.presencia_disabled);

        if (manAliveTimer != null) {
            manAliveTimer.cancel();
        }

        final SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.clear();
        editor2.apply();

        RenvaTroApplication.getAppContext().publishManAliveSendByUser();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.MAN_ALIVE_NOTIF_ID);
    }

    /**
     * Shakes the icon and the label with two separate animations. stopManAliveAnimation clears
     * both layouts.
     */
    private void startManAliveAnimation() {
        AnimationSet animation = new AnimationSet(true);
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake2);
        animation.addAnimation(shake);

        layoutIconManAlive.setAnimation(animation);
        layoutIconManAlive.startAnimation(animation);

        Animation shakeText = AnimationUtils.loadAnimation(this, R.anim.shake3);
        layoutTextManAlive.setAnimation(shakeText);
        layoutTextManAlive.startAnimation(shakeText);
    }

    private void stopManAliveAnimation() {
        layoutIconManAlive.clearAnimation();
        layoutTextManAlive.clearAnimation();
    }

    private String getCode() {
        return RenvaTroApplication.getAppContext().getSosAlarmCode();
    }

    private String getCancelCode() {
        return RenvaTroApplication.getAppContext().getSosCancelAlarmCode();
    }


    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showLoader(boolean show) {
        if (show) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside or by back, so accepting it, which closes
     * this screen, is the only way out.
     */
    public void showUnallocatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.nak_message);

        builder.setCancelable(false).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        dialogUnallocatedDialog = builder.create();
        dialogUnallocatedDialog.setCanceledOnTouchOutside(false);
        dialogUnallocatedDialog.show();
    }


    private void tratarIntent(Intent i) {
    }

    private boolean silentLogin() {
        return false;
    }


    /**
     * Sends the device descriptor from getJsonConfig to the login-config endpoint, but only when a
     * server IP is known. The response is handled by loginCallBack.
     */
    protected void tryLoginRF() {
        LoginServiceRF rem = ServiceGenerator.getLoginServiceRF();
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            rem.getLoginConfig(getJsonConfig(this)).enqueue(loginCallBack);
        }

    }

    /**
     * Builds the device and app descriptor sent with the login-config request. If the package
     * lookup fails the version stays "" and the version code -1. A JSON error leaves the fields
     * added before it.
     */
    public static String getJsonConfig(Context context) {
        String AppVersion = "";
        int AppVersionCode = -1;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AppVersion = pInfo.versionName;
            AppVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject js = new JSONObject();
        try {
            js.put("Telefono", RenvaTroApplication.getAppContext().getTelefono());
            js.put("Imei", RenvaTroApplication.getAppContext().getDeviceId_2());
            js.put("Modelo", Build.MODEL);
            js.put("Marca", Build.MANUFACTURER);
            js.put("Version", Build.VERSION.RELEASE);
            js.put("AppVersion", AppVersion);
            js.put("AppVersionCode", AppVersionCode);
            js.put("Tipo", RenvaTroApplication.getDeviceSystem());
            js.put("Nombre", RenvaTroApplication.getAppContext().getNombre());
            js.put("pushToken", RenvaTroApplication.getAppContext().getPushToken());
            js.put("AppType", RenvaTroApplication.getAppContext().getAppType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    private void setUpLayoutFromConfig(JSONObject jsonConfig) {
        if (jsonConfig != null) {
            setUpButtonsFromConfig(jsonConfig);
        }
    }


    /**
     * Missing state keys default to 1 (shown and enabled), and missing names read as "", which
     * selects the built-in label. Example: btnHomePanico 2 with an empty name shows the panic
     * button greyed and disabled with the panic string.
     */
    private void setUpButtonsFromConfig(JSONObject jsonConfig) {
        if (jsonConfig != null) {
            setUpButton(buttonSos, textViewSos, jsonConfig.optInt("btnHomePanico", 1),
                    jsonConfig.optString("btnHomePanicoNombre"), getString(R.string.panic));
            setUpButton(buttonRoundNews, textViewNews, jsonConfig.optInt("btnHomeNovedades", 1),
                    jsonConfig.optString("btnHomeNovedadesNombre"), getString(R.string.novedad));
            setUpButton(buttonAssign, textViewAssign, jsonConfig.optInt("btnHomeAsignacion", 1),
                    jsonConfig.optString("btnHomeAsignacionNombre"), getString(R.string.assign));
            setUpButton(buttonRound, textViewRound, jsonConfig.optInt("btnControlRonda", 1),
                    jsonConfig.optString("btnControlRondaNombre"), getString(R.string.ronda));

            // An empty man-alive name keeps the built-in label. The man-alive button's visibility
            // is not taken from this config; updateUI decides it from the feature flag.
            String manAliveTitle = jsonConfig.optString("btnHomeHombreVivoNombre");
            if (manAliveTitle.contentEquals("")) {
                textViewManAlive.setText(R.string.hombre_vivo);
            } else {
                textViewManAlive.setText(jsonConfig.optString("btnHomeHombreVivoNombre"));
            }

            int verRondas = jsonConfig.optInt("btnVerRondas", 1);
            String nombreRonda = jsonConfig.optString("btnVerRondasNombre", "");

            // Only btnVerRondas 0 hides the rounds container and its separator, and any other
            // value shows both. A non-empty btnVerRondasNombre replaces the label.
            if (verRondas == 0) {
                contenedorRonda.setVisibility(View.GONE);
                rlSeparador.setVisibility(View.GONE);
            } else {
                contenedorRonda.setVisibility(View.VISIBLE);
                rlSeparador.setVisibility(View.VISIBLE);
            }

            if (!nombreRonda.isEmpty()) {
                textViewRoutes.setText(nombreRonda);
            }
        }
    }

    private void setUpMenuFromConfig(int btnControlRonda2) {
        switch (btnControlRonda2) {
            case 0:
                contenedorRonda.setVisibility(View.GONE);
                rlSeparador.setVisibility(View.GONE);
                break;
            case 1:
                contenedorRonda.setVisibility(View.VISIBLE);
                contenedorRonda.setEnabled(true);
                rlSeparador.setVisibility(View.VISIBLE);
                break;
            case 2:
                contenedorRonda.setVisibility(View.VISIBLE);
                contenedorRonda.setEnabled(false);
                rlSeparador.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * State 0 hides the view, 1 shows it enabled at full alpha, and 2 shows it disabled at half
     * alpha. Any other value leaves the view as it was. An empty title falls back to the default
     * text.
     */
    private void setUpButton(View view, TextView textView, int buttonState, String title, String defaultTile) {
        switch (buttonState) {
            case 0:
                view.setVisibility(View.GONE);
                break;
            case 1:
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
                view.setAlpha(1f);
                textView.setText(title.contentEquals("") ? defaultTile : title);
                break;
            case 2:
                view.setVisibility(View.VISIBLE);
                view.setEnabled(false);
                view.setAlpha(0.5f);
                textView.setText(title.contentEquals("") ? defaultTile : title);
                break;
        }
    }


    /**
     * Handles returns from the QR scanner, the NFC reader, the lock pattern, settings and the
     * selfie. The stored language is applied again first, since another screen may have changed
     * it.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        Log.d("@-HomeActivity", "onActivityResult " + reqCode);
        // ZXing's parser returns a result only for its own scan request code, so any other request
        // code falls through to the else branch. A cancelled scan has null contents and does
        // nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(reqCode, resCode, data);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null) {
                Log.d("QRCode", contents);

                mCurrentResultRoundCode = contents;
                // The loader shows while the location fix is awaited. The location callback hides
                // it on the dead-time path.
                showLoading();

                if (mPresenter != null) mPresenter.checkPermissionsAndStartLocationUpdates();
            }

        } else { /* NFC*/
            // A successful NFC read stores the code and starts location updates, as a QR result
            // does. A cancelled read does nothing.
            if (reqCode == NFC_REQUEST) {
                if (resCode == RESULT_OK) {
                    String nfcContent = data.getStringExtra("code");
                    mCurrentResultRoundCode = nfcContent;
                    LogRepository.addLog("NFC: NFC_REQUEST in HomeActivity, code" + nfcContent);
                    Log.d("NFC", nfcContent);
                    showLoading();

                    if (mPresenter != null) mPresenter.checkPermissionsAndStartLocationUpdates();


                    Toast.makeText(this, getResources().getString(R.string.nfc_read_ok), Toast.LENGTH_LONG).show();

                }
            } else if (reqCode == REQ_ENTER_PATTERN) { /* Lock pattern alarms */
                // The retry count is only logged. A success sends the man-alive packet.
                int retryCount2 = data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
                ToolBox.getLogDateString();

                switch (resCode) {
                    case RESULT_OK:
                        LogRepository.addLog("MAN_ALIVE Lock pattern input success. Attempts: " + retryCount2);
                        sendManAlive();
                        break;
                    // Result codes 2 and 3 from the pattern screen are both treated as a failed
                    // entry. A failure event is sent whose outcome is ignored, and the attempt is
                    // logged.
                    case 2:
                    case 3:
                        RenvaTroApplication.getAppContext().notifyManAliveFailed(
                                "MAN_ALIVE_USER_FAILED_PATTERN", "VGPI", new SendPacketServiceListener() {
                                    @Override
                                    public void onSendProgress(int progress) {
                                    }

                                    @Override
                                    public void onSendFailed(String strPacket, long queueId) {

                                    }

                                    @Override
                                    public void onSendComplete(String strPacket, long queueId, String response) {

                                    }
                                });
                        LogRepository.addLog("MAN_ALIVE Lock pattern input failed.");
                        break;
                }
            } else if (reqCode == 1) {
                switch (resCode) {
                    case RESULT_OK:
                        this.mPresenter.checkPermissionsAndStartLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        sendRound(null);
                        break;
                }
            }else if (reqCode == SETTINGS_ACTIVITY_REQ) {
                // Settings may change language or configuration, so the activity is recreated and
                // onCreate and onResume run again.
                Log.d("@-HomeActivity", "Recrear Actividad");
                recreate();
            }
        }
        // Checked apart from the chain above, so the selfie result goes to the presenter whatever
        // the branches did.
        if (reqCode == SELFIE_END) {
            this.mPresenter.onActivityResult(this, reqCode, resCode, data);
            return;
        }

    }

    /**
     * Called when the downloaded images are ready, so the background and drawer logo are drawn
     * again with them.
     */
    @Override
    public void onImageDownloadAsyncTaskFinished() {
        setBackgroundImage();
        setDrawerLogo();
    }

    /**
     * With a downloaded background, the drawer shows the downloaded logo, or keeps its current
     * image when there is none. Without any background, the bundled logo is loaded with Glide, but
     * only while the context is still valid for Glide.
     */
    private void setDrawerLogo() {
        if (RenvaTroApplication.getAppContext().getBGImageBitmap() != null || RenvaTroApplication.getAppContext().getBakgroundImageBitmap() != null) {
            Bitmap logoBitmap = RenvaTroApplication.getAppContext().getLogoImageBitmap();

            if (logoBitmap != null) {
                imgNavLogo.setImageBitmap(logoBitmap);
            }

        } else {
            if (isValidContextForGlide(this)) {
                GlideApp.with(getApplicationContext())
                        .load(R.drawable.logo)
                        .into(imgNavLogo);
            }
        }
    }


    /**
     * Looks up the containers again and reattaches their listeners on every call. findAndInitViews
     * and updateUI both call it, and setButtonsStatus needs these fields.
     */
    protected void setUpMenu() {

        contenedorRonda = findViewById(R.id.contenedorRonda);
        contenedorTasks = findViewById(R.id.contenedorTasks);
        contenedorTimer = findViewById(R.id.contenedorTimer);

        rlSeparador = findViewById(R.id.rlSeparador);

        contenedorRonda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application's version check decides between the round map and the older
                // round list screen.
                if (RenvaTroApplication.getAppContext().isValidVersion("16.7.2.440")) {
                    startActivity(new Intent(HomeActivity.this, RoundMapActivity.class), null);
                } else {
                    startActivity(new Intent(HomeActivity.this, ViewRoundsActivity.class));
                }
            }
        });
        contenedorTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Ending the shift asks for confirmation. No does nothing.
        contenedorTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage(R.string.fin_guardia);

                builder.setCancelable(false).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The loader shows before the user details are read. The selfie flow or
                        // the logout send is what hides it, or leaves the screen.
                        showLoading();
                        User u = RenvaTroApplication.getAppContext().getUser_2();
                        lastUserName = u == null ? SharedPreferencesRepository.getLastUserName() : u.getUser();
                        lastUserId = u == null ? SharedPreferencesRepository.getLastUserID() : u.getNumericId();
                        // The password comes from the first stored user login, whatever user is
                        // current.
                        lastUserPass = ((UserLogin) RenvaTroApplication.getAppContext().getUserLogins().get(0)).getPass();

                        if (isUserSelfieRequired(lastUserName)) {
                            dialogSelfie();
                        } else {
                            BackToSplash();
                        }

                    }
                });

                dialogTimer = builder.create();
                dialogTimer.show();


            }
        });
    }

    /**
     * The objective values are read before logout, because logout may clear what the repository
     * returns. The logout flag, deselection and navigation apply only after the logout packet is
     * sent. On failure the loader is hidden and the user stays on this screen.
     */
    private void BackToSplash() {
        // CLEAR_TOP brings the splash screen to the front. When it is already in the task, the
        // activities above it are closed.
        Intent intent = new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String objectiveName = SharedPreferencesRepository.getObjectiveName();
        String idAccount = SharedPreferencesRepository.getAccountIdForSelector();
        String idSmartTrack = SharedPreferencesRepository.getSmartTrackIdForSelector();

        // These values go into the splash intent in the multi-objective branch below.
        RenvaTroApplication.getAppContext().notifyUserLogout(lastUserName, lastUserId, new SendPacketServiceListener() {
            @Override
            public void onSendComplete(String strPacket, long queueId, String response) {
                RenvaTroApplication.getAppContext().setuserLogOut(true);
                SharedPreferencesRepository.setObjectiveSelected(false);
                RenvaTroApplication.getAppContext().logout();

                // With a single objective, it is marked selected again straight after logout, so
                // the splash screen does not ask for one. Otherwise the splash screen gets the
                // switch flag and the old objective's name, account and tracking ids.
                if (SharedPreferencesRepository.getObjectives().equals("SINGLE_OBJECTIVE")) {
                    SharedPreferencesRepository.setObjectiveSelected(true);

                    startActivity(intent);
                    finish();
                } else {
                    intent.putExtra("FLAG_SWITCH_OBJECTIVE_TYPE", 1)
                            .putExtra("OBJECTIVE_NAME", objectiveName)
                            .putExtra("ACCOUNT_ID_FOR_SELECTOR", idAccount)
                            .putExtra("ID_SMART_TRACK", idSmartTrack);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onSendFailed(String strPacket, long queueId) {
                hideLoading();
            }

            @Override
            public void onSendProgress(int progress) {
            }
        });
    }

    private void notifyUserLogout() {

        RenvaTroApplication.getAppContext().notifyUserLogout(lastUserName, lastUserId, new SendPacketServiceListener() {
            @Override
            public void onSendProgress(int progress) {

            }

            @Override
            public void onSendFailed(String strPacket, long queueId) {
                hideLoading();
            }

            @Override
            public void onSendComplete(String strPacket, long queueId, String response) {

                hideLoading();

                finish();
            }
        });

    }

    /**
     * Names are compared trimmed and case-insensitively. Any metadata containing the character "1"
     * anywhere counts, so "1" and "010" both require a selfie. Until the account's user list has
     * arrived (or when it could not be read), userAccounts is empty and this returns false.
     */
    private boolean isUserSelfieRequired(String lastUserName) {
        for (UserAccount u : userAccounts) {

            if (u.getUsuCnombre().toLowerCase().trim().contentEquals(lastUserName.toLowerCase().trim())) {
                if (u.getUsuCmetadata() != null && u.getUsuCmetadata().contains("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cancel hides the loader and stays here, so the logout or target change does not happen.
     * Accept asks the presenter to check permissions and take the picture. The result comes
     * through onPictureTaked, or a permission-denied snackbar through showUploadingSnackbar.
     */
    private void dialogSelfie() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage(R.string.end_selfie);
        builder.setCancelable(false).setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideLoading();
                dialog.dismiss();

            }
        });
        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                executePhotoTask();
            }
        });

        builder.create().show();
    }

    /**
     * Any exception from starting the camera flow is logged and shown as a generic error toast.
     * The loader stays as it is.
     */
    private void executePhotoTask() {
        try {
            mPresenter.checkPermissionsAndTakePicture();
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error);
        }
    }


    /**
     * Same shake as the man-alive button, applied to the assign icon and its label.
     */
    private void startNewAssignAnimation() {
        AnimationSet animation = new AnimationSet(true);
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake2);
        animation.addAnimation(shake);

        layoutIconAssign.setAnimation(animation);
        layoutIconAssign.startAnimation(animation);

        Animation shakeText = AnimationUtils.loadAnimation(this, R.anim.shake3);
        layoutTextAssign.setAnimation(shakeText);
        layoutTextAssign.startAnimation(shakeText);
    }

    private void stopNewAssignAnimation() {
        layoutIconAssign.clearAnimation();
        layoutTextAssign.clearAnimation();
    }

    /**
     * Bus events are delivered on the main thread, so the view changes are safe here. They arrive
     * only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewAssignEvent(NewAssignEvent currentAssign) {
        startNewAssignAnimation();
        showAssignPendingBadge(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGenericEvent(GenericEvent genericEvent) {
        if (genericEvent.getType() == GenericEvent.Companion.getTYPE_UPDATE_UI()){
            updateUI();
        }
    }

    /**
     * Bus registration is tied to the visible lifetime, so events posted while stopped are not
     * delivered to this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Gets one location for the man-alive confirmation and sends it as an event packet. send()
     * shows the loader before the lookup. The packet's listener hides it, restores the button
     * state and reports the outcome with a toast naming the configured button.
     */
    public class ManAliveLocationListener implements LocationManagerDelegate {
        public void send() {
            HomeActivity.this.showLoading();
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        }

        @Override
        public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double lon, Double lat, float acuracy, String imeiUsed) {
            String longitude;
            String latitude;

            // A packet is built only while a user is loaded, because the event carries that user's
            // numeric id.
            if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                // Set before the asynchronous send so that repeated long presses are refused until
                // a listener clears it.
                sendingManAlive = true;
                longitude = lon.toString();
                latitude = lat.toString();

                String alarmPositionString =
                        " (Lat:" + latitude +
                                ", Long:" + longitude +
                                ", Acur:" + String.valueOf(acuracy) + ")";

                LogRepository.addLog(alarm + "| CLICK ALARM: " + RenvaTroApplication.getAppContext().getManAliveAlarmCode());
                LogRepository.addLog(alarm + "| ALARM POSITION: " + alarmPositionString);
                // The packet id comes from the application, and the packet goes on manAliveQueueId
                // with the current time, man-alive code, account, device, position, accuracy and
                // battery level.
                int packetId = RenvaTroApplication.getAppContext().getPacketid();



                long userId = (RenvaTroApplication.getAppContext().getUser_2() != null) ? RenvaTroApplication.getAppContext().getUser_2().getNumericId() : -1;
                String buttonName = "";
                // The configured man-alive name is used in the result toasts. An empty name or
                // invalid config falls back to the built-in string.
                try {
                    JSONObject jsonObject = new JSONObject(SharedPreferencesRepository.getConfig());
                    buttonName = jsonObject.optString("btnHomeHombreVivoNombre");
                    if (buttonName.contentEquals("")) {
                        buttonName = getString(R.string.hombre_vivo);
                    } else {
                        buttonName = jsonObject.optString("btnHomeHombreVivoNombre");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttonName = getString(R.string.hombre_vivo);
                }

                final String buttonNameFinal = buttonName;

                // Success and failure both clear the sending flag, hide the loader and restore the
                // idle man-alive state. Only the toast text differs, so a failed send is not
                // retried from this screen.
                EventPacket eventPacket = new EventPacket(new SendPacketServiceListener() {

                    @Override
                    public void onSendFailed(String strPacket, long queueId) {
                        sendingManAlive = false;
                        HomeActivity.this.hideLoading();
                        disableManAliveAnimation();
                        String infoMessage = String.format(getResources().getString(R.string.man_alive_signal_error_f), buttonNameFinal);
                        Toast.makeText(HomeActivity.this, infoMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendComplete(String strPacket, long queueId, String response) {
                        sendingManAlive = false;
                        HomeActivity.this.hideLoading();
                        disableManAliveAnimation();
                        String infoMessage = String.format(getResources().getString(R.string.man_alive_signal_sent_f), buttonNameFinal);
                        Toast.makeText(HomeActivity.this, infoMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendProgress(int progress) {
                    }
                },(new Date()).getTime(), Constants.MAN_ALIVE, packetId, 0,
                        RenvaTroApplication.getAppContext().getManAliveAlarmCode(),
                        RenvaTroApplication.getAppContext().getAccountId(),
                        RenvaTroApplication.getAppContext().getDeviceId_2(),
                        latitude, longitude, String.valueOf(acuracy), imeiUsed, "8", "", "", "", "", userId, "", "", ""
                        , ToolBox.getBatteryLevel(HomeActivity.this), "");

                SendPacketService.getInstance().sendPacket(eventPacket, manAliveQueueId);

            }

        }
    }

    /**
     * Stamps the moment a round send is attempted. The location callback measures the 20-second
     * dead time from this value.
     */
    public void updateSendRoundLastTime() {
        lastTimeSendRound = System.currentTimeMillis();
    }

    /**
     * Called from the location callback or from onActivityResult. The dead time is stamped first,
     * so attempts that end without a packet still start the dead time.
     */
    private void sendRound(Location location) {
        updateSendRoundLastTime();
            if (location == null) { //If location is not available
                LogRepository.addLog(mRoundType + ": Error getting location");
                LocationManager mLocationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(LOCATION_SERVICE);
                // Without either location permission the method returns before the
                // last-known-location lookup, so no round is sent.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                Location currentBestLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    location = currentBestLocation;
                }

            if (mPresenter != null) {
                // The code goes into a different argument slot per type: QR contents second,
                // beacon third, NFC code fourth. QR and NFC always count as arrivals. All go on
                // the round queue with the device id, location and battery level.
                switch (mRoundType) {
                    case ROUND_QR_CODE:
                        mPresenter.sendRoundAlarm(Constants.ROUND_ARRIVAL, mCurrentResultRoundCode, "", "", RenvaTroApplication.getAppContext().getDeviceId_2(), location, ToolBox.getBatteryLevel(this), roundQueueId);
                        break;

                    case ROUND_NFC:
                        mPresenter.sendRoundAlarm(Constants.ROUND_ARRIVAL, "", "", mCurrentResultRoundCode, RenvaTroApplication.getAppContext().getDeviceId_2(), location, ToolBox.getBatteryLevel(this), roundQueueId);
                        break;
                    case ROUND_MANUAL_ARRIVAL:
                        mPresenter.sendRoundAlarm(Constants.ROUND_ARRIVAL, "", mCurrentBeacon, "", RenvaTroApplication.getAppContext().getDeviceId_2(), location, ToolBox.getBatteryLevel(this), roundQueueId);
                        break;
                    case ROUND_MANUAL_DEPARTURE:
                        mPresenter.sendRoundAlarm(Constants.ROUND_DEPARTURE, "", mCurrentBeacon, "", RenvaTroApplication.getAppContext().getDeviceId_2(), location, ToolBox.getBatteryLevel(this), roundQueueId);
                        break;
                }

            }
        }

        /**
         * Shows the selfie in ivSelfie. After 1500 ms on the main thread it asks the presenter to
         * report and send it, then opens the target selector when targetChange is set, or
         * otherwise goes through BackToSplash. Nothing happens when the file does not exist.
         */
        @Override
        public void onPictureTaked(File imgFile){
            if(imgFile.exists()){
                ImageView img = findViewById(R.id.ivSelfie);
                Glide.with(this)
                        .load(imgFile).into(img);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPresenter.checkBtnReportAndSend();
                        if (targetChange){
                            Intent intent = new Intent(HomeActivity.this, TargetActivity.class);
                            intent.putExtra(TargetActivity.EXTRA_USER_TOKEN, SharedPreferencesRepository.getTokenForSelector());
                            intent.putExtra(TargetActivity.EXTRA_ACCOUNT_ID, SharedPreferencesRepository.getAccountIdForSelector());
                            intent.putExtra(TargetActivity.EXTRA_ACCOUNT_NAME, SharedPreferencesRepository.getNameForSelector());
                            intent.putExtra(TargetActivity.EXTRA_SMARTTRACK_ID, SharedPreferencesRepository.getSmartTrackIdForSelector());

                            intent.putExtra(TargetActivity.USER_NAME, lastUserName);
                            intent.putExtra(TargetActivity.USER_PASS, RenvaTroApplication.getAppContext().getUser_2().getPass());

                            startActivity(intent);
                            finish();
                        }else{
                            BackToSplash();
                        }
                    }
                }, 1500);
            }

        }

    @Override
    public void showToast(int message_id) {
            Toast.makeText(HomeActivity.this, message_id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUploadingSnackbar(int visibilityCode, int messageId, int buttonMessageId) {
            // 506: permission denied
            if(visibilityCode == 506){
                showSnackbarPermission();
            }
    }

    /**
     * The snackbar action opens this app's system details screen, where the user can grant the
     * denied permission. NEW_TASK starts it as its own task.
     */
    private void showSnackbarPermission(){
        showSnackbarLong(R.string.permission_denied_explanation, R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Anchors the snackbar to the activity's content root so it shows whatever layout is inflated.
     */
    private void showSnackbarLong(final int mainTextStringId, final int actionStringId,
                                  View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getResources().getString(mainTextStringId), Snackbar.LENGTH_LONG).setAction(getString(actionStringId), listener).show();
    }

}
