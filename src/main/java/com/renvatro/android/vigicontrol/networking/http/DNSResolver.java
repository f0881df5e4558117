package com.renvatro.android.vigicontrol.networking.http;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host on the thread that runs it, so the caller can stop waiting with Thread.join.
 * get() stays null until the lookup succeeds.
 */
public class DNSResolver implements Runnable {

    private String host;
    private InetAddress address;

    public DNSResolver(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            InetAddress resolved = InetAddress.getByName(host);
            synchronized (this) {
                address = resolved;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public synchronized InetAddress get() {
        return address;
    }
}
