/*
 * Manages the account's checkpoints on the server: it downloads and lists them, opens one in a
 * detail fragment, and creates, updates or deletes it through HTTP GET requests built from the
 * app's protocol, IP and port. A Timer on a background thread posts to a main-thread Handler every
 * ten seconds to ask for a location fix. Fixes arrive in locationManagerFinshedWithCoords, which
 * may start a ReverseGeocoder whose result fills address and textPosition. Fragment callbacks
 * drive the rest: a picked item shows the detail, save and delete pop it and call the server, and
 * onSaveNfc launches WriteNfcDialog, whose result in onActivityResult triggers the save. A camera
 * or gallery photo waits in lastImage until a save succeeds; uploadLastImage then sends it with
 * Retrofit and updateCheckPoint sends the checkpoint again.
 */
package com.renvatro.android.vigicontrol.features.settings.checkpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.WriteNfcDialog;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.model.Checkpoint;
import com.renvatro.android.vigicontrol.model.CheckpointUpdate;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.networking.retrofit.CheckpointService;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The implemented interfaces make this one activity the receiver of location fixes, geocoder
 * results and the interactions of both fragments.
 */
public class CheckPointActivity extends RenvaTroActivity implements
        LocationManagerDelegate,
        ReverseGeocoderListener,
        AdapterView.OnItemSelectedListener,
        CheckPointListFragment.OnListFragmentInteractionListener,
        CheckPointDetail.OnFragmentInteractionListener {

    /**
     * Within this class the list is only read, in getCheckPoints, where a null or empty list lets
     * the download go ahead.
     */
    ArrayList<Checkpoint> checkpointsList = new ArrayList<>();
    /**
     * Holds the running ReverseGeocoder so that a new lookup or onDestroy can cancel it.
     */
    ReverseGeocoder directionsTask;
    public PictureWrapper mPictureHelper;
    /**
     * A value of 0.0 means no coordinates yet. onListFragmentInteraction compares latitude with 0
     * before it falls back to stored values.
     */
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    private int accuracy = 0;
    /**
     * Gates reverse geocoding. It is cleared when a lookup starts and set again when the result
     * arrives, so a new lookup waits for the previous result.
     */
    protected boolean addressNeedMorePrecision = true;
    /**
     * Shown inside textPosition until the first geocoder result replaces it.
     */
    public String address = "N/A";
    /**
     * Holds the picture to upload after the next successful save. It is cleared only when the
     * upload returns HTTP 200, so a failed upload is retried on a later save.
     */
    private File lastImage = null;
    private final String TAG = "CheckPointActivity";
    /**
     * Rebuilt on every fix and every geocoder result from the position label, the address and the
     * rounded accuracy.
     */
    public String textPosition = "";
    /**
     * Request code that ties the WriteNfcDialog result in onActivityResult back to the launch in
     * onSaveNfc.
     */
    private static final int NFC_REQUEST = 1001;
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    @Override
    protected void onCreate(Bundle savedInstance) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstance);
        setContentView(R.layout.check_point_activity);

        // Runs before startTimer, so the list download is requested before the first location poll
        // is posted.
        findAndInitViews();
        setBackgroundImage();

        startTimer();

        // onActivityResult reads the camera photo path back from this helper for
        // REQUEST_CAPTURE_IMAGE.
        mPictureHelper = new PictureWrapper(this);
    }

    private Timer timer;

    void startTimer() {
        // With a delay of 0 and a period of 10000 ms, the first poll runs at once and then every
        // ten seconds until cancelTimer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts a message and
                // leaves the location request to the Handler.
                handler.sendEmptyMessage(0);
            }
        }, 0, 10000);
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The Handler is created while the activity is constructed, so it runs on the main thread's
     * Looper. The message's what value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Passes this activity, which is the class's LocationManagerDelegate, together with a
            // null second argument.
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(CheckPointActivity.this, null);
        }
    };

    @Override
    protected void findAndInitViews() {
        findViewById(R.id.textView5);
        // Starts the first checkpoint download when onCreate calls this method.
        getCheckPoints();
    }

    private void getCheckPoints() {

        // The location polling started in onCreate goes on after a save or delete; onDestroy
        // stops it.

        if (checkpointsList == null || checkpointsList.size() == 0) {
            // Both branches of the callback call hideLoading, so the spinner never outlives the
            // request.
            showLoading();

            String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
            String ip = RenvaTroApplication.getAppContext().getIp();

            final  SharedPreferences sharedPreferences = RenvaTroApplication.
                    getAppContext().getSharedPreferences(AppParams.CHECKPOINTS_PREFERENCES_NAME,Context.MODE_PRIVATE);

            // Builds a one-element filter array, [{"property":"cue_iid","value": account id}],
            // which is URL-encoded and appended to the checkpoints path.
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonParam = new JSONObject();

            try {
                jsonParam.put("property", "cue_iid");
                jsonParam.put("value", RenvaTroApplication.getAppContext().getAccountId());
                jsonArray.put(jsonParam);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String request = RenvaTroApplication.getAppContext().getProtocol()
                    + "://" + ip + ":" + port + AppParams.REST_CHECKPOINTS + Uri.encode(jsonArray.toString());
            // The request runs asynchronously, and onRequestFinished reports the outcome together
            // with the raw response text.
            HttpGetRequest httpGetRequest = new HttpGetRequest(request, new HttpRequestListener() {
                @Override
                public void onProgressUpdated(int percentage) {

                }

                @Override
                public void onRequestFinished(boolean completedSuccessfully, String response) {
                    hideLoading();
                    if (completedSuccessfully) {

                        // The raw response is cached under CP_NFC before it is displayed, so a
                        // later failed request can still show this list.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("CP_NFC",response);
                        editor.apply();

                        mostrarLista(response);
                    }else {
                        // fall back to the last list stored on the device
                        String cp = sharedPreferences.getString("CP_NFC","");
                        mostrarLista(cp);
                    }
                }
            });
            httpGetRequest.execute();
        }
    }

    private void mostrarLista(String cp) {
        // Hands the raw response string to the list fragment, which parses it itself.
        CheckPointListFragment fragment = CheckPointListFragment.newInstance(1, cp);
        // Replaces the container and records a back stack entry named BACK_STACK_ROOT_TAG.
        // commitAllowingStateLoss keeps the commit from throwing if the HTTP callback arrives
        // after the activity's state was saved.
        getSupportFragmentManager().beginTransaction().
                replace(com.renvatro.android.cleanapp.R.id.contenedor, fragment)
                .addToBackStack(BACK_STACK_ROOT_TAG)
                .commitAllowingStateLoss();
    }

    private void mostrarDetalle(Checkpoint checkpoint) {
        // The detail fragment receives the checkpoint as a Gson JSON string rather than as an
        // object.
        CheckPointDetail fragment = CheckPointDetail.newInstance(new Gson().toJson(checkpoint));
        // The tag lets onBackPressed find this fragment. The unnamed back stack entry is what
        // popBackStackImmediate removes in onSaveCheckPoint, onDeleteCheckPoint and onCancel.
        getSupportFragmentManager().beginTransaction().
                replace(com.renvatro.android.cleanapp.R.id.contenedor, fragment, CheckPointDetail.Companion.getTAG())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only the view with id listRound gets a context menu, holding a single delete item with
        // id 0.
        if (v.getId() == R.id.listRound) {
            menu.add(0, 0, 0, R.string.delete);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager locationManager,
                                                 Double _longitude, Double _latitude,
                                                 final float accurancy, String extras) {

        latitude = _latitude;
        longitude = _longitude;
        // Math.round on the float gives an int, so 12.6 becomes 13. The < 50 test below uses the
        // unrounded value, so a fix of 49.7 passes even though it displays as 50.
        accuracy = Math.round(accurancy);
        // Uses the address that is current now, which may come from an earlier fix until a new
        // lookup finishes.
        textPosition = getText(R.string.position) + ": " + getResources().getString(R.string.address_aprox)
                + " " + address + ", " + getResources().getString(R.string.acurrancy) + ": " + accuracy;

        // Starts a lookup only for a fix under 50 while no other lookup is pending. Clearing the
        // flag first blocks further lookups until onReverseGeocoderAsyncTaskFinished sets it
        // again.
        if (latitude != null && longitude != null && addressNeedMorePrecision && accurancy < 50) {
            addressNeedMorePrecision = false;

            if (directionsTask != null) {
                // Cancels any older lookup so that only one geocoder runs at a time.
                directionsTask.cancel();
            }
            directionsTask = new ReverseGeocoder(this, latitude.toString(), longitude.toString());
            directionsTask.execute();
        }
    }


    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(CheckPointDetail.Companion.getTAG());

        // With the list on screen, finish closes the activity. Otherwise super alone would pop the
        // list entry and leave an empty container.
        if ((fragment == null || !fragment.isVisible())) {
            finish();
        }
        // Still runs in both cases. When the detail is visible, it pops the detail back to the
        // list.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-applies the language setting the application currently holds each time a result comes
        // back.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

        if (requestCode == NFC_REQUEST) {
            // A write reported as OK still counts as an error when nfcCheckpoint is null, because
            // there is nothing to save.
            if (resultCode == Activity.RESULT_OK && nfcCheckpoint != null) {
                Toast.makeText(this, getString(R.string.tag_writing_ok), Toast.LENGTH_LONG).show();
                saveCheckPoint(nfcCheckpoint);
                    // Clearing nfcCheckpoint keeps a later result from saving the same checkpoint
                    // twice.
                    nfcCheckpoint = null;
            } else {
                Toast.makeText(this, getString(R.string.tag_writing_error), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1888) {
            // image picked from the gallery
            if (resultCode == Activity.RESULT_OK && data != null) {

                // The content Uri is turned into a file path. A null path ends the handling with
                // an error toast.
                String path = PictureWrapper.getRealPathFromUri(this, data.getData());

                Log.d(TAG, "Photo gallery path: " + path);
                if (path == null) {
                    Toast.makeText(this, getString(R.string.processing_image_error), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // lastImage is set to the copy before compression, so it stays pending even if
                    // compression fails.
                    File from = PictureUtils.copyGalleryFileToAppDirectory(path, this);
                    lastImage = from;
                    String absoluteNewPath = from.getAbsolutePath();
                    boolean compressPictureWithOrientation = PictureUtils.compressPictureWithOrientation(absoluteNewPath);
                    if (compressPictureWithOrientation == true) {
                        Toast.makeText(this, R.string.processing_image_ok, Toast.LENGTH_LONG).show();
                    } else {
                        String errorMessage = "Error al comprimir la imagen";
                        Log.e(TAG, errorMessage);
                        LogRepository.addLog(errorMessage);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    LogRepository.addLog(e.toString());
                    Toast.makeText(this, getString(R.string.processing_image_error), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == PictureWrapper.REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // picture taken with the camera
            boolean compressPictureWithOrientation = PictureUtils.compressPictureWithOrientation(mPictureHelper.getCurrentPhotoPath());
            // For a camera photo, lastImage is set only when compression succeeds. On failure the
            // file is deleted and any earlier lastImage is kept.
            if (compressPictureWithOrientation == true) {
                lastImage = new File(mPictureHelper.getCurrentPhotoPath());
                Toast.makeText(this, R.string.processing_image_ok, Toast.LENGTH_LONG).show();
            } else {
                FileUtils.deleteFileNoCheck(mPictureHelper.getCurrentPhotoPath());
                Toast.makeText(this, getString(R.string.processing_image_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void saveCheckPoint(final Checkpoint checkPoint) {

        // A null id means a new checkpoint, so both the progress text and the done text switch
        // between the create strings and the update strings.
        String str = getText(checkPoint.getId() == null ? R.string.creating_cp_2 : R.string.checkpoint_updating).toString();
        final String done = getText(checkPoint.getId() == null ? R.string.checkpoint_created_ok : R.string.checkpoint_updated).toString();
        showLoadingText(str);

        String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
        String ip = RenvaTroApplication.getAppContext().getIp();
        // Builds the create or update URL. Id=0 is sent for a new checkpoint, or Id=42 for a
        // checkpoint with id 42. The reference is trimmed, text fields are URL-encoded, and
        // chp_iTolerancia is always 1.
        String request = RenvaTroApplication.getAppContext().getProtocol()
                + "://" + ip + ":" + port + AppParams.REST_CREATE_CHECKPOINT + (checkPoint.getId() == null ? "&Id=0" : "&Id=" + checkPoint.getId()) +
                "&cue_iid=" + RenvaTroApplication.getAppContext().getAccountId() +
                "&chp_cReference=" + Uri.encode(checkPoint.getChpCReference().trim()) +
                "&chp_rLatitud=" + Uri.encode(checkPoint.getChpRLatitud()) +
                "&chp_rLongitud=" + Uri.encode(checkPoint.getChpRLongitud()) +
                "&chp_iTolerancia=" + 1 +
                "&chp_nTipo=" + checkPoint.getChpNTipo() +
                "&zon_cdescripcion=" + Uri.encode(checkPoint.getZonCdescripcion()) +
                "&zon_mobservacion=" + Uri.encode(checkPoint.getZonMobservacion());

        HttpGetRequest createUserRequest = new HttpGetRequest(request, new HttpRequestListener() {
            @Override
            public void onProgressUpdated(int percentage) {

            }

            @Override
            public void onRequestFinished(boolean completedSuccessfully, String response) {

                hideLoading();
                if (completedSuccessfully) {
                    Toast.makeText(CheckPointActivity.this, done, Toast.LENGTH_LONG).show();
                    // Reloads the list at once, so the reload runs alongside any image upload
                    // started below.
                    getCheckPoints();

                    // The image upload needs the Id from the response. It goes ahead only if
                    // "success" is true and "rows" has at least one element, and it uses the first
                    // row.
                    if (lastImage != null) {
                        try {
                            Log.i(TAG, response);
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getBoolean("success")) {
                                JSONArray jsonArray = jsonResponse.getJSONArray("rows");
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonRow = jsonArray.getJSONObject(0);
                                    // Takes the account field from the server row only when the
                                    // checkpoint has none of its own.
                                    if (checkPoint.getZonIidcuenta() == null) {
                                        checkPoint.setZonIidcuenta(jsonRow.getString("zon_iidcuenta"));
                                    }
                                    String id = jsonRow.getString("Id");
                                    uploadLastImage(id, checkPoint);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(CheckPointActivity.this, R.string.checkpoint_created_error, Toast.LENGTH_LONG).show();
                    // The failure is written to LogRepository with the checkpoint's cue_cnombre so
                    // that the send can be traced later.
                    LogRepository.addLog("CHECKPOINT SEND FAILED. NAME: " + checkPoint.getCueCnombre());
                }
            }
        });
        createUserRequest.execute();
    }

    private void updateCheckPoint(Checkpoint checkPoint, final int id) {

        // Unlike save and delete, this step uses the Retrofit CheckpointService instead of
        // HttpGetRequest.
        CheckpointService service = RetrofitClient.getClient().create(CheckpointService.class);

        CheckpointUpdate departmentUpdate = new CheckpointUpdate(checkPoint, id);
        Gson gson = new Gson();
        gson.toJson(departmentUpdate);

        // The id is sent both inside the CheckpointUpdate body and as a separate string argument.
        Call call = service.updateCheckpoint(departmentUpdate, String.valueOf(id));
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                if (response.code() == 200) {
                    Log.i(TAG, response.message());
                }
                Log.i(TAG, response.message());
            }

            @Override
            public void onFailure(Call call, Throwable t) {

                // Failures are only logged, with no toast. The image has already been uploaded by
                // this point.
                Log.i(TAG, t.getMessage() + " ");
                LogRepository.addLog(t.getMessage());
            }
        });
    }

    private void deleteCheckPoint(final Checkpoint checkPoint) {
        String str = getText(R.string.checkpoint_deleting).toString();
        showLoadingText(str);

        String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
        String ip = RenvaTroApplication.getAppContext().getIp();
        Date currentDate = new Date();
        // Appends the current time in milliseconds as _dc, so no two delete URLs are the same,
        // followed by Id=0 when the checkpoint has no id.
        String request = RenvaTroApplication.getAppContext().getProtocol()
                + "://" + ip + ":" + port + AppParams.REST_DELETE_CHECKPOINT
                + "&_dc=" + currentDate.getTime()
                + (checkPoint.getId() == null ? "&Id=0" : "&Id=" + checkPoint.getId());

        HttpGetRequest createUserRequest = new HttpGetRequest(request, new HttpRequestListener() {

            @Override
            public void onProgressUpdated(int percentage) {
            }

            @Override
            public void onRequestFinished(boolean completedSuccessfully, String response) {

                hideLoading();
                if (completedSuccessfully) {
                    Toast.makeText(CheckPointActivity.this, R.string.checkpoint_deleted, Toast.LENGTH_LONG).show();
                    // Reloads the list after a successful delete.
                    getCheckPoints();
                } else {
                    Toast.makeText(CheckPointActivity.this, R.string.checkpoint_deleted_error, Toast.LENGTH_LONG).show();
                    LogRepository.addLog("CHECKPOINT SEND FAILED. NAME: " + checkPoint.getCueCnombre());
                }
            }
        });
        createUserRequest.execute();
    }


    private void uploadLastImage(final String id, final Checkpoint checkPoint) {
        // Records the file name on the checkpoint before the upload. The server only receives the
        // name through updateCheckPoint, after the upload returns 200.
        checkPoint.setZonCimagen(lastImage.getName());
        CheckpointService service = RetrofitClient.getClient().create(CheckpointService.class);

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), lastImage);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData(id + ".jpg", lastImage.getName(), requestFile);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(body)
                .build();

        Call call = service.uploadImage(requestBody);
        Log.i(TAG, "uploadImage: " + call.request().url().toString());
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // Only a 200 clears lastImage and sends the update. Any other code leaves the
                // image pending for the next successful save.
                if (response.code() == 200) {
                    lastImage = null;
                    // The id came from the server's JSON row as a string and is parsed to an int
                    // for the update request.
                    updateCheckPoint(checkPoint, Integer.parseInt(id));
                }
                Log.i(TAG, response.message());
            }

            @Override
            public void onFailure(Call call, Throwable t) {

                Log.i(TAG, t.getMessage() + "");
                LogRepository.addLog(t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ten-second polling that onCreate started, and then cancels any pending reverse
        // geocode.
        cancelTimer();

        if (directionsTask != null) {
            directionsTask.cancel();
        }
    }

    @Override
    public void onReverseGeocoderAsyncTaskFinished(String result) {
        // Replaces the placeholder address and rebuilds textPosition with the last rounded
        // accuracy. Setting the flag again allows the next fix under 50 to start a new lookup.
        address = result;
        textPosition = getText(R.string.position) + ": " + getResources().getString(R.string.address_aprox)
                + " " + address + ", " + getResources().getString(R.string.acurrancy) + ": " + accuracy;
        addressNeedMorePrecision = true;
    }

    public Checkpoint nfcCheckpoint = null;

    @Override
    public void onListFragmentInteraction(Checkpoint item) {

        // Fills in coordinates in order: the live fix, then the last stored location, then the
        // account's "lat,lng" string.
        if (latitude == 0) {

            latitude = SharedPreferencesRepository.getLatitudeLastLocation();
            longitude = SharedPreferencesRepository.getLongitudeLastLocation();

            if (latitude == 0) {

                String latXlongAccount = SharedPreferencesRepository.getLatLngAccount();

                // The string "40.4,-3.7" gives latitude 40.4 and longitude -3.7. A string with no
                // comma throws on latLng[1], which the generic catch absorbs after latitude is
                // already set.
                String []  latLng = latXlongAccount.split(",");

                try {

                    latitude = Double.parseDouble(latLng[0]);
                    longitude = Double.parseDouble(latLng[1]);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // The detail is shown whatever coordinates were found, including 0.
        mostrarDetalle(item);
    }

    @Override
    public void onSaveNfc(final Checkpoint checkpoint, final boolean blockWrite) {
        // Stored before any dialog so that onActivityResult can save this checkpoint once the tag
        // write succeeds. Answering no leaves it set.
        nfcCheckpoint = checkpoint;
        if (blockWrite) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.bloquear_escritura_alerta);
            // The No button only closes the dialog, and setCancelable(false) prevents dismissing
            // the dialog any other way.
            builder.setCancelable(false).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent intent = new Intent(CheckPointActivity.this, WriteNfcDialog.class);
                    // The tag receives only the checkpoint reference, along with the lock flag.
                    intent.putExtra("data", checkpoint.getChpCReference());
                    intent.putExtra("lock", blockWrite);
                    startActivityForResult(intent, NFC_REQUEST);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Intent intent = new Intent(CheckPointActivity.this, WriteNfcDialog.class);
            intent.putExtra("data", checkpoint.getChpCReference());
            intent.putExtra("lock", blockWrite);
            startActivityForResult(intent, NFC_REQUEST);
        }
    }

    @Override
    public void onSaveCheckPoint(Checkpoint checkpoint) {
        // Pops the detail immediately, so the list is back on screen while the save request runs.
        getSupportFragmentManager().popBackStackImmediate();
        saveCheckPoint(checkpoint);
    }

    @Override
    public void onDeleteCheckPoint(Checkpoint checkpoint) {
        // Pops the detail back to the list before the delete request starts.
        getSupportFragmentManager().popBackStackImmediate();
        deleteCheckPoint(checkpoint);
    }

    @Override
    public void onCancel() {
        // Returns to the list without calling the server.
        getSupportFragmentManager().popBackStackImmediate();
    }

}
