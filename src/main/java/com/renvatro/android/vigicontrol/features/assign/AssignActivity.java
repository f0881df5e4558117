/*
 * Shows the list of assigns split into a pending tab and a processed tab. AssignPresenter loads
 * the data and calls back through AssignViewContract. onCreate clears two notifications, stops the
 * home button animation and binds the views. It then builds the presenter with its use cases on io
 * and main-thread schedulers, attaches itself and starts the first load. While the activity is
 * started it listens on the default EventBus for cancelled and new assign events, and each of
 * these reloads the list. Presenter callbacks drive the retry layer, the tabs and the move to the
 * map screen.
 */
package com.renvatro.android.vigicontrol.features.assign;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.domain.usecase.GetAssignsUseCase;
import com.renvatro.android.vigicontrol.features.assign.tabs.AssignPendingFragment;
import com.renvatro.android.vigicontrol.features.assignmap.AssignMapActivity;
import com.renvatro.android.vigicontrol.features.assignmap.ChangeAssignStateUseCase;
import com.renvatro.android.vigicontrol.features.assignmap.event.CancelledAsignEvent;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.home.event.NewAssignEvent;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignActivity extends RenvaTroActivity implements AssignViewContract, AssignPendingFragment.AssignPendingFragmentListener {

    public AssignPresenter presenter;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    AssignViewPagerAdapter adapter;

    private RelativeLayout layRetry;
    private AppCompatButton btnRetry;
    private TextView assignListEmpty;
    private LinearLayout layMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign);

        //Cancel the notification
        NotificationHelper notificationHelper = new NotificationHelper(this);
        // Opening the list clears both the cancelled-assign and the new-assign notification,
        // whichever of them is showing.
        notificationHelper.cancellById(NotificationHelper.CANCEL_ASSIGN_NOTIF_ID);
        notificationHelper.cancellById(NotificationHelper.NEW_ASSIGN_NOTIF_ID);

        //Stop animating the assign button on home
        SharedPreferencesRepository.setAnimateAssignBtnHome(false);

        // Views must be bound before the presenter starts, because initialize() calls showLoading
        // at once and its callbacks touch these fields.
        findAndInitViews();

        RenvaTroApplication application = RenvaTroApplication.getAppContext();
        // The device id is fixed into GetAssignsUseCase when it is built, so every load during
        // this activity's life uses the same id.
        String deviceId = application.getDeviceId_2();

        presenter = new AssignPresenter(
                new GetAssignsUseCase(
                        Schedulers.io(),
                        AndroidSchedulers.mainThread(),
                        deviceId),
                new ChangeAssignStateUseCase(
                        Schedulers.io(),
                        AndroidSchedulers.mainThread()
                )
        );
        // takeView must come before initialize, since getAssigns calls view.showLoading straight
        // away and would otherwise hit a null view.
        presenter.takeView(this);
        presenter.initialize();
    }

    @Override
    protected void findAndInitViews() {

        setBackgroundImage();

        layRetry = findViewById(R.id.rl_retry);
        btnRetry = findViewById(R.id.btn_retry);
        assignListEmpty = findViewById(R.id.assign_list_empty);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.sliding_tabs);
        layMain = findViewById(R.id.act_assign_lay_main);

        TextView labelTitle = findViewById(R.id.labelTitle);
        String title = getString(R.string.assign);
        try {
            // The title defaults to the assign string resource. A config JSON with a
            // btnHomeAsignacionNombre key overrides it, and optString keeps the default when the
            // key is absent.
            title = new JSONObject(SharedPreferencesRepository.getConfig()).optString("btnHomeAsignacionNombre", title);
        } catch (JSONException e) {
            // Config that fails to parse is only logged, so the title stays at the resource
            // string.
            e.printStackTrace();
        }
        labelTitle.setText(title);

        setUpUIEvents();
    }

    private void setUpUIEvents() {
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry layer is hidden before reloading; if this load fails too, the
                // presenter's onError shows it again.
                showRetry(false);
                presenter.getAssigns();
            }
        });
    }

    /////// Implements methods of AssignViewContract ////////

    @Override
    public void showRetry(boolean active) {

        if (active)
            layRetry.setVisibility(View.VISIBLE);
        else
            layRetry.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        // The loading indicator comes from RenvaTroActivity; these overrides only route the
        // contract methods to it.
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showToast(int stringId) {
        Toast.makeText(this, getResources().getString(stringId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void navigateToAssignDetail(Assign model) {
        Intent intent = new Intent(this, AssignMapActivity.class);
        // Assign travels as an intent extra under the ASSIGN_EXTRA key, so it has to be
        // Serializable or Parcelable for putExtra to accept it.
        intent.putExtra("ASSIGN_EXTRA", model);
        startActivity(intent);
        // finish() takes the list off the back stack, so leaving the map screen does not return
        // here.
        finish();
    }

    @Override
    public void showAssignsTabs() {
        layMain.setVisibility(View.VISIBLE);
        // A new adapter is built on every load, so each reload replaces the tab fragments with
        // ones made from the presenter's latest lists.
        adapter = new AssignViewPagerAdapter(getSupportFragmentManager(), this, presenter.getPendingList(), presenter.getProcessedList());
        viewPager.setAdapter(adapter);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    //////////////////// listeners post actions //////////////////

    @Override
    public void getAssigns() {
        // Lets the pending tab fragment ask for a reload through AssignPendingFragmentListener.
        presenter.getAssigns();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssignCancellEvent(CancelledAsignEvent assign) {
        // Events arrive on the main thread, so the reload can touch views directly; the home
        // button animation flag is switched off again as well.
        getAssigns();
        SharedPreferencesRepository.setAnimateAssignBtnHome(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewAssignEvent(NewAssignEvent assign) {
        getAssigns();
        SharedPreferencesRepository.setAnimateAssignBtnHome(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so events posted while the activity is
        // stopped are not delivered to these subscribers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onDestroy() {
        // The view is dropped before super.onDestroy, so the presenter releases its load use case
        // and stops holding this activity.
        presenter.dropView();
        super.onDestroy();
    }

}
