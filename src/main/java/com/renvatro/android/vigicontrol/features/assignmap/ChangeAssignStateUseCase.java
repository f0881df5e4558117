/*
 * Sends an Assign's state change to the assign service and emits the Assign it returns, running on
 * the two schedulers handed to the base UseCase.
 */
package com.renvatro.android.vigicontrol.features.assignmap;

import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.base.UseCase;
import com.renvatro.android.vigicontrol.networking.retrofit.AssignService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

public class ChangeAssignStateUseCase extends UseCase<Assign> {

    /**
     * The service is fetched once, when the use case is constructed.
     */
    AssignService mAssignService = ServiceGenerator.getAssignService();
    Assign mAssign;

    public ChangeAssignStateUseCase(Scheduler executorThread, Scheduler postExecutionThread) {
        super(executorThread, postExecutionThread);
    }

    @Override
    protected Observable<Assign> createObservableUseCase() {
        // Requires setAssign first, since mAssign is read here; the request carries
        // getAssignCrud() and getAmvIdkey().
        return mAssignService.changeAssignState(mAssign.getAssignCrud(), mAssign.getAmvIdkey());
    }

    public void setAssign(Assign assign) {
        mAssign = assign;
    }
}
