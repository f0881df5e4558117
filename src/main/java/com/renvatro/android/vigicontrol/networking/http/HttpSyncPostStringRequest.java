/*
 * Sends a string body as an HTTP POST and returns the response text, or null for any status other
 * than 200 or any failure. The constructor stores the URL, content type and body, and then either
 * execute or executeOld sends them synchronously, blocking the calling thread. execute goes
 * through the shared Retrofit generic service and re-encodes the parsed body with Gson. executeOld
 * opens an HttpURLConnection itself after a DNS lookup bounded to five seconds, and returns the
 * raw response lines joined without separators.
 */
package com.renvatro.android.vigicontrol.networking.http;

import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.networking.retrofit.GenericService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class HttpSyncPostStringRequest {
    String contentType;
    String body;
    String url;

    final String TAG = "HttpPostStringRequest";
    public HttpSyncPostStringRequest(String url, String contentType, String body)
    {
        this.body = "";
        this.contentType = contentType;
        this.body = body;
        this.url = url;
    }

    /**
     * Runs the DNSResolver on its own thread and waits at most 5000 ms, so a stalled lookup cannot
     * hold the caller longer than that. Whatever resolver.get() holds after the wait is returned,
     * and an interrupted wait returns null.
     */
    private InetAddress resolveDNS(URL url){

        DNSResolver resolver = new DNSResolver(url.getHost());
        Thread t = new Thread(resolver);
        t.start();

        try {
            t.join(5000);
        } catch (InterruptedException e) {
            return null;
        }

        return resolver.get();
    }

    // send a JSON string to the given url, and return the response string
    public String execute() {

        // The Oauth_Token query parameter is stripped before logging and sending. If the URL
        // cannot be parsed, urlClean keeps the original string and the request still goes out.
        String urlClean = url;
        try {
            urlClean = URLUtils.removeParameterFromQuery(url, "Oauth_Token");
            Log.i(TAG, urlClean);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        GenericService genericService = ServiceGenerator.getGenericService();
        // The content type passes through URLUtils.cleanType before MediaType.parse, and the body
        // string becomes the raw request body.
        Call<Object> call = genericService.postJson(urlClean, RequestBody.create(MediaType.parse(URLUtils.cleanType(contentType)), body));

        try {
            // call.execute blocks until the response arrives. Only status 200 yields a result: the
            // body, already parsed by Gson into untyped maps and lists, is encoded back to a JSON
            // string. A 201 or 404 falls through to null, as does an IOException.
            Response<Object> response = call.execute();
            Gson gson = new Gson();

            if (response.code() == 200) return gson.toJson(response.body());
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public String executeOld() {

        if (contentType != null) Log.d(TAG, "Content: " + contentType);
        Log.d(TAG, "Body: " + body);

        HttpURLConnection httpConn = null;

        try
        {
            URL url = new URL(this.url);
            Log.d(TAG, "Url: " + URLUtils.removeParameterFromQuery(this.url, "Oauth_Token"));
            // The address is only checked for null. A null result is logged as a DNS timeout and
            // ends the call before any connection opens.
            InetAddress addr = resolveDNS(url);
            if (addr == null){
                Log.d(TAG, "DNS timeout");
                return null;
            }


            if (this.url.trim().split("://")[0].equals(Constants.PROTOCOL_HTTPS)) {
                httpConn = (HttpsURLConnection) url.openConnection();
            } else
                httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // A connect taking longer than 8 s, or a read taking longer than 10 s, throws, and the
            // catch below turns that into null.
            httpConn.setConnectTimeout(8000);
            httpConn.setReadTimeout(10000);

            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Content-Type", contentType);
            httpConn.setRequestMethod("POST");

            OutputStream output = httpConn.getOutputStream();
            // getBytes encodes with the platform default charset. A null body throws
            // NullPointerException, which is caught below and returned as null.
            output.write(body.getBytes());
            output.flush();
            output.close();

            int status = httpConn.getResponseCode();
            Log.d(TAG, "Status: " + status);

            // getInputStream throws for 4xx and 5xx statuses, so those reach the catch. Lines are
            // appended without their line breaks.
            BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            StringBuffer result = new StringBuffer();

            String readLine;

            while ((readLine = br.readLine()) != null) {
                result.append(readLine);
            }
            br.close();
            String resp = result.toString();
            return status == 200 ? resp : null;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Error: " + ex + (ex.getMessage() == null ? "" : ex.getMessage()));
            return null;
        }
        finally
        {
            // Runs on every exit path. On the early DNS return httpConn is still null, so nothing
            // is disconnected.
            if (httpConn != null) httpConn.disconnect();
        }
    }
}
