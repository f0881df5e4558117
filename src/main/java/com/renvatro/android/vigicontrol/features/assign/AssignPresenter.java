/*
 * Loads assigns through GetAssignsUseCase and sorts them by their state code into a pending list
 * and a processed list, which the view reads back after showAssignsTabs. The view must be attached
 * with takeView before initialize or getAssigns is called. dropView releases the load use case and
 * clears the view. Each successful emission replaces both lists.
 */
package com.renvatro.android.vigicontrol.features.assign;

import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.domain.usecase.GetAssignsUseCase;
import com.renvatro.android.vigicontrol.features.assignmap.ChangeAssignStateUseCase;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class AssignPresenter implements BasePresenter<AssignViewContract> {


    private AssignViewContract view;

    // Use case
    private GetAssignsUseCase getAssignsUseCase;
    private ChangeAssignStateUseCase changeAssignStateUseCase;

    /**
     * Both lists are null until the first onNext, and each emission builds new lists rather than
     * clearing these ones.
     */
    ArrayList<Assign> pendingList;
    ArrayList<Assign> processedList;

    public AssignPresenter(GetAssignsUseCase getAssignsUseCase, ChangeAssignStateUseCase changeAssignStateUseCase) {
        this.getAssignsUseCase = getAssignsUseCase;
        this.changeAssignStateUseCase = changeAssignStateUseCase;
    }

    //////// Overriding methods

    @Override
    public void takeView(AssignViewContract view) {
        this.view = view;
    }

    @Override
    public void dropView() {
        getAssignsUseCase.dispose();
        this.view = null;
    }

    /////////// Call this method from AssignActivity

    public void initialize() {
        getAssigns();
    }

    ////////// Methods to get assigns

    public void getAssigns() {

        view.showLoading();

        getAssignsUseCase.execute(new DisposableObserver<List<Assign>>() {
            @Override
            public void onNext(List<Assign> assignNews) {
                pendingList = new ArrayList<Assign>();
                processedList = new ArrayList<Assign>();
                // State "1" goes to pending, "2" or "3" goes to processed, and other codes are
                // skipped. "11" or "12" sends the view to that assign's detail and stops the scan.
                // For states 1, 2, 11, 1 the first lands in pending, the second in processed, the
                // third triggers navigation and the fourth is never checked.
                for (Assign assign : assignNews) {
                    if (assign.getAmvEstado().equals("11") || assign.getAmvEstado().equals("12")) {
                        view.navigateToAssignDetail(assign);
                        break;
                    } else if (assign.getAmvEstado().equals("1")) {
                        pendingList.add(assign);
                    } else if (assign.getAmvEstado().equals("2") || assign.getAmvEstado().equals("3")) {
                        processedList.add(assign);
                    }
                }
                // After a break the tabs are still built and loading is still hidden, using
                // whatever was sorted before it.
                view.showAssignsTabs();
                view.hideLoading();

            }

            @Override
            public void onError(Throwable e) {
                // On failure the lists keep their previous values; only the retry layer is shown.
                view.hideLoading();
                view.showRetry(true);
            }

            @Override
            public void onComplete() {

            }
        });
    }




    public ArrayList<Assign> getPendingList() {
        return pendingList;
    }

    public ArrayList<Assign> getProcessedList() {
        return processedList;
    }



}
