/*
 * Performs a blocking GET with HttpURLConnection on the calling thread and returns the body text,
 * or null on any failure. It first resolves the host within 5 s, then logs the URL without its
 * Oauth_Token parameter. The connection uses 5 s connect and 10 s read limits, and is disconnected
 * on every path where it was opened.
 */
package com.renvatro.android.vigicontrol.networking.http;

import android.util.Log;

import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpSyncGetRequest extends HttpRequest{
    final String TAG = "HttpGetRequest";

    String url;
    public HttpSyncGetRequest(String url) {
        this.url = url;
    }

    /**
     * Waits at most 5000 ms on a lookup thread. An interrupt or a null from get() makes execute
     * return null.
     */
    private InetAddress resolveDNS(URL url) {
        DNSResolver dns = new DNSResolver(url.getHost());
        Thread t = new Thread(dns);
        t.start();
        try {
            t.join(5 * 1000);
        } catch (InterruptedException e) {
            return null;
        }
        return dns.get();
    }

    public String execute() {
        HttpURLConnection urlConnection = null;

        String result = null;
        try {
            URL url = new URL(this.url);

            InetAddress address = resolveDNS(url);
            if (address == null) {
                Log.d(TAG, "DNS timeout");
                return null;
            }
            String protocol[] = this.url.split("://");
            if (protocol[0].equals(Constants.PROTOCOL_HTTPS)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            Log.d(TAG,URLUtils.removeParameterFromQuery(this.url, "Oauth_Token"));
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(10 * 1000);

            urlConnection.setUseCaches (false);

            // The body is read before the status is checked. A status of 400 or more makes
            // getInputStream throw and ends in the catch with null. Other non-200 codes, such as
            // 204, are read and then discarded below.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                // Lines are joined without their line breaks, so a multi-line reply comes back as
                // one line.
                response.append(inputLine);
            }
            in.close();

            result = response.toString();
            int status = urlConnection.getResponseCode();
            Log.d(TAG,"Status: "+status);
            Log.d(TAG,"Post execute " + result);
            if (status != 200){
                result = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in http connection " + e.toString());
            result = null;
        }finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }
}
