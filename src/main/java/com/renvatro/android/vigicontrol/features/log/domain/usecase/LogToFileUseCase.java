/*
 * Writes a plain-text report to a given file and delivers that file through an RxJava Single. The
 * report holds login and alarm settings read from RenvaTroApplication, tracker settings, device
 * and screen data, the app version name, and then one line per LogApp entry. Nothing is written
 * until the Single is subscribed at the end of execute; the work runs on the io scheduler, and the
 * observer is called on the main thread. Any exception thrown while writing reaches the observer's
 * onError instead of onSuccess.
 */
package com.renvatro.android.vigicontrol.features.log.domain.usecase;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.LogApp;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Cas d'ús: escriu les dades de l'aplicació i els logs d'alarmes a un fitxer
 */
public class LogToFileUseCase {
    /**
     * The activity supplies the window metrics and package info, and is read from the background
     * thread during the write.
     */
    public static void execute(final List<LogApp> logsApp,
                               final File file,
                               DisposableSingleObserver<File> disposable,
                               Activity activity) {
        // Single.create defers all writing until subscription; an exception thrown inside
        // subscribe is passed to the emitter's error path.
        Single<File> single = Single.create(new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(SingleEmitter<File> e) throws Exception {
                // Opening the stream truncates any existing file of the same name; if opening
                // fails, the exception occurs before the try block and goes straight to onError.
                FileOutputStream output = new FileOutputStream(file);
                try {
                String tracking = "";

                // Login Text
                output.write(("Login Data" + "\r").getBytes());
                // Maps the tracking flag to text: 0 is NOT AVAILABLE, 1 is DISABLED, 2 is ENABLED;
                // any other value leaves the field empty.
                if (RenvaTroApplication.getAppContext().getTrackingEnabled()==0)
                    tracking = "NOT AVAILABLE";
                else if (RenvaTroApplication.getAppContext().getTrackingEnabled()==1)
                    tracking = "DISABLED";
                else if (RenvaTroApplication.getAppContext().getTrackingEnabled()==2)
                    tracking = "ENABLED";
                // Every line ends with a carriage return only, with no line feed. Values are
                // joined by string concatenation, so a null getter result appears as the text
                // null, and getBytes uses the platform's default charset.
                output.write(("IP Login: " + RenvaTroApplication.getAppContext().getIp() + "\r" +
                                "Port Login: " + RenvaTroApplication.getAppContext().getPort() + "\r" +
                                "Name: " + RenvaTroApplication.getAppContext().getNombre() + "\r" +
                                "Phone Number: " + RenvaTroApplication.getAppContext().getTelefono() + "\r" +
                                "IpReader Email: " + RenvaTroApplication.getAppContext().getReaderEmail() + "\r" +
                                "Alarm SMS Number: " + RenvaTroApplication.getAppContext().getSMSAlarmNumber() + "\r" +
                                "Alarm Call Number: " + RenvaTroApplication.getAppContext().getCallAlarmNumber() + "\r" +
                                "Sos Alarm Code: " + RenvaTroApplication.getAppContext().getSosAlarmCode() + "\r" +
                                "Sos Cancel Alarm Cosa: " + RenvaTroApplication.getAppContext().getSosCancelAlarmCode() + "\r" +
                                "Man Alive Alarm Code: " + RenvaTroApplication.getAppContext().getManAliveAlarmCode() + "\r" +
                                "Assign Alarm Code: " + RenvaTroApplication.getAppContext().getTestAlarmCode() + "\r" +
                                "News Alarm Code: " + RenvaTroApplication.getAppContext().getNewsAlarmCode() + "\r" +
                                "Arrival Alarm Code: " + RenvaTroApplication.getAppContext().getArrivalAlarmCode() + "\r" +
                                "Departure Alarm Code: " + RenvaTroApplication.getAppContext().getDepartureAlarmCode() + "\r" +
                                "StartedListeningBeacon Alarm Code: " + RenvaTroApplication.getAppContext().getStartedListeningBeaconAlarmCode() + "\r" +
                                "StoppedListeningBeacon Alarm Code: " + RenvaTroApplication.getAppContext().getStoppedListeningBeaconAlarmCode() + "\r" +
                                "UserLogin Alarm Code: " + RenvaTroApplication.getAppContext().getUserLoginAlarmCode() + "\r" +
                                "UserLogout Alarm Code: " + RenvaTroApplication.getAppContext().getUserLogoutAlarmCode() + "\r" +
                                "" + "\r" +
                                "TRACKER INFO: " + "\r" +
                                "Tracking Enabled: " + tracking + "\r" +
                                "Tracking Distance: " + RenvaTroApplication.getAppContext().getTrackingDistance() + "m" + "\r" +
                                "Tracking Time: " + RenvaTroApplication.getAppContext().getTrackingTime() + "'" + "\r" +
                                "\r"
                        ).getBytes());

                // Device Text
                DisplayMetrics dm = new DisplayMetrics();
                // Fills dm so that densityDpi can be reported alongside the display width and
                // height.
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                output.write(("Device Model: " + android.os.Build.MODEL + "\r" +
                                "System version: " + System.getProperty("os.version") + "\r" +
                                "Device brand: " + android.os.Build.BRAND + "\r" +
                                "Android version: " + android.os.Build.VERSION.SDK_INT + "\r" +
                                "Screen resolution: " + activity.getWindowManager().getDefaultDisplay().getWidth() + ", " +
                                activity.getWindowManager().getDefaultDisplay().getHeight() + "(" + dm.densityDpi + "dpi)" + "\r" +
                                "\r"
                        ).getBytes());

                // VERSION
                PackageManager manager = activity.getPackageManager();
                // A missing package would throw NameNotFoundException here, which ends the Single
                // with onError.
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);

                output.write(("Application Version: " + info.versionName + "\r" +
                                "\r"
                        ).getBytes());

                // Header for the entry section; with an empty list the file ends after this line.
                output.write("Alarms Data\r".getBytes());
                // Llista de logs
                for (int i = 0; i < logsApp.size(); i++) {
                    // Each entry becomes one line in the form datetime - text, in the order the
                    // list was given.
                    output.write((logsApp.get(i).getDatetime() + " - " + logsApp.get(i).getText() + "\r").getBytes());
                }
                } finally {
                    // Closing in finally releases the file even when a write throws.
                    output.close();
                }
                // Emitted only after close, so the receiver gets a completely written file before
                // it is shared.
                e.onSuccess(file);
            }
        });
        // The io scheduler keeps file writing off the main thread, and the main-thread observer
        // lets LogActivity update views and start the share intent.
        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);
    }
}
