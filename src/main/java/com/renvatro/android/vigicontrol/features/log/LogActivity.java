/*
 * Shows the app's stored log entries in a list and lets the user share them as a text file. On
 * creation the activity loads at most 200 entries into a LogAdapter. The send button fetches every
 * entry, hands the list to LogRepository.logToFile to be written into a cache-directory file, and
 * then opens a share chooser with that file attached. Each asynchronous step shows the loading
 * indicator first, and its success or error callback hides it. Every observer goes into one
 * CompositeDisposable, which onDestroy disposes so that no callback reaches a destroyed activity.
 */
package com.renvatro.android.vigicontrol.features.log;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.LogApp;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogActivity extends RenvaTroActivity {
    private LogAdapter mAdapter;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before findAndInitViews attaches it to the ListView and before
        // getLogs can fill it.
        mAdapter = new LogAdapter(this);
        setContentView(R.layout.activity_log);

        findAndInitViews();

        getLogs();
    }

    @Override
    protected void findAndInitViews() {
        final ListView listView = findViewById(R.id.listLog);
        listView.setAdapter(mAdapter);

        final Button btnLogFile = findViewById(R.id.buttonSendLog);
        setBackgroundImage();
        btnLogFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches all entries, not the capped 200 shown on screen, so the shared file
                // covers the whole stored log.
                getAllLogs();
            }
        });
    }

    public void showLoading(boolean show) {
        if (show) {
            super.showLoading();
        } else {
            super.hideLoading();
        }
    }

    private void getLogs() {
        showLoading(true);

        DisposableSingleObserver<List<LogApp>> disposable = new DisposableSingleObserver<List<LogApp>>() {
            @Override
            public void onSuccess(List<LogApp> logsApp) {
                mAdapter.setList(logsApp);
                showLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                showErrorToast();
            }
        };

        // Only the 200 entries the repository returns are listed, which keeps the on-screen list
        // bounded.
        LogRepository.fetchLogs(disposable, 200);
        mCompositeDisposable.add(disposable);
    }

    private void getAllLogs() {
        showLoading(true);

        DisposableSingleObserver<List<LogApp>> disposable = new DisposableSingleObserver<List<LogApp>>() {
            @Override
            public void onSuccess(List<LogApp> logsApp) {
                // The loading indicator is deliberately left on here; it is hidden only by
                // getWrittenFile's callbacks once the file is written or fails.
                getWrittenFile(logsApp);
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                showErrorToast();
            }
        };

        LogRepository.fetchAllLogs(disposable);
        mCompositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // Disposing here cancels any pending fetch or file write, so later onSuccess or onError
        // calls cannot touch views of a finished activity.
        mCompositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Ensenya el toast de l'error
     */
    public void showErrorToast() {
        Toast toast = Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Genera el fitxer amb les dades i el comparteix
     */
    public void getWrittenFile(List<LogApp> logsApp) {
        // Second stage of the send flow, after getAllLogs; it is reached only with the full list.
        DisposableSingleObserver<File> disposable = new DisposableSingleObserver<File>() {
            @Override
            public void onSuccess(File fileToWrite) {
                showLoading(false);

                if (fileToWrite != null) {
                    // FileProvider turns the cache-directory file into a content URI that the
                    // receiving app can read; getUriForFile needs the authority and the file's
                    // directory to match a declared provider.
                    Uri u = FileProvider.getUriForFile(getApplicationContext(),
                            "com.renvatro.android.cleanapp.provider", fileToWrite);

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array, so the single reader address is wrapped to
                    // prefill the recipient.
                    final String email = RenvaTroApplication.getAppContext().getReaderEmail();
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log VigiControl");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                    sendIntent.setType("text/plain");
                    // The chooser lets the user pick any app that accepts a text/plain ACTION_SEND
                    // with a stream.
                    startActivity(Intent.createChooser(sendIntent, "VigiControl Logs"));
                }
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                showErrorToast();
            }
        };

        LogRepository.logToFile(logsApp, getFileToWrite(), disposable, this);
        mCompositeDisposable.add(disposable);
    }

    /**
     * Builds the name as VigiControl-Logs-Android-<getTelefono()>_<ddMMyyyy>.txt; when
     * getTelefono() is null the part before the underscore stays empty, giving
     * VigiControl-Logs-Android-_<ddMMyyyy>.txt.
     */
    private File getFileToWrite() {
        String date = "";
        String imeiNumber = "";
        Date today = Calendar.getInstance().getTime();
        // Locale.US keeps the digits ASCII whatever the device locale, so the file name stays
        // predictable.
        SimpleDateFormat formattedDate = new SimpleDateFormat("ddMMyyyy", Locale.US);
        try {
            date = formattedDate.format(today);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (RenvaTroApplication.getAppContext().getTelefono()!=null) {
            imeiNumber = RenvaTroApplication.getAppContext().getTelefono();
        }

        // Sending twice on the same day produces the same name, so the later write replaces the
        // earlier file.
        return new File(getCacheDir(), "VigiControl-Logs-Android-" + imeiNumber + "_" + date + ".txt");
    }
}
