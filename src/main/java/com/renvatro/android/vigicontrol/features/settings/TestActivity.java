/*
 * Shows the device's position on a map and lets the user send a test event to the server. onCreate
 * opens a send queue, then builds the views, the location wrapper and the map, in that order. Each
 * location fix is stored as strings and shown in a text label. Fixes that are accurate enough and
 * far enough from the last one also start a reverse-geocoding lookup, which later rewrites the
 * label through onReverseGeocoderAsyncTaskFinished. The test button refreshes the login
 * configuration, fetches checkpoints and queues a test packet built from the last stored fix.
 * Location updates run only between onResume and onPause.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.common.CheckpointsDao;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback;
import com.renvatro.android.vigicontrol.helper.map.MapWrapper;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.service.ServiceFinishedListener;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.LoginServiceImpl;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.Date;
import java.util.Locale;

import org.osmdroid.views.MapView;

/**
 * Implements both listener interfaces so the image download and reverse-geocoding tasks can report
 * back to this activity.
 */
public class TestActivity extends RenvaTroActivity implements ImageDownloadAsyncTaskListener,ReverseGeocoderListener {

    /**
     * Used as the log tag when a permission request ends with empty results.
     */
    private static final String TAG = TestActivity.class.getSimpleName();
    /**
     * Test alarm code; it is read in onCreate and read again in NewTestPacket just before each
     * send, so each packet gets the current value.
     */
    private String mAlarm;
    /**
     * Id returned by createQueue in onCreate; every test packet from this screen is sent through
     * this one queue.
     */
    private long mQueueId;
    /**
     * True only between onResume and onPause; the location callback draws on the map only while it
     * is set.
     */
    private boolean viewVisible=false;
    /**
     * Packet id fetched from the application object on each button press and used both in the
     * packet and in the log line.
     */
    private int mPacketId;
    /**
     * Passed to LocationTimeWrapper as its update interval.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 5000;
    /**
     * Map visual element.
     */
    private MapView mMapView;
    /**
     * A wrapper class to better handle performing time guarded user location requests.
     */
    private LocationTimeWrapper mLocationWrapper;
    /**
     * Our main map view wrapper.
     */
    private MapWrapper mMapWrapper;
    /**
     * Written by two callbacks with different formats: the location callback puts a newline after
     * the address, the geocoder callback a comma.
     */
    private TextView mTxtLocationData;

