package com.renvatro.android.vigicontrol.networking.http;

/**
 * Common base of the HTTP request classes.
 */
public abstract class HttpRequest {
}
