/*
 * Lists the contacts of an assignment's account. onCreate reads the Assign from the intent, then
 * findAndInitViews calls showList, which requests contacts filtered by the assign's account id.
 * The Retrofit callback stores the returned rows in keyJson and calls showDialogKey to parse, sort
 * and show them. The pending request is cancelled in onDestroy, and a finished background image
 * download redraws the background.
 */
package com.renvatro.android.vigicontrol.features.assignmap;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Contact;
import com.renvatro.android.vigicontrol.features.assignmap.event.ContactsAdapter;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.networking.retrofit.AssignService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsActivity extends RenvaTroActivity implements ImageDownloadAsyncTaskListener {
    public static final String EXTRA_ASSIGN = "ASSIGN_EXTRA";
    private ImageView imgNavLogo;
    private ListView contactList;

    private Assign mCurrentAssign;

    /**
     * Holds the fetched contact rows; while it is null, showList requests them instead of drawing
     * the list.
     */
    JsonArray keyJson = null;

    private String restResponse = "";
    private ArrayList<Contact> contactJsonList = new ArrayList<>();
    private Call<JsonObject> mContactsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        contactList = (ListView) findViewById(R.id.contactList);

        if (getIntent().getExtras() != null) {
            mCurrentAssign = getIntent().getExtras().getParcelable(EXTRA_ASSIGN);
        }

        setSupportActionBar(toolbar);
        findAndInitViews();

        // Insert background image
        setBackgroundImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the callback from filling a destroyed screen; Retrofit reports a
        // cancelled call to onFailure, which only logs.
        if (mContactsCall != null) {
            mContactsCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onImageDownloadAsyncTaskFinished() {
        // Insert background image
        setBackgroundImage();
    }

    @Override
    protected void findAndInitViews() {
        showList();
    }

    private void showList() {
        if (keyJson == null) {
            // The filter is a JSON array with one property/value pair; an account id of 42 gives
            // [{"property":"tel_iidcuenta","value":"42"}].
            String filter = "[{\"property\":\"tel_iidcuenta\",\"value\":\"" + mCurrentAssign.getRecIidcuenta() + "\"}]";

            AssignService assignService = ServiceGenerator.getAssignService();
            mContactsCall = assignService.getContacts(filter);
            mContactsCall.enqueue(keysCallback);

        } else {
            showDialogKey();
        }
    }

    private void showDialogKey() {
        // setting height to 0 hides the dividers
        contactList.setDividerHeight(0);
        for (int i = 0; i < keyJson.size(); i++) {
            JsonObject keyItem = keyJson.get(i).getAsJsonObject();
            Gson g = new Gson();
            // Gson turns each row into a Contact, which is appended to contactJsonList; the list
            // is not cleared beforehand.
            Contact contact = g.fromJson(keyItem.toString(), Contact.class);
            contactJsonList.add(contact);
        }

        // Sorting runs before the adapter is built, so rows appear in ascending getOrdenforSort
        // order.
        Collections.sort(contactJsonList, Comparator.comparing(Contact::getOrdenforSort));

        ContactsAdapter adapter = new ContactsAdapter(this, contactJsonList);
        contactList.setAdapter(adapter);
    }

    Callback keysCallback = new Callback<JsonObject>() {

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            JsonObject body = response.body();
            // The list is shown only for a body with success true and a total above zero; a total
            // of 0 or a null body leaves it empty.
            if (body != null && body.get("success").getAsBoolean() && body.get("total").getAsInt() > 0) {
                keyJson = body.getAsJsonArray("rows");
                showDialogKey();
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // A failed request only logs, so the list stays empty.
            Log.e("@_RenvaTroActivity", "Error el contacto");
        }
    };
}