    /**
     * Last fix as strings; if no fix arrives before the button is pressed, the packet carries
     * these defaults ("0" and "OFF").
     */
    private String mStringLatitude = "0";
    private String mStringLongitude = "0";
    private String mStringAccuracy = "0";
    private String mStringPositionSource = "OFF";
    /**
     * Same truncated value as mStringAccuracy, kept so the geocoder callback can rebuild the
     * label; mSpeed is the raw speed in m/s.
     */
    private String mAccuracy;
    private float mSpeed;
    /**
     * The fix that last started a reverse-geocoding lookup, not simply the latest fix; it is null
     * until the first fix with accuracy under 100.
     */
    protected Location mCurrentLocation;
    /**
     * The lookup currently running, if any; a newer lookup replaces it after cancelling it.
     */
    protected ReverseGeocoder mReverseGeocoder;
    /**
     * "N/A" until the first geocoder result arrives, so early labels show that text.
     */
    protected String mCurrentAddress = "N/A";
    /**
     * Receives the results of the user location requests.
     */
    private MyLocationCallback mMyLocationCallback =
            new MyLocationCallback() {
                // Every fix updates the packet fields and the label, whatever its accuracy; only
                // the geocoding and the stored location depend on the accuracy filter.
                @Override
                public void onLocationResult(Location location) {

                    // Gets the latitude, longitude and meta data from the received location.
                    double currentLatitude = (double) location.getLatitude();
                    double currentLongitude = (double) location.getLongitude();
                    float accuracy = (float) location.getAccuracy();
                    mStringLatitude = Double.toString(currentLatitude);
                    mStringLongitude = Double.toString(currentLongitude);
                    // The int cast truncates toward zero, so an accuracy of 12.8 is stored as
                    // "12".
                    mStringAccuracy=String.valueOf((int)accuracy);
                    // The provider name becomes the position source sent in the packet, replacing
                    // the "OFF" default.
                    mStringPositionSource = location.getProvider();

                    mAccuracy=String.valueOf((int)accuracy);
                    mSpeed = location.getSpeed();

                    // Speed is multiplied by 3.6, so 10 m/s shows as "36.00 km/h". Locale.US keeps
                    // the dot as the decimal separator. The address is the last resolved one and
                    // may belong to an earlier fix.
                    String locationText = getResources().getString(R.string.address)+":"+mCurrentAddress + "\n" +
                            getResources().getString(R.string.accuracy) + ": " +  mAccuracy+", "+ getResources().getString(R.string.speed)+": "
                            + String.format(Locale.US, "%1$.2f km/h", (mSpeed * 3.6)); // getSpeed da m/s, se pasa a km/h

                    mTxtLocationData.setText(locationText);

                    // Asigno mCurrentLocation, solo con precisiones inferiores a 100 (evito los 0 o precisiones muy lejanas)...
                    if (accuracy < 100 ) {

                        // Both distanceTo and accuracy are in meters. The first accepted fix
                        // always starts a lookup because mCurrentLocation is null. After that, a
                        // fix 50 m away does not start a lookup, while one 150 m away does. Fixes
                        // with accuracy of 100 or more never change the address.
                        if (mCurrentLocation == null || location.distanceTo(mCurrentLocation) > 100) {
                            // A pending lookup is cancelled only when a new one is started here.
                            if (mReverseGeocoder != null)
                                mReverseGeocoder.cancel();
                            // Assigned before the lookup starts, so later fixes are compared
                            // against this one even while its address is still pending.
                            mCurrentLocation = location;
                            //Obtengo la dirección con GeoCoding...
                            mReverseGeocoder = new ReverseGeocoder(TestActivity.this, mStringLatitude, mStringLongitude);
                            mReverseGeocoder.execute();
                        }
                    }

                    // Draw the current location on the map.
                    if (viewVisible) {
                        // Skipped while paused, so the map is not drawn while the activity is not
                        // in the foreground.
                        mMapWrapper.drawLocationAccuracy(location);
                    }
                }

                // Errors and timeouts are ignored; the fields keep their previous values, and
                // those values are what a later test packet sends.
                @Override
                public void onLocationError() {
                }

                @Override
                public void onLocationTimeout() {
                }

            };

    /**
     * Re-applies the background once an image download reports completion.
     */
    @Override
    public void onImageDownloadAsyncTaskFinished() {
        setBackgroundImage();
    }


    /**
     * setContentView must come before findAndInitViews, and findAndInitViews must come before
     * MapWrapper, because it assigns the mMapView that the map wrapper uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // The queue posts to the events REST endpoint; it is created once per activity instance.
        mQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        mAlarm = RenvaTroApplication.getAppContext().getTestAlarmCode();
        // Se vuelve a poner en 0 el contador:
        RenvaTroApplication.getAppContext().resetPacketSeq();
        findAndInitViews();
        // Prepare the time guarded location request.
        mLocationWrapper = new LocationTimeWrapper(TestActivity.this, mMyLocationCallback, LOCATION_UPDATE_INTERVAL);
        // Initiate the map.
        mMapWrapper = new MapWrapper(TestActivity.this, mMapView);
        // The map is set up once here; onResume and onPause only resume and pause the view.
        mMapWrapper.defaultSetupMapView();
    }

    @Override
    protected void onResume() {
        // Location updates restart on every resume, and the background image is re-applied in case
        // it changed while the activity was paused.
        super.onResume();
        viewVisible=true;
        mLocationWrapper.checkPermissionsAndStartLocationUpdates();
        mMapView.onResume();
        setBackgroundImage();
    }

    @Override
    protected void onPause() {
        // Stopping updates here ensures the callback no longer fires while the activity is not
        // visible.
        super.onPause();
        viewVisible=false;
        mLocationWrapper.stopLocationUpdates();
        mMapView.onPause();



    } /* end onPause */

