/*
 * Uploads one local file with POST as a single multipart/form-data part named "file". The upload
 * runs on an AsyncTask created in the constructor, so each instance can run once. The background
 * step resolves the host within 5 s, writes the part headers through a PrintWriter and the file
 * bytes straight to the connection stream, publishes percentage progress and reads the reply into
 * resultString. The listener gets true with the body on HTTP 200, false with the error-stream text
 * on other statuses, and false with a null text on a DNS timeout or exception.
 */
package com.renvatro.android.vigicontrol.networking.http;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvatro.android.vigicontrol.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpPostFileMultipartRequest extends HttpRequest {
    final String TAG = "@-HttpPostFileRequest";
    HttpRequestListener listener;
    HttpPostTask task;
    String contentType;
    String file;
    String url;
    int status = 0;
    /**
     * Set from the file size when the upload starts and used as the divisor for progress
     * percentages.
     */
    long fileLength;

    public HttpPostFileMultipartRequest(String url, String contentType, String file, HttpRequestListener listener) {
        super();
        this.listener = listener;
        this.contentType = contentType;
        this.file = file;
        this.url = url;
        Log.d(TAG, "Content: "+contentType);
        task = new HttpPostTask();
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * API level 12 and below use execute(). Newer levels use the shared thread pool so the upload
     * does not queue behind serial AsyncTasks. An AsyncTask runs only once, so a second call
     * throws.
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

    public class HttpPostTask extends AsyncTask<Void, Integer, Boolean> {
        String resultString;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Url: "+url);
            Log.d(TAG, "File: "+file);

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.d(TAG, "Post execute " +aBoolean);
            Log.d(TAG, "Post execute " + resultString);
            // Null comes only from the cancellation branch in the upload loop, and the listener is
            // then left uncalled.
            if(aBoolean == null) return;
            if (listener != null) {
                listener.onRequestFinished(aBoolean, resultString);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null) {
                listener.onProgressUpdated(values[0]);
            }
        }


        @Override
        protected void onCancelled(Boolean aBoolean) {
            Log.d(TAG, "cancelada");
        }


        /**
         * Runs the lookup on its own thread and waits at most 5000 ms. A null from get(), or an
         * interrupt, is reported as a DNS timeout. The address is only checked; the connection is
         * still opened from the URL.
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
            Boolean result = false;

            try {
                int start = file.lastIndexOf("/");
                // The text after the last slash becomes the filename in Content-Disposition, e.g.
                // "/sdcard/pics/a.jpg" gives "a.jpg". A path with no slash gives -1 + 1 = 0 and so
                // the whole string.
                String fileName = file.substring(start+1);
                File f = new File(file);
                fileLength =  f.length();
                Log.d(TAG, "Sending file "+fileName+" with length: "+fileLength);
                // Built from the current time, so uploads started at different milliseconds use
                // different delimiters.
                String boundary =  "===" + System.currentTimeMillis() + "===";
                String LINE_FEED = "\r\n";

                URL url = new URL(HttpPostFileMultipartRequest.this.url);

                InetAddress address =  resolveDNS(url);
                if (address == null){
                    Log.d(TAG, "DNS timeout");
                    return false;
                }
                String protocol[] = HttpPostFileMultipartRequest.this.url.split("://");
                HttpURLConnection conn;
                if (protocol[0].equals(Constants.PROTOCOL_HTTPS)){
                    conn = (HttpsURLConnection) url.openConnection();
                }else{
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setDoOutput(true); // indicates POST method
                conn.setDoInput(true);
                conn.setConnectTimeout(1000 * 120);
                conn.setReadTimeout(1000 * 120);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);

                Log.d(TAG, String.valueOf(fileLength));
                OutputStream outputStream = conn.getOutputStream();

                PrintWriter writer = new PrintWriter(outputStream, true);


                String content1 = "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName + "\"";
                String content2 = "Content-Type: " + HttpPostFileMultipartRequest.this.contentType;

                writer.append("--" + boundary).append(LINE_FEED);
                writer.append(content1).append(LINE_FEED);
                writer.append(content2).append(LINE_FEED);
                writer.append(LINE_FEED);
                // append does not trigger PrintWriter autoflush, so this flush is what pushes the
                // part headers out before raw file bytes are written to the underlying stream.
                writer.flush();

                FileInputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Checked once per 16 KB chunk. Returning null stops sending and skips the
                    // listener.
                    if (isCancelled()){
                        inputStream.close();
                        writer.close();
                        return null;
                    }else{
                        outputStream.write(buffer, 0, bytesRead);
                        total = total + bytesRead;
                        // Bytes sent so far as a percentage, e.g. 49152 of 65536 bytes gives 75.
                        float completed = ((float) total / fileLength) * 100F;
                        publishProgress((int)completed);
                    }
                }

                inputStream.close();

                // One line break ends the data; it belongs to the closing boundary line.
                writer.append(LINE_FEED);
                writer.flush();

                writer.append("--" + boundary).append("--").append(LINE_FEED);
                writer.close();

                // Waits here for the server's reply once the closing boundary is written.
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, String.valueOf(status));
                    Log.d(TAG, conn.getResponseMessage());
                    // The error body becomes resultString, so the listener receives the server's
                    // text along with false.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    resultString = response.toString();
                    Log.d(TAG, "Response error: "+resultString);
                    return false;
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                resultString = response.toString();
                return true;

            } catch (Exception e) {
                // Any exception, such as a malformed URL or an unreadable file, ends with result
                // false and resultString still null.
                Log.e(TAG, "Error in http connection " + e.toString());
            }

            return result;
        }
    }

}
