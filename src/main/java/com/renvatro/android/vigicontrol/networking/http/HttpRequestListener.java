/*
 * Callback through which the asynchronous requests report their finished result and upload
 * progress.
 */
package com.renvatro.android.vigicontrol.networking.http;

public interface HttpRequestListener {
    void onRequestFinished(boolean success, String result);
    void onProgressUpdated(int progress);
}
