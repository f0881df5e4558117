/*
 * Asynchronous outcome callback: a result object, or an error without detail.
 */
package com.renvatro.android.vigicontrol.service;

public interface ServiceFinishedListener {
    void finished(Object result);
    void error();
}
