package com.renvatro.android.vigicontrol.features.log.domain.repository;

import android.app.Activity;

import com.renvatro.android.vigicontrol.database.Database;
import com.renvatro.android.vigicontrol.features.log.domain.LogApp;
import com.renvatro.android.vigicontrol.features.log.domain.usecase.LogToFileUseCase;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * Class LogRepository. Realitza operacions sobre la BD LOG (afegeix, llegeix, esborra) i escriu el LOG a un fitxer.
 * Totes les operacions són mètodes estàtics; els resultats es retornen a l'observer especificat com a paràmetre.
 */
public class LogRepository {
    /**
     * Afegeix alarma en format string a la BD (en segon pla)
     *
     * @param data Text del log
     */
    public static void addLog(String data) {
        // Substitueix la pujada de fitxers en BASE64 per un text curt
        if (data.contains("/rest/upload/new?search=renvatroMiscFile")) {
            // That upload URL marks a request carrying a base64 file. The whole entry is replaced
            // by a short placeholder to keep the row small.
            data = "Photo_'base64' (\u2026)";
        }

        // Until the database repository exists, entries are dropped instead of raising an error.
        if (Database.mLogRepository != null) {
            subscribeCompletable(Database.mLogRepository.addLog(data));
        }
    }

    /**
     * Netejar campo log, esborra els registres antics del LOG
     */
    public static void cleanOldLogs() {
        // Same guard as addLog: nothing is cleaned before the database repository exists.
        if (Database.mLogRepository != null) {
            subscribeCompletable(Database.mLogRepository.cleanOldLogs());
        }
    }

    /**
     * Obté els LOGS de la BD amb un límit (en segon pla)
     *
     * @param disposable Observer de rx.java
     * @param limit      Límit de registres
     */
    public static void fetchLogs(DisposableSingleObserver<List<LogApp>> disposable, int limit) {
        // Requires Database.mLogRepository to be set. The query runs on the io pool, and the
        // result comes back on the main thread so observers can update views.
        Database.mLogRepository.fetchLogs(limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);
    }

    /**
     * Obté tots els LOGS de la BD (en segon pla)
     *
     * @param disposable Observer de rx.java
     */
    public static void fetchAllLogs(DisposableSingleObserver<List<LogApp>> disposable) {
        // Same threading as fetchLogs, but every row is returned.
        Database.mLogRepository.fetchAllLogs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);
    }

    /**
     * Realitza l'us case d'escriure fitxer LOG
     *
     * @param logsApp    Llista amb tots els LOGS
     * @param fileToWrite  Fitxer a escriure
     * @param disposable Observer de rx.java
     * @param activity   Activity que escriu el LOG
     */
    public static void logToFile(List<LogApp> logsApp, File fileToWrite, DisposableSingleObserver<File> disposable, Activity activity) {
        LogToFileUseCase.execute(logsApp, fileToWrite, disposable, activity);
    }

    /**
     * Especifica les propietats de processament del Completable que guardará o esborrará dades a la BD (en segon pla)
     */
    public static void subscribeCompletable(Completable completable) {
        // The subscription is not returned, so callers cannot cancel it. Completion and errors
        // both end here with no effect.
        completable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }
}
