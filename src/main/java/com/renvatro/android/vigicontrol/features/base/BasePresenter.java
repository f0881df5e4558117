/*
 * Contract for presenters that attach a view of type T and later drop it.
 */
package com.renvatro.android.vigicontrol.features.base;

public interface BasePresenter<T> {

    void takeView(T view);

    void dropView();

}
