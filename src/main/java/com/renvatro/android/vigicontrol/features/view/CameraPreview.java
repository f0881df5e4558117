/*
 * Binds a camera that the caller has already opened to this view's surface through the
 * SurfaceHolder callbacks. The preview starts when the surface is created, restarts on every size
 * or format change, and stops when the surface goes away. Errors are logged or ignored rather than
 * thrown, so a camera failure does not crash the view.
 */
package com.renvatro.android.vigicontrol.features.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on this view's surface. The owner opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "@-CameraPreview";

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A missing surface leaves nothing to draw into, so the preview is not restarted.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The running preview is stopped before the display is set again for the changed
            // surface.
            mCamera.stopPreview();
        } catch (Exception e) {
            // no preview was running
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the camera was already released
        }
    }
}
