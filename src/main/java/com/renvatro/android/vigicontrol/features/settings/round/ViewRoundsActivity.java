/*
 * Shows the rounds of the current account as a list grouped by user, and opens a round's details
 * when a row is tapped. findAndInitViews wires the list and the retry button and starts the first
 * load. getData builds the query URL from the application context, fetches it, filters and sorts
 * the rows, inserts header rows and hands the result to a RoundAdapter. The field list is replaced
 * on each successful load and is the same list the adapter shows, so click positions index it
 * directly. If the request fails or the reply cannot be parsed, a toast appears and the retry
 * layout becomes visible.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Base64;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRoundsActivity extends RenvaTroActivity {

	private Button buttonRetry;
	private ListView listRound;
    protected ImageView logo;
	private RelativeLayout retryLayout;

    /**
     * Rows currently shown, header rows included; null until the first successful load, and
     * replaced by a new list on each load.
     */
    private ArrayList<Round> list;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// The layout must be set before findAndInitViews, because its findViewById calls look up
		// views inside this layout.
		setContentView(R.layout.rondas);

        findAndInitViews();

        setBackgroundImage();
	}

	@Override
	protected void findAndInitViews() {
		listRound = findViewById(R.id.listRound);
		listRound.setDividerHeight(0);
		listRound.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes the list after header insertion, so a header row can be
				// returned here; header rows carry only a user name and the header flag.
				Round round = list.get(position);

				Intent intent = new Intent(ViewRoundsActivity.this, ViewRoundDetailsActivity.class);

				intent.putExtra("roundId", round.getId());
				intent.putExtra("roundName", round.getName());
				startActivity(intent);
			}
		});
		retryLayout = findViewById(R.id.layoutReintentar);
		// Kept hidden until a load fails.
		retryLayout.setVisibility(View.GONE);
		buttonRetry = findViewById(R.id.buttonReintentar);
		buttonRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the spinner and hides the retry panel before fetching again, which matches
				// the state of the first load.
				showLoading();
				retryLayout.setVisibility(View.GONE);
				getData();
			}
		});

		showLoading();
		getData();
	}

	void getData() {
		String protocol = RenvaTroApplication.getAppContext().getProtocol();
		String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());

		// For account id 12 the filter part is the URL-encoded form of
		// [{"property":"cuentaId","value":12}], appended after the rounds REST path.
		String query = protocol + "://"
				+ RenvaTroApplication.getAppContext().getIp() + ":" + port
				+ AppParams.REST_ROUNDS_PLANNING
				+ Uri.encode("[{\"property\":\"cuentaId\",\"value\":"
				+ RenvaTroApplication.getAppContext().getAccountId() + "}]");

		ToolBox.getLogDateString();
        // The query is logged Base64-encoded rather than as plain text.
        LogRepository.addLog("Rounds query: " + Base64.encodeBytes(query.getBytes()));
		new HttpGetRequest(query, new HttpRequestListener() {

			@Override
			public void onRequestFinished(boolean result, String response) {
				// Loading is hidden before the result is checked, so both the success path and the
				// failure path leave the spinner off.
				hideLoading();
				if (result) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						JSONArray jsonArray = jsonObject.getJSONArray("rows");

						list = new ArrayList<Round>();
						for (int i = 0; i < jsonArray.length(); i++) {
							Round round = new Round();
							round.setId(jsonArray.getJSONObject(i).getString(
									"Id"));
							round.setName(jsonArray.getJSONObject(i).getString(
									"name"));
							round.setIdCuenta(jsonArray.getJSONObject(i)
									.getString("usu_iidcuenta"));
							round.setUserId(jsonArray.getJSONObject(i)
									.getString("usu_iid"));
							round.setUserName(jsonArray.getJSONObject(i)
									.getString("usu_cnombre"));

							Log.d("USER"," user "+ RenvaTroApplication.getAppContext().getUser_2().getType());
							Log.d("USER", RenvaTroApplication.getAppContext().getUser_2().getId());
							// Users who are not of the superior type keep only rounds assigned to
							// their own id or to user id "0"; superior users keep every round.
							if(RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR){
								if(round.getUserId().equals(RenvaTroApplication.getAppContext().getUser_2().getId()) || round.getUserId().equals("0")) {
									list.add(round);
								}
							}else{
								list.add(round);
							}
						}

						// Sort by user id, descending
						Collections.sort(list, new Comparator<Round>() {

							@Override
							public int compare(Round o1, Round o2) {
								// Ids are compared as longs and sorted in descending numeric
								// order, so rounds with user id 0 end up last; Collections.sort is
								// stable, so rounds of one user keep their server order.
								if (Long.parseLong(o1.getUserId()) == Long
										.parseLong(o2.getUserId())) {
									return 0;
								} else if (Long.parseLong(o1.getUserId()) > Long
										.parseLong(o2.getUserId())) {
									return -1;
								} else {
									return 1;
								}
							}
						});

						// Insert a header row before each user's group of rounds
						ArrayList<Round> listNew = new ArrayList<Round>();

						for (int i = 0; i < list.size(); i++) {
							// A header is inserted whenever the user id differs from the previous
							// row; for example, ids 7, 7, 0 become header, 7, 7, header, 0.
							if (i == 0
									|| !list.get(i).getUserId()
											.equals(list.get(i - 1).getUserId())) {
								Round round = new Round();
								round.setUserName(list.get(i).getUserName());
								round.setHeader(true);
								listNew.add(round);
							}

							listNew.add(list.get(i));

						}

						list = listNew;
						
						listRound.setAdapter(new RoundAdapter(ViewRoundsActivity.this, list));
					} catch (JSONException e) {
						Toast.makeText(
								ViewRoundsActivity.this,
								getResources().getString(
										R.string.error_loading_rounds),
								Toast.LENGTH_LONG).show();
						retryLayout.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(ViewRoundsActivity.this,
							getResources()
									.getString(R.string.error_loading_rounds),
							Toast.LENGTH_LONG).show();
					retryLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onProgressUpdated(int progress) {

			}
		}).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // The background is applied again on resume as well as in onCreate.
        setBackgroundImage();
	}
}
