/*
 * Sends a string body with PUT on an AsyncTask built in the constructor, so each instance runs
 * once. The background step logs the URL without its Oauth_Token parameter, resolves the host
 * within 5 s, writes the body with 5 s connect and 10 s read limits, and reads the reply into
 * resultString. The listener gets true only for status 200, with the body text, and false for
 * every other outcome.
 */
package com.renvatro.android.vigicontrol.networking.http;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpPutStringRequest extends HttpRequest {
    final String TAG = "HttpPutStringRequest";
    HttpRequestListener listener;
    HttpPostTask task;
    String contentType;
    String body;
    String url;

    public HttpPutStringRequest(String url, String contentType, String body, HttpRequestListener listener) {
        super();
        this.listener = listener;
        this.contentType = contentType;
        this.body = body;
        this.url = url;

        task = new HttpPostTask();
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * API level 12 and below use execute(). Newer levels use the shared thread pool so the request
     * does not queue behind serial AsyncTasks. A second call throws, since an AsyncTask runs only
     * once.
     */
    public void execute() {
        if (task != null){
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                task.execute();
            } else {
                task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public class HttpPostTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Starts empty, so any failure reports "" to the listener.
         */
        String resultString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.d(TAG, "Post execute " +aBoolean);
            Log.d(TAG, "Post execute " + resultString);
            if (listener != null) {
                listener.onRequestFinished(aBoolean, resultString);
            }
        }

        /**
         * Waits at most 5000 ms on a lookup thread. A null from get(), or an interrupt, makes the
         * task return false before connecting.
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

        @Override
        protected Boolean doInBackground(Void... params) {
            if (contentType != null)Log.d(TAG, "Content: "+contentType);
            Log.d(TAG, "Body: "+body);

            HttpURLConnection urlConnection = null;
            final Boolean[] result = {false};
            try {
                URL url = new URL(HttpPutStringRequest.this.url);
                // The removal helper can throw MalformedURLException, which the catch below turns
                // into a false result before anything is sent.
                Log.d(TAG, "Url: "+URLUtils.removeParameterFromQuery(HttpPutStringRequest.this.url, "Oauth_Token"));
                InetAddress address =  resolveDNS(url);
                if (address == null){
                    Log.d(TAG, "DNS timeout");
                    return false;
                }

                String protocol[] = HttpPutStringRequest.this.url.split("://");
                if (protocol[0].equals(Constants.PROTOCOL_HTTPS)){
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }else{
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                urlConnection.setDoOutput(true); // enables writing the request body
                urlConnection.setDoInput(true);

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches (false);
                urlConnection.setRequestProperty ("Content-Type",contentType);
                // Setting the method explicitly keeps the request a PUT even though output is
                // enabled.
                urlConnection.setRequestMethod("PUT");

                OutputStream out = urlConnection.getOutputStream();
                // getBytes() encodes with the platform default charset, UTF-8 on Android.
                out.write(body.getBytes());
                out.flush();
                out.close();

                // For a status of 400 or above, the following getInputStream throws, so the catch
                // reports false and resultString stays "".
                int status = urlConnection.getResponseCode();
                Log.d(TAG,"Status: "+status);

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // Lines are concatenated without line breaks.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                resultString = response.toString();
                result[0] = status==200;

            }catch (Exception e){
                Log.d(TAG,"Error: "+(e.getMessage() == null? "" : e.getMessage()));
                result[0] = false;
            }finally {
                // Skipped only when no connection was opened, for example after a DNS timeout or a
                // malformed URL.
                if (urlConnection!=null)
                    urlConnection.disconnect();
            }

            return result[0];
        }

        /**
         * The task never calls publishProgress, so this has nothing to forward.
         */
        protected void onProgressUpdate(Integer... progress) {
        }
    }

}
