/*
 * Fetches a key through the session service and parses the first element of the response's "rows"
 * array into a GoogleKeyResponse. It stores that element's value in shared preferences, or null
 * when the value is blank, logs whether a value arrived, and emits the parsed response. The two
 * schedulers given at construction are handed to the base UseCase, which builds the stream from
 * createObservableUseCase.
 */
package com.renvatro.android.vigicontrol.features.home.usecase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.base.UseCase;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.GoogleKeyResponse;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.networking.retrofit.SessionService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

public class GetGoogleApiKeyUseCase extends UseCase<GoogleKeyResponse> {

    private SessionService mSessionService;

    public GetGoogleApiKeyUseCase(Scheduler executorThread, Scheduler uiThread) {
        super(executorThread, uiThread);

        // The service is looked up once per instance and reused by every stream this use case
        // builds.
        mSessionService = ServiceGenerator.getSessionService();
    }

    @Override
    protected Observable<GoogleKeyResponse> createObservableUseCase() {

        String tokenSelector = SharedPreferencesRepository.getTokenForSelector();
        String t =  (tokenSelector == null || tokenSelector.equals("")) ?AppParams.OAUTH:tokenSelector;
        return mSessionService.getGoogleApiKey()
                .map(new Function<JsonObject, GoogleKeyResponse>() {
                    @Override
                    public GoogleKeyResponse apply(JsonObject jsonObject) throws Exception {
                        // If "rows" is missing, getAsJsonArray returns null and the next get call
                        // throws; inside map, RxJava delivers that exception to the subscriber's
                        // onError.
                        JsonArray array = jsonObject.getAsJsonArray("rows");

                        Gson gson = new Gson();
                        // Only the first row is read. An empty array makes get(0) throw
                        // IndexOutOfBoundsException, which also ends the stream with an error.
                        GoogleKeyResponse googleKeyResponse = gson.fromJson(array.get(0), GoogleKeyResponse.class);

                        String key = googleKeyResponse.getParCvalor();

                        // Missing or empty values both write null, so a key stored by an earlier
                        // call is cleared rather than kept.
                        if (key != null && !key.equals("")) {
                            SharedPreferencesRepository.setGoogleApiKey(key);
                        } else {
                            SharedPreferencesRepository.setGoogleApiKey(null);
                        }

                        // The key itself is not written to the log
                        LogRepository.addLog("Google API Key: " + ((key != null && !key.equals("")) ? "received" : "empty"));

                        // The whole parsed row is emitted, not just the key, so subscribers can
                        // read its other fields.
                        return googleKeyResponse;
                    }
                });
    }

}
