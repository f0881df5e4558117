/*
 * Fetches the assigns for one device IMEI from the remote assign service and turns the JSON reply
 * into a list of Assign objects. The constructor fixes the IMEI and gets the service from
 * ServiceGenerator. createObservableUseCase sends a one-element filter on the "imei" property and
 * maps the reply's "rows" array through Gson.
 */
package com.renvatro.android.vigicontrol.features.assign.domain.usecase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.base.UseCase;
import com.renvatro.android.vigicontrol.networking.retrofit.AssignService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import java.util.List;

public class GetAssignsUseCase extends UseCase<List<Assign>> {


    String imei;

    AssignService assignService;

    public GetAssignsUseCase(Scheduler executorThread,
                               Scheduler uiThread, final String imei) {
        super(executorThread, uiThread);
        this.assignService = ServiceGenerator.getAssignService();

        this.imei = imei;
    }

    @Override
    protected Observable<List<Assign>> createObservableUseCase() {

        // The filter is a JSON array with one property/value pair, e.g. imei 12345 gives
        // [{"property":"imei","value":"12345"}].
        String filter = "[{\"property\":\"imei\",\"value\":\""+imei+"\"}]";

        return assignService.getAssigns(filter).map(new Function<JsonObject, List<Assign>>() {

            @Override
            public List<Assign> apply(final JsonObject jsonObject) throws Exception {

                // Only the "rows" array of the reply is read; any other fields are ignored.
                final JsonArray rows = jsonObject.getAsJsonArray("rows");

                // The anonymous TypeToken keeps the generic List<Assign> type at runtime, so Gson
                // builds each element as an Assign.
                List<Assign> resultLst = new Gson().fromJson(rows,
                        new TypeToken<List<Assign>>(){}.getType());

                return resultLst;
            }
        } );

    }
}
