/*
 * Presenter for the assignment map screen. It sends a new state for an Assign through
 * ChangeAssignStateUseCase and turns the returned state into view calls. Picture and location
 * requests pass straight to their wrappers. takeView must come before changeAssignState, which
 * calls the view at once. dropView clears the view and disposes the use case.
 */
package com.renvatro.android.vigicontrol.features.assignmap;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;
import com.renvatro.android.vigicontrol.helper.location.LocationWrapper;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;

import io.reactivex.observers.DisposableObserver;

public class AssignMapPresenter implements BasePresenter<AssignMapViewContract> {

    private AssignMapViewContract mView;
    private ChangeAssignStateUseCase mChangeAssignStateUseCase;
    private PictureWrapper mPictureHelper;
    private LocationWrapper mLocationWrapper;

    public AssignMapPresenter(ChangeAssignStateUseCase changeAssignStateUseCase, PictureWrapper pictureWrapper, LocationWrapper locationWrapper) {
        mChangeAssignStateUseCase = changeAssignStateUseCase;
        mPictureHelper = pictureWrapper;
        mLocationWrapper = locationWrapper;
    }

    @Override
    public void takeView(AssignMapViewContract view) {
        mView = view;
    }

    @Override
    public void dropView() {
        mView = null;
        mChangeAssignStateUseCase.dispose();
    }

    /**
     * The new state is written into the caller's Assign object before the request, and the
     * previous state is put back if the request fails.
     */
    public void changeAssignState(Assign assign, String state) {
        mView.showLoading();
        final String previousState = assign.getAmvEstado();
        assign.setAmvEstado(state);
        // The use case reads this Assign only when it builds its request, so setAssign has to run
        // before execute.
        mChangeAssignStateUseCase.setAssign(assign);
        mChangeAssignStateUseCase.execute(new DisposableObserver<Assign>() {
            @Override
            public void onNext(Assign assign) {
                // The returned state picks the view reaction: "2" or "3" closes the screen, "12"
                // reports arrival, and any other value only hides the loading indicator, which
                // every success path does after the branch.
                if(assign.getAmvEstado().equals("2") || assign.getAmvEstado().equals("3") ) {
                    mView.finishActivity();
                } else if(assign.getAmvEstado().equals("12") ){
                    mView.stateIsArrival();
                }
                mView.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                // A failure restores the previous state on the Assign object.
                assign.setAmvEstado(previousState);
                mView.hideLoading();
                mView.showToast(R.string.error_changing_assign_state);
            }

            // All handling happens in onNext, so completion needs nothing more.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Delegates fully to the picture wrapper and lets any exception it throws reach the caller.
     */
    public void checkPermissionsAndTakePicture() throws Exception {
        mPictureHelper.checkCameraPermissionAndTakePicture();
    }

    public void stopLocationUpdates() {
        mLocationWrapper.stopLocationUpdates();
    }

    public void checkPermissionsAndStartLocationUpdates() {
        mLocationWrapper.checkPermissionsAndStartLocationUpdates();
    }

    /**
     * The photo path lives in the picture wrapper; the presenter keeps no copy of its own.
     */
    public String getCurrentPhotoPath() {
        return mPictureHelper.getCurrentPhotoPath();
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        mPictureHelper.setCurrentPhotoPath(currentPhotoPath);
    }

}
