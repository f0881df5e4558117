package com.renvatro.android.vigicontrol.helper.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.utils.ImageResizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shrinks pictures in place before upload and copies gallery pictures into the app directory.
 */
public class PictureUtils {

    /**
     * Rewrites the picture as a smaller JPEG (ImageResizer). False when the path is null or the
     * file is not a readable image (for example the empty file left by a cancelled capture).
     */
    public static boolean compressPicture(String path) {
        if (!isImage(path)) {
            return false;
        }
        return ImageResizer.resize(new File(path));
    }

    /**
     * Like compressPicture, and then turns the pixels upright by the EXIF orientation the camera
     * wrote, which the rewrite drops.
     */
    public static boolean compressPictureWithOrientation(String path) {
        if (!isImage(path)) {
            return false;
        }
        int degrees;
        try {
            degrees = rotationDegrees(new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            degrees = 0;
        }
        if (!ImageResizer.resize(new File(path))) {
            return false;
        }
        if (degrees == 0) {
            return true;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                return rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the picture at path into a new file named by FileUtils.createImageFile and returns it.
     */
    public static File copyGalleryFileToAppDirectory(String path, Context context) throws IOException {
        if (path == null) {
            throw new IOException("No file path for the gallery picture");
        }
        File copy = FileUtils.createImageFile(context);
        InputStream in = new FileInputStream(path);
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            copy.delete();
            throw e;
        } finally {
            in.close();
        }
        return copy;
    }

    private static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static int rotationDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
