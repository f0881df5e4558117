/*
 * Changes an assign's state on the server for the pending tab and reports the result to its view.
 * changeAssignState writes the new state into the Assign, hands it to ChangeAssignStateUseCase and
 * executes it. On success the server's fields are copied back; on failure the previous state is
 * restored. takeView must come before changeAssignState, which uses the view at once, and dropView
 * disposes the use case and clears the view.
 */
package com.renvatro.android.vigicontrol.features.assign.tabs;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assignmap.ChangeAssignStateUseCase;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;

import io.reactivex.observers.DisposableObserver;

public class AssignPendingPresenter implements BasePresenter<AssignPendingViewContract> {

    private AssignPendingViewContract mView;
    private ChangeAssignStateUseCase mChangeAssignStateUseCase;
    private Assign mCurrentActionAssign;

    public AssignPendingPresenter(ChangeAssignStateUseCase changeAssignStateUseCase) {
        mChangeAssignStateUseCase = changeAssignStateUseCase;
    }

    public void changeAssignState(final Assign obj, final String state) {
        mView.showLoading();
        // Saved so onError can undo the state written just below.
        final String previousState = obj.getAmvEstado();
        obj.setAmvEstado(state);
        mChangeAssignStateUseCase.setAssign(obj);
        mChangeAssignStateUseCase.execute(new DisposableObserver<Assign>() {
            @Override
            public void onNext(Assign response) {
                // Updates, in place, the same Assign instance the adapter holds, using the values
                // returned by the server.
                obj.setId(response.getId());
                obj.setAmvEstado(response.getAmvEstado());
                obj.setAmvObjectid(response.getAmvObjectid());
                obj.setAmvObjecttypeid(response.getAmvObjecttypeid());
                obj.setAmvPrioridad(response.getAmvPrioridad());
                obj.setRecIid(response.getRecIid());
                mView.hideLoading();
                // Branches on the server-returned state: "2" shows a success toast and asks the
                // view to reload the assigns, and any other state hands the assign to
                // onStateChangedToGo.
                if(obj.getAmvEstado().equals("2")) {
                    mView.showToast(R.string.ok_changing_assign_state);
                    mView.getAssigns();
                }
                else
                    mView.onStateChangedToGo(obj);
            }

            @Override
            public void onError(Throwable e) {
                obj.setAmvEstado(previousState);
                mView.hideLoading();
                mView.showToast(R.string.error_changing_assign_state);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void takeView(AssignPendingViewContract view) {
        mView = view;
    }

    @Override
    public void dropView() {
        mChangeAssignStateUseCase.dispose();
        mView = null;
    }
}
