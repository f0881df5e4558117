/*
 * Starts camera captures and gallery picks for one activity, asking for the needed permission
 * first and leaving the activity to finish the work in its result callbacks. A capture first
 * creates the target file and records its path and name. The caller reads them back with
 * getCurrentPhotoPath and getCurrentPhotoName once the result arrives. A gallery path is resolved
 * from the returned Uri with getRealPathFromUri. There is a single current-photo slot, so each new
 * capture replaces the previous one.
 */
package com.renvatro.android.vigicontrol.helper.picture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renvatro.android.vigicontrol.helper.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Takes pictures with the camera app and picks them from the gallery for an activity. The results
 * come back to the activity's onActivityResult (REQUEST_CAPTURE_IMAGE, REQUEST_PICK_PHOTO) and
 * onRequestPermissionsResult (REQUEST_CAMERA_PERMISSION, REQUEST_READ_EXTERNAL_PERMISSION), where
 * a grant calls the same method again.
 */
public class PictureWrapper {

    /**
     * The four request codes differ from one another, so the activity's callbacks can tell
     * captures, picks and the two permission answers apart.
     */
    public static final int REQUEST_CAPTURE_IMAGE = 203;
    public static final int REQUEST_CAMERA_PERMISSION = 1320;
    public static final int REQUEST_PICK_PHOTO = 1888;
    public static final int REQUEST_READ_EXTERNAL_PERMISSION = 1987;

    /**
     * getUriForFile throws unless a FileProvider is declared with this authority and its paths
     * cover the created image file.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.renvatro.android.cleanapp.provider";

    private Activity mActivity;
    /**
     * Only setCurrentPhotoPath assigns this, so the stored name always matches the path.
     */
    private String mCurrentPhotoPath;
    private String mCurrentPhotoName;

    public PictureWrapper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Without permission, this only asks for it and returns. Nothing is captured until the caller
     * calls again after the grant.
     */
    public void checkCameraPermissionAndTakePicture() throws IOException {
        if (hasCameraPermission()) {
            takePicture(false);
        }
    }

    public void checkCameraPermissionAndTakePictureFront() throws IOException {
        if (hasCameraPermission()) {
            takePicture(true);
        }
    }

    public void checkPermissionsAndChoosePhotoFromGallary() {
        // From API 33 on, reading gallery images needs READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mActivity.startActivityForResult(galleryIntent, REQUEST_PICK_PHOTO);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, REQUEST_READ_EXTERNAL_PERMISSION);
        }
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public String getCurrentPhotoName() {
        return mCurrentPhotoName;
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        mCurrentPhotoPath = currentPhotoPath;
        // Null clears both fields. Otherwise the name is the last path segment; for example,
        // /data/x/IMG_1.jpg gives IMG_1.jpg.
        mCurrentPhotoName = currentPhotoPath == null ? null : new File(currentPhotoPath).getName();
    }

    /**
     * The file path of a picked gallery picture (the DATA column of the first row), or null when
     * there is no cursor, no row or no such column.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex < 0) {
                return null;
            }
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in onRequestPermissionsResult, so false here means only that
        // permission was requested.
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    /**
     * The camera app writes the picture into a new app file, shared through the FileProvider;
     * its path is the current photo path.
     */
    private void takePicture(boolean front) throws IOException {
        File photoFile = FileUtils.createImageFile(mActivity);
        // The path is recorded before the camera starts so the result handler can find the file. A
        // second capture before that result overwrites it.
        setCurrentPhotoPath(photoFile.getAbsolutePath());

        Uri photoUri = FileProvider.getUriForFile(mActivity, FILE_PROVIDER_AUTHORITY, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write the picture through the content Uri, and read it, only for
        // this intent.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (front) {
            // Three different keys ask for the front lens. A camera app that reads none of them
            // opens its default lens.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        mActivity.startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
    }
}
