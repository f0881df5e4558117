package com.renvatro.android.vigicontrol.features.base;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

/**
 * Runs the observable built by a subclass on the executor scheduler and delivers it on the
 * post-execution scheduler. dispose() cancels the running subscriptions; the use case can be
 * executed again afterwards.
 */
public abstract class UseCase<T> {

    private final Scheduler mExecutor;
    private final Scheduler mPostExecution;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    protected UseCase(Scheduler executor, Scheduler postExecution) {
        this.mExecutor = executor;
        this.mPostExecution = postExecution;
    }

    protected abstract Observable<T> createObservableUseCase();

    public void execute(DisposableObserver<T> observer) {
        mDisposables.add(createObservableUseCase()
                .subscribeOn(mExecutor)
                .observeOn(mPostExecution)
                .subscribeWith(observer));
    }

    public void dispose() {
        mDisposables.clear();
    }
}
