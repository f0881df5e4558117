/*
 * Creates empty media files in the app's external Movies, Pictures and Music directories, named
 * after the device id and the current time, and cuts such paths back down to bare names. Each
 * create method builds "<deviceId>_<yyyyMMdd_HHmmss>" plus an extension and tries to create
 * exactly that file. When that name is taken, it falls back to File.createTempFile. The string
 * helpers work only on the positions of '/', '.' and '_' and keep no state.
 */
package com.renvatro.android.vigicontrol.helper;

import android.content.Context;
import android.os.Environment;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    public static File createVideoFile(Context context) throws IOException {
        // Use the deviceId and the current date to create the video name
        String imei = RenvaTroApplication.getAppContext().getDeviceId_2() + "_";
        // The pattern gives a 15-character stamp, the date followed by the 24-hour time down to
        // the second, so two calls within one second produce the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        String currentVideoName = imei + timeStamp;

        // getExternalFilesDir points to app-specific storage, so writing there needs no storage
        // permission.
        File videoFilePath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File videoFile = new File(videoFilePath, currentVideoName + ".mp4");
        // createNewFile creates the file atomically and returns false when it already exists, as
        // when a second video starts in the same second.
        boolean newFileCreated = videoFile.createNewFile();
        if (newFileCreated) {
            return videoFile;
        } else {
            // createTempFile inserts a generated number between prefix and suffix, so the returned
            // name no longer equals "<deviceId>_<timestamp>.mp4".
            return File.createTempFile(
                    currentVideoName,  /* prefix */
                    ".mp4",         /* suffix */
                    videoFilePath      /* directory */
            );
        }
    }

    /**
     * Same scheme as createVideoFile, in the Pictures directory with a .jpg extension.
     */
    public static File createImageFile(Context context) throws IOException {
        // Use the deviceId and the current date to create the image name
        String imei = RenvaTroApplication.getAppContext().getDeviceId_2() + "_";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        String currentPhotoName = imei + timeStamp;

        File photoFilePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photoFile = new File(photoFilePath, currentPhotoName + ".jpg");
        boolean newFileCreated = photoFile.createNewFile();
        if (newFileCreated) {
            return photoFile;
        } else {
            return File.createTempFile(
                    currentPhotoName,  /* prefix */
                    ".jpg",         /* suffix */
                    photoFilePath      /* directory */
            );
        }
    }

    /**
     * Same scheme as createVideoFile, in the Music directory with a .mp3 extension.
     */
    public static File createAudioFile(Context context) throws IOException {
        // Use the deviceId and the current date to create the audio name
        String imei = RenvaTroApplication.getAppContext().getDeviceId_2() + "_";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        String currentAudioName = imei + timeStamp;

        File audioFilePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        File audioFile = new File(audioFilePath, currentAudioName + ".mp3");
        boolean newFileCreated = audioFile.createNewFile();
        if (newFileCreated) {
            return audioFile;
        } else {
            return File.createTempFile(
                    currentAudioName,  /* prefix */
                    ".mp3",         /* suffix */
                    audioFilePath      /* directory */
            );
        }
    }

    public static void deleteFileNoCheck(String strFile){
        // Null and empty paths are skipped, and the boolean from delete is ignored, so a missing
        // file or a failed delete goes unreported.
        if(strFile != null && !strFile.equals("")) {
            File file = new File(strFile);
            file.delete();
        }
    }

    /**
     * Returns the last path segment without its extension, so "/a/b/photo.jpg" gives "photo". A
     * name without a dot makes lastDotIndex -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public static String getCurrentSimplePhotoPath(String fullPath) {
        int lastSlashIntex = fullPath.lastIndexOf("/");
        String fileName = fullPath.substring(lastSlashIntex + 1);

        int lastDotIndex = fileName.lastIndexOf(".");
        String simpleFileName = fileName.substring(0, lastDotIndex);

        return simpleFileName;
    }

    public static String getSimplePath(String fullPath){
        // The first underscore is searched in the whole path, directories included.
        // "/d/ID_clip.jpg" gives "clip", but "/my_d/ID_clip.jpg" is cut to "d/ID_clip.jpg" and
        // yields "ID_clip".
        int firstUnderscoreIndex = fullPath.indexOf("_");
        String withoutStart = fullPath.substring(firstUnderscoreIndex + 1);
        int lastSlashIndex = withoutStart.lastIndexOf("/");
        String withoutDirectory = withoutStart.substring(lastSlashIndex + 1);
        int lastDotIndex = withoutDirectory.lastIndexOf(".");
        String simpleFileName = withoutDirectory.substring(0, lastDotIndex);

        return simpleFileName;
    }

    public static String cutImei(String imeiPlusName) {
        // Without an underscore, indexOf gives -1, so the cut starts at 0 and the input comes back
        // whole; "ID_clip.mp3" gives "clip.mp3".
        int indexOfScore = imeiPlusName.indexOf("_") + 1;

        String cutFileName = imeiPlusName.substring(indexOfScore, imeiPlusName.length());

        return cutFileName;
    }
}
