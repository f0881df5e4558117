/*
 * Shows the checkpoints of one round on an osmdroid map and in a list, using the "roundId" and
 * "roundName" intent extras. onCreate reads the extras and then calls findAndInitViews, which
 * wires the views and starts getData. getData builds a filtered REST URL and reads the rows it
 * returns. It sorts them by their "time" value, numbers them 1 to n, fills the list adapter and
 * draws one PositionCircleOverlay per checkpoint, then centres and zooms the map on their bounding
 * box. A failed request or an unreadable row shows a toast and the retry panel, whose button
 * repeats the fetch.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.helper.map.EsriTileSource;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ViewRoundDetailsActivity extends RenvaTroActivity {

    private MapView oMapView;
    private RelativeLayout content;
    private ListView listRound;
    /**
     * Checkpoints in display order; the adapter and overlays are built from it, so a clicked row's
     * position indexes straight into it.
     */
    private ArrayList<RoundPosition> list;
    /**
     * Overwritten with the map's current zoom on every tile switch before it is used, so 28 is
     * only an initial value.
     */
    private int currentMapZoom = 28;
    /**
     * True while Esri satellite tiles are shown; the icon then offers the street view.
     */
    private boolean vistaMapaSatelite = false;
    private ImageView iconMap;
    private Timer timer;
    private Handler handler;
    /**
     * Inserted unquoted into the JSON filter of the request URL, so it must already be a valid
     * JSON value such as a number.
     */
    private String roundId;
    private String roundName;

    private Button buttonRetry;
    private RelativeLayout retryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_round_in_map);

        // If the intent carries no extras, getExtras returns null and this throws; both values
        // must be set before findAndInitViews, which shows roundName as the title and starts the
        // fetch that uses roundId.
        roundId = getIntent().getExtras().getString("roundId");
        roundName = getIntent().getExtras().getString("roundName");

        findAndInitViews();
        // Created on the main thread, so handleMessage runs there and may move the map; it centres
        // on the first checkpoint and cancels the timer, and does nothing while list is null or
        // empty.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (list != null && list.size() > 0) {
                    GeoPoint start = new GeoPoint(list.get(0).getLatitude(),
                            list.get(0).getLongitude());
                    oMapView.getController().setCenter(start);

                    if (timer != null) {
                        timer.cancel();
                    }

                }
            }
        };

        setBackgroundImage();
    }

    @Override
    protected void findAndInitViews() {
        listRound = (ListView) findViewById(R.id.listRound);
        oMapView = (MapView) findViewById(R.id.mapView);

        oMapView.setMultiTouchControls(true);
        // Starting zoom only; getData replaces it once the bounding box of the checkpoints is
        // known.
        oMapView.getController().setZoom(20.0);
        // Tapping a row centres the map on that checkpoint, which relies on the adapter showing
        // list in the same order.
        listRound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                RoundPosition pos = list.get(position);
                GeoPoint location = new GeoPoint(pos.getLatitude(),
                        pos.getLongitude());
                oMapView.getController().setCenter(location);
            }
        });

        iconMap = (ImageView) findViewById(R.id.iconMap);
        iconMap.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reads the zoom before swapping the tile source and applies it again afterwards,
                // so switching between views keeps the map at the same zoom.
                currentMapZoom = oMapView.getZoomLevel();

                if (!vistaMapaSatelite) {
                    vistaMapaSatelite = true;

                    oMapView.setTileSource(new EsriTileSource());
                    oMapView.getController().setZoom(currentMapZoom);
                    iconMap.setImageResource(R.drawable.btn_map_calle);
                } else {
                    vistaMapaSatelite = false;

                    oMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                    oMapView.getController().setZoom(currentMapZoom);
                    iconMap.setImageResource(R.drawable.btn_map_satelite);
                }

            }
        });

        // The map area stays hidden until a request succeeds.
        content = (RelativeLayout) findViewById(R.id.act_assignmap_lay_map);
        content.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.txtTitle);
        title.setText(roundName);

        retryLayout = (RelativeLayout) findViewById(R.id.layoutReintentar);
        retryLayout.setVisibility(View.GONE);

        buttonRetry = (Button) findViewById(R.id.buttonReintentar);
        // Retry shows the loading indicator, hides the retry panel and runs the whole fetch again,
        // which rebuilds list, adapter and overlays.
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                retryLayout.setVisibility(View.GONE);
                getData();
            }
        });

        // The first load starts as soon as the views exist.
        showLoading();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer so it cannot fire after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    void getData() {
        String protocol = RenvaTroApplication.getAppContext().getProtocol();
        String port = String.valueOf(RenvaTroApplication.getAppContext()
                .getPort());
        String baseurl = protocol + "://"
                + RenvaTroApplication.getAppContext().getIp() + ":" + port
                + AppParams.REST_ROUND_CHECKPOINTS
                + Uri.encode("[{\"property\":\"routeId\",\"value\":" + roundId + "}]");

        HttpGetRequest getRequest = new HttpGetRequest(baseurl, new HttpRequestListener() {
            @Override
            public void onRequestFinished(final boolean finishedSuccessfully, final String response) {
                // Loading is hidden on both outcomes; success shows the map area before parsing,
                // so a parse failure leaves it visible beside the retry panel.
                hideLoading();
                if (finishedSuccessfully) {
                    content.setVisibility(View.VISIBLE);
                    try {
                        JSONObject routeObj = new JSONObject(response);
                        Log.d("@RoundMap", "rows: " + routeObj.toString());
                        JSONArray dataObj = routeObj.getJSONArray("rows");
                        // Each successful response replaces the previous list, including on
                        // retries.
                        list = new ArrayList<>();

                        // Numeric fields arrive as strings and are parsed here; a missing key
                        // throws JSONException and a non-numeric value throws
                        // NumberFormatException, and both are handled by the catch below.
                        for (int i = 0; i < dataObj.length(); i++) {
                            RoundPosition pos = new RoundPosition();
                            pos.setLatitude(Double.parseDouble(dataObj
                                    .getJSONObject(i).getString("chp_rLatitud")));
                            pos.setLongitude(Double.parseDouble(dataObj
                                    .getJSONObject(i).getString("chp_rLongitud")));
                            pos.setPosition(Integer.parseInt(dataObj
                                    .getJSONObject(i).getString("order")));
                            pos.setId(dataObj
                                    .getJSONObject(i).getString("Id"));
                            pos.setName(dataObj
                                    .getJSONObject(i).getString("zon_cdescripcion"));
                            pos.setDescription(dataObj
                                    .getJSONObject(i).getString("zon_mobservacion"));
                            String time = dataObj
                                    .getJSONObject(i).getString("time");
                            pos.setTime(Integer.parseInt(time));
                            list.add(pos);
                        }

                        // Ascending by time; equal times compare as 0, and since Collections.sort
                        // is stable such rows keep their response order.
                        Collections.sort(list, new Comparator<RoundPosition>() {
                            @Override
                            public int compare(RoundPosition o1,
                                               RoundPosition o2) {
                                int time1 = o1.getTime();
                                int time2 = o2.getTime();

                                if (time1 == time2) {
                                    return 0;
                                }

                                return time1 > time2 ? 1 : -1;
                            }
                        });

                        // Renumbers after sorting, so labels follow the time order instead of the
                        // server's "order" field; rows with times 30, 10 and 20 end up labelled 3,
                        // 1 and 2.
                        for (int j = 0; j < list.size(); j++) {
                            list.get(j).setPosition(j + 1);
                        }

                        listRound.setAdapter(new RoundCheckpointAdapter(
                                ViewRoundDetailsActivity.this, list));

                        // Drops overlays from an earlier load so a retry does not draw the
                        // checkpoints twice.
                        oMapView.getOverlays().clear();

                        // Bounding box of all checkpoints
                        double minlat = 0;
                        double maxlat = 0;
                        double minlon = 0;
                        double maxlon = 0;
                        if (list != null) {
                            Log.d("RoundMapView", "Tamaño " + list.size());
                            // A single pass both adds the numbered circle overlay and widens the
                            // bounding box.
                            for (int j = 0; j < list.size(); j++) {
                                Log.d("RoundMapView",
                                        "Agregando punto "
                                                + list.get(j).getPosition());
                                GeoPoint location = new GeoPoint(list.get(j)
                                        .getLatitude(), list.get(j)
                                        .getLongitude());
                                Log.d("RoundMapView",
                                        "Punto " + list.get(j).getPosition()
                                                + ". "
                                                + location.getLatitude() + "|"
                                                + location.getLongitude());
                                oMapView.getOverlays().add(
                                        new PositionCircleOverlay(
                                                ViewRoundDetailsActivity.this,
                                                location, String.valueOf((list
                                                .get(j).getPosition()))));

                                double latitude = list.get(j).getLatitude();
                                double longitude = list.get(j).getLongitude();

                                // The first checkpoint seeds all four bounds; with an empty list
                                // they stay at 0.
                                if (j == 0) {
                                    minlat = latitude;
                                    maxlat = minlat;
                                    minlon = longitude;
                                    maxlon = minlon;
                                }

                                // Both bounds start at the first point, so a value above the
                                // maximum cannot also be below the minimum, and checking the
                                // minimum only in the else branch is enough.
                                if (latitude > maxlat) {
                                    maxlat = latitude;
                                } else {
                                    if (latitude < minlat) {
                                        minlat = latitude;
                                    }
                                }
                                if (longitude > maxlon) {
                                    maxlon = longitude;
                                } else {
                                    if (longitude < minlon) {
                                        minlon = longitude;
                                    }
                                }
                            }
                        }

                        Log.d("@Round Details", "zoom to (" + maxlat + ";"
                                + maxlon + ")/(" + minlat + ";" + minlon + ")");

                        // Centre of the bounding box; for example, latitudes -12.10 and -12.06
                        // give -12.08.
                        final double medlat = (maxlat + minlat) / 2;
                        final double medlong = (maxlon + minlon) / 2;

                        // When all points share a latitude or a longitude the distance-based zoom
                        // is skipped and a fixed zoom of 23 is used. This includes a single
                        // checkpoint, and an empty list, which centres on 0,0.
                        if (maxlat == minlat || maxlon == minlon) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final GeoPoint point = new GeoPoint(medlat, medlong);
                                    // Centring and zooming are posted to the map view to run 250
                                    // ms later instead of being applied at once.
                                    oMapView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            oMapView.getController().setCenter(point);
                                            oMapView.getController().zoomTo(23.0);
                                        }
                                    }, 250);
                                }
                            });
                        } else {
                            // Opposite corners of the box; the Location objects serve only to
                            // measure the distance between them in metres.
                            final Location myLoc = new Location("");
                            final Location otherLoc = new Location("");

                            otherLoc.setLatitude(maxlat);
                            otherLoc.setLongitude(maxlon);

                            myLoc.setLatitude(minlat);
                            myLoc.setLongitude(minlon);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final float maxDistance = (myLoc
                                            .distanceTo(otherLoc) / 2);
                                    // Takes half the diagonal in metres and sets the zoom to 16
                                    // minus log2(halfDiagonal / 500), truncated to an int. A 2000
                                    // m diagonal gives 1000, log2(2) = 1 and zoom 15; a 500 m
                                    // diagonal gives zoom 17.
                                    final int zoom = (int) ((16) - Math.log(maxDistance / 500) / Math
                                            .log(2));
                                    final double center_lat = medlat;
                                    final double center_lon = medlong;
                                    final GeoPoint gp = new GeoPoint(
                                            center_lat, center_lon);
                                    Log.d("@Round Details ", " maxdistance:"
                                            + (maxDistance * 2)
                                            + " -  center to (" + medlat + ";"
                                            + medlong + ") zoom: " + zoom);
                                    oMapView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            oMapView.getController()
                                                    .setCenter(gp);
                                            // Animates to the computed zoom over 500 ms.
                                            oMapView.getController().zoomTo(
                                                    zoom, 500L);
                                        }
                                    }, 250);
                                }
                            });
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // A parse error ends the same way as a failed request: a long toast and
                        // the retry panel.
                        Toast.makeText(ViewRoundDetailsActivity.this,
                                ViewRoundDetailsActivity.this.getResources().getString(R.string.error_loading_checkpoints),
                                Toast.LENGTH_LONG).show();
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(ViewRoundDetailsActivity.this,
                            ViewRoundDetailsActivity.this.getResources().getString(R.string.error_loading_checkpoints),
                            Toast.LENGTH_LONG).show();
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressUpdated(int progress) {

            }
        });

        getRequest.execute();

    }

    /**
     * Draws a checkpoint as a translucent red circle of 25 px radius with its label centred on it,
     * projecting through the activity's oMapView rather than the mapv argument.
     */
    public class PositionCircleOverlay extends Overlay {
        private GeoPoint coords;
        private String text;

        public PositionCircleOverlay(Context context, GeoPoint coords,
                                     String text) {
            super(context);
            this.coords = coords;
            this.text = text;
        }

        @Override
        public void draw(Canvas canvas, MapView mapv, boolean shadow) {
            Point screenPts = new Point();
            oMapView.getProjection().toPixels(coords, screenPts);

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.argb(100, 255, 50, 50));
            canvas.drawCircle(screenPts.x, screenPts.y, 25, fillPaint);

            Paint peopleCount = new Paint();
            peopleCount.setColor(0xFF000000);
            peopleCount.setTextSize(36);
            peopleCount.setAntiAlias(true);
            peopleCount.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            // The text bounds give the label's height, and moving the baseline down by half of it
            // centres the digits vertically; a 26 px high label gets its baseline 13 px below the
            // point.
            peopleCount.getTextBounds(text, 0, text.length(), bounds);
            int h = bounds.height();
            int yPos = h / 2;
            canvas.drawText(text, screenPts.x, screenPts.y + yPos, peopleCount);
        }

    }

    /**
     * Draws only a translucent circle whose radius is in screen pixels, fainter (alpha 50) than
     * the checkpoint circle (alpha 100).
     */
    public class AccuracyCircleOverlay extends Overlay {
        private GeoPoint coords;
        private float radius;

        public AccuracyCircleOverlay(Context context, GeoPoint coords,
                                     float radius) {
            super(context);
            this.coords = coords;
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas, MapView mapv, boolean shadow) {
            Point screenPts = new Point();
            oMapView.getProjection().toPixels(coords, screenPts);

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.argb(50, 255, 50, 50));
            canvas.drawCircle(screenPts.x, screenPts.y, radius, fillPaint);
        }
    }

}