    /**
     * Finds the map and label views and wires the test button.
     */
    @Override
    protected void findAndInitViews() {

        mMapView = findViewById(R.id.mapView);
        mTxtLocationData = findViewById(R.id.textView);

        // The button is a local variable; its listener is the only reference kept to it.
        Button mButtonTest = findViewById(R.id.buttonTest);
        mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the current test alarm code; NewTestPacket reads it again into
                // mAlarm for the packet.
                if (RenvaTroApplication.getAppContext().getTestAlarmCode()!=null) {
                    // Runs in order: login refresh, checkpoint fetch, then the packet.
                    // NewTestPacket is called right after login() returns, not from the login
                    // callback, so the packet does not wait for the login result.
                    login();
                    new CheckpointsDao(TestActivity.this).get();
                    NewTestPacket();
                }else{Toast.makeText(TestActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();}
            }
        });
    }


    /**
     * Does nothing, and shows no message, when no server IP is stored; the login result arrives
     * through the listener below.
     */
    private void login(){
        if (RenvaTroApplication.getAppContext().getIp()!=null) {
            LoginServiceImpl lsi = new LoginServiceImpl();
            lsi.login(new ServiceFinishedListener() {
                          @Override
                          public void error() {
                              LogRepository.addLog("Unable to connect to the server, contact your provider.");
                              Toast.makeText(TestActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                          }
                          @Override
                          public void finished(Object result) {
                              // A null result means no account was found for this device, so only
                              // a log line and a toast are produced.
                              Login login = (Login) result;
                              if (login == null) {
                                  LogRepository.addLog("Unallocated account, contact your provider.");
                                  Toast.makeText(TestActivity.this, getResources().getString(R.string.sin_cuenta), Toast.LENGTH_LONG).show();
                              } else {
                                  // The account was closed: stored data is cleared first, then a
                                  // dialog is shown. Because the dialog cannot be cancelled or
                                  // dismissed by touching outside it, the only way out is its
                                  // button, which sends the NAK broadcast.
                                  if (login.isUnallocatedAccount()) {
                                      // El usuario cerró su cuenta...
                                      RenvaTroApplication.getAppContext().clearData();
                                      AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                                      builder.setMessage(R.string.nak_message);
                                      builder.setCancelable(false).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int id) {
                                              Intent logoutIntent = new Intent("com.renvatro.android.vigicontrol.NAK_BROADCAST");
                                              sendBroadcast(logoutIntent);
                                          }
                                      });
                                      AlertDialog alert = builder.create();
                                      alert.setCanceledOnTouchOutside(false);
                                      alert.show();
                                  } else {
                                      // Tomo las variables del login para setearlas globalmente:
                                      RenvaTroApplication.getAppContext().setIpReaderConfiguration(login.getIp(), login.getPuerto(),
                                              login.getSmsTel(), login.getCallTel(), login.getEmail(), login.getSosAlarmCode(), login.getSosCancelAlarmCode(),
                                              login.getManAliveAlarmCode(), login.getTestAlarmCode(), login.getNewsAlarmCode(),
                                              login.getArrivalAlarmCode(), login.getDepartureAlarmCode(),
                                              login.getStartedListeningBeaconAlarmCode(), login.getStoppedListeningBeaconAlarmCode(), login.getUserLoginAlarmCode(), login.getUserLogoutAlarmCode(),login.getNoMoveAlarmCode(),
                                              login.getAccountId(),login.isHbControl(),login.getHbTime());

                                      // The tracking, checkpoint and no-move settings are stored
                                      // unconditionally, even when no services are started below.
                                      RenvaTroApplication.getAppContext().setTrackingEnabled(login.getTrackingEnabled());
                                      RenvaTroApplication.getAppContext().setTrackingDistance(login.getTrackingDistance());
                                      RenvaTroApplication.getAppContext().setTrackingTime(login.getTrackingTime());
                                      RenvaTroApplication.getAppContext().setCheckpointDistance(login.getCheckpointDistance());
                                      RenvaTroApplication.getAppContext().setNoMoveConfiguration(login.getNoMoveEnabled(),login.getNoMoveDispersion(),login.getNoMoveTimeForAlarm());
                                      // Read before setManAliveConfiguration overwrites it, so the
                                      // change can be detected. Old 0 and new 1 starts the
                                      // service. Old 1 and new 1 does nothing. Old 1 and new
                                      // anything else cancels the service and wipes its data. Old
                                      // 0 and new other than 1 does nothing.
                                      int OldManAliveEnabled = RenvaTroApplication.getAppContext().getManAliveEnabled();
                                      RenvaTroApplication.getAppContext().setManAliveConfiguration(login.getManAliveWaitForUserSeconds(),login.getManAliveEnabled(),login.getManAliveOfflineRandomMin(),login.getManAliveOfflineRandomMax());

                                      // Services are started or stopped only when a user is stored
                                      // and that user is not of the superior type; otherwise only
                                      // the configuration is saved.
                                      if ((RenvaTroApplication.getAppContext().getUser_2() != null) && (RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR)) {
                                          // Si tiene GeoLocation activada (2) iniciamos el servicio de envío de reportes de posiciones:
                                          if (login.getTrackingEnabled() == 2 ) {
                                              RenvaTroApplication.getAppContext().startGeoLocationReportService();
                                          } // if GeoLocation activado
                                          // Si tiene NoMove activado iniciamos el servicio del NoMove:
                                          if (login.getNoMoveEnabled() == 1) {
                                              RenvaTroApplication.getAppContext().startNoMoveService();
                                          }
                                          // Si tiene ManAlive on Line mode activado iniciamos el servicio de Man Alive
                                          if (login.getManAliveEnabled() == 1) {
                                              if (OldManAliveEnabled == 0) {
                                                  RenvaTroApplication.getAppContext().startManAliveConfigService();
                                              }
                                          }
                                          // Si: tenía ManAlive Enabled y estaba en modo online y ahora ya no lo está, entonces debo cancelar el servicio y todo lo relacionado al mismo
                                          else if (OldManAliveEnabled == 1) {
                                              // limpio DateTime
                                              RenvaTroApplication.getAppContext().clearManAliveDateTimeConfiguration();
                                              // Cancelo el servicio
                                              RenvaTroApplication.getAppContext().cancelManAliveConfigService();
                                              // Elimino los archivos que hubiere dado de alta
                                              SharedPreferences.Editor editor = getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, MODE_PRIVATE).edit();
                                              // Clearing the offline preferences file removes all
                                              // entries the man-alive feature stored there; commit
                                              // writes synchronously on this thread.
                                              editor.clear();
                                              editor.commit();
                                          }
                                      }

                                      // download Image from API
                                      RenvaTroApplication.getAppContext().downloadAppImages(new ImageDownloadAsyncTaskListener() {
                                          @Override
                                          public void onImageDownloadAsyncTaskFinished() {
                                          }
                                      }, login);
                                      // Logged only on the branch where the account is still
                                      // allocated.
                                      LogRepository.addLog("Try connection success.");
                                  }
                              }
                          }
                      }
                    , RenvaTroApplication.getAppContext().getIp(), RenvaTroApplication.getAppContext().getPort(), RenvaTroApplication.getAppContext().getTelefono(), RenvaTroApplication.getAppContext().getDeviceId_2(),
                            Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, RenvaTroApplication.getDeviceSystem(), RenvaTroApplication.getAppContext().getNombre());
        }
    }

    /**
     * Stores the address so later location labels reuse it. Accuracy and speed come from the
     * latest fix, which may be newer than the fix that was geocoded.
     */
    @Override
    public void onReverseGeocoderAsyncTaskFinished(String address) {
        mCurrentAddress = address;

        String locationText = getResources().getString(R.string.address)+":"+address + ", " +
                getResources().getString(R.string.accuracy) + ": " +  mAccuracy+", "+ getResources().getString(R.string.speed)+": "
                + String.format(Locale.US, "%1$.2f km/h", (3.6 * mSpeed)); // getSpeed da m/s, se pasa a km/h
        mTxtLocationData.setText(locationText);
    }


    /**
     * showLoading is paired with hideLoading in both the success and failure callbacks; progress
     * reports are ignored. Location fields come from the last stored fix strings, and the sequence
     * number is read from the application at send time.
     */
    private void NewTestPacket() {
        mPacketId = RenvaTroApplication.getAppContext().getPacketid();
        mAlarm = RenvaTroApplication.getAppContext().getTestAlarmCode();
        LogRepository.addLog("TEST| CLICK ALARM: " + mAlarm + "| PacketId:" + String.valueOf(mPacketId));
        showLoading();
        Packet packet = new EventPacket(new SendPacketServiceListener() {
            @Override
            public void onSendProgress(int percent) {
            }
            @Override
            public void onSendComplete(String url, long id,String data) {
                hideLoading();
                // A successful send shows the login_ok string.
                Toast.makeText(TestActivity.this, getResources().getString(R.string.login_ok), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSendFailed(String url, long id) {
                hideLoading();
                Toast.makeText(TestActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
            }
        }, new Date().getTime(),
                "TEST",
                mPacketId,
                RenvaTroApplication.getAppContext().getPacketSeq(),
                mAlarm,
                RenvaTroApplication.getAppContext().getAccountId(),
                RenvaTroApplication.getAppContext().getDeviceId_2(),
                mStringLatitude,
                mStringLongitude,
                mStringAccuracy,
                mStringPositionSource,
                "9",
                "",
                "",
                "",
                "",
                RenvaTroApplication.getAppContext().getUser_2().getNumericId(),
                "",
                "",
                "",
                ToolBox.getBatteryLevel(this),
                "");

        // On failure, only the toast in onSendFailed is shown; no SMS fallback is attempted.
        packet.setSendSmsOnFail(false);
        // Queued into the queue created in onCreate; the callbacks above report the outcome.
        SendPacketService.getInstance().sendPacket(packet, mQueueId);
    }

    /**
     * Este método se sobreescribe para poder identificar cuando se otorga el permiso (se llama una
     * vez que se devuelve el resultado de la petición de permisos de solicitud).
     *
     * @param requestCode  código que identifica si los resultados devueltos corresponden a la
     *                     petición de permisos de ubicación.
     *
     * @param permissions  arreglo con los permisos solicitados.
     *
     * @param grantResults el otorgamiento o no de los permisos de solitud. Si se produce la
     *                     cancelación de la solicitud, establece el arreglo en vacío.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for other request codes are left to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 34: location permissions request code
        if (requestCode == 34) {
            // An empty array means the request was interrupted; nothing else happens, so updates
            // start only on a later resume.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                mLocationWrapper.checkPermissionsAndStartLocationUpdates();
            } else {
                // Permission denied.
                showSnackbarPermission();
            }
        }
    }

    /**
     * Shows a {@link Snackbar}.
     *
     */
    private void showSnackbarPermission() {

        // The action opens the system details screen for this app's own package, where the user
        // can grant the denied permission manually.
        showSnackbarLong(R.string.permission_denied_explanation, R.string.settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // NEW_TASK starts the settings screen in its own task rather than on top
                        // of this activity's stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Anchored to the content root view so the snackbar works whatever layout is shown; it stays
     * for LENGTH_LONG unless the action is tapped.
     */
    private void showSnackbarLong(int mainTextStringId, int actionStringId, View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getResources().getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

}
