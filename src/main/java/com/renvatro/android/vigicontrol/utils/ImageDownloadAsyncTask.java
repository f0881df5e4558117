/*
 * Runs every download on the AsyncTask worker thread and writes each one through a ".part" file.
 * That file is renamed onto the local path only after a 200 answer and a complete copy. Plain
 * images are decoded and handed to the application on the worker thread. onPostExecute runs on the
 * main thread afterwards, so loadImageAssets sees every file as the downloads left it.
 */
package com.renvatro.android.vigicontrol.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.model.SPImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each image into its local path. A failed download leaves the previous file in place.
 * The plain image becomes the application's fallback background; the density-sized background
 * and logo are loaded from their files by loadImageAssets once every download has finished, and
 * then the listener is told.
 */
public class ImageDownloadAsyncTask extends AsyncTask<SPImage, Void, Void> {

    private static final String TAG = "ImageDownload";

    private ImageDownloadAsyncTaskListener listener;

    public ImageDownloadAsyncTask(ImageDownloadAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(SPImage... images) {
        for (SPImage image : images) {
            // A failed download skips the image, so a plain image's file is not decoded and the
            // background is left as it was.
            if (!download(image.getUrl(), new File(image.getLocalPath()))) {
                continue;
            }
            if (image.getKind() == SPImage.KIND_PLAIN) {
                // decodeFile returns null for a file it cannot decode; the background is then not
                // replaced.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getLocalPath());
                if (bitmap != null) {
                    RenvaTroApplication app = RenvaTroApplication.getAppContext();
                    app.setBakgroundImageBitmap(new BitmapDrawable(app.getResources(), bitmap));
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs even when every download failed, so the assets are reloaded from whatever files
        // exist and the listener is still called.
        RenvaTroApplication.getAppContext().loadImageAssets();
        if (listener != null) {
            listener.onImageDownloadAsyncTaskFinished();
        }
    }

    private boolean download(String url, File file) {
        HttpURLConnection connection = null;
        // The body goes to a sibling file first, for example "/x/logo.png.part" for "/x/logo.png",
        // so the target keeps its old content until the copy is whole.
        File part = new File(file.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            // Any status other than 200 counts as a failure, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File dir = file.getParentFile();
            if (dir != null) {
                // Creates missing parent directories. A directory that still cannot be used makes
                // FileOutputStream throw, which the catch below turns into false.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // Success is decided by the rename, which replaces the target file only once the whole
            // body is on disk.
            return part.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, url + ": " + e);
            // Any exception, including a timeout (8 s to connect, 15 s without data), removes the
            // partial file and reports failure.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
