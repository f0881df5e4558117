/*
 * Shows the round positions already held on the application object in roundPositions, on an
 * osmdroid map and in a list, without any network request. onCreate takes the list before calling
 * findAndInitViews. That method adds a numbered circle overlay per position, centres on the first
 * one, wires row clicks and starts a 500 ms timer. The timer sends a message to a main-thread
 * Handler, which centres on the first position again and cancels the timer. A button toggles
 * satellite and default tiles while keeping the zoom.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.map.EsriTileSource;
import com.renvatro.android.vigicontrol.model.RoundPosition;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ViewRoundInMapActivity extends RenvaTroActivity implements
        LocationManagerDelegate {

    private MapView oMapView;
    private ListView listRound;
    private ArrayList<RoundPosition> list;
    private int currentMapZoom = 28;
    private boolean vistaMapaSatelite = false;
    private ImageView iconMap;
    private Timer timer;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_round_in_map);

        // Must be read before findAndInitViews, which builds overlays and the adapter from it; a
        // null list leaves the map empty and the list with no adapter and no timer.
        list = RenvaTroApplication.getAppContext().roundPositions;

        findAndInitViews();
        setBackgroundImage();

        // Assigned after findAndInitViews has scheduled the timer, so it has to exist within the
        // 500 ms delay. Being bound to the main thread, handleMessage can move the map, which the
        // timer's own thread must not do.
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
    }

    @Override
    protected void findAndInitViews() {
        listRound = (ListView) findViewById(R.id.listRound);
        oMapView = (MapView) findViewById(R.id.mapView);

        oMapView.setMultiTouchControls(true);
        oMapView.getController().setZoom(40);
        oMapView.getOverlays().clear();
        // Labels use each position's stored number rather than its index, and the positions are
        // drawn in list order without sorting.
        if (list != null) {
            Log.d("RoundMapView", "Tamaño " + list.size());
            for (int j = 0; j < list.size(); j++) {
                Log.d("RoundMapView", "Agregando punto " + list.get(j).getPosition());
                GeoPoint location = new GeoPoint(list.get(j).getLatitude(),
                        list.get(j).getLongitude());
                Log.d("RoundMapView", "Punto " + list.get(j).getPosition() + ". " +
                        "" + location.getLatitude() + "|" + location.getLongitude());
                oMapView.getOverlays().add(
                        new PositionCircleOverlay(this, location, "" +
                                (list.get(j).getPosition())));
            }

            // Centres on the first position right away; the timer repeats this after 500 ms.
            if (list.size() > 0) {
                GeoPoint start = new GeoPoint(list.get(0).getLatitude(), list.get(0).getLongitude());
                oMapView.getController().setCenter(start);
            }

            listRound.setAdapter(new RoundPositionAdapter(this, list));
            // The clicked row's position indexes straight into list, the same list the adapter was
            // built from.
            listRound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    RoundPosition pos = list.get(position);
                    GeoPoint location = new GeoPoint(pos.getLatitude(),
                            pos.getLongitude());
                    oMapView.getController().setCenter(location);
                }
            });
            // One-shot task on the timer's own thread that only sends message 0 to the handler.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, 500);
        }

        iconMap = (ImageView) findViewById(R.id.iconMap);
        iconMap.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Keeps the zoom across the tile switch by reading it before the new source is set
                // and applying it afterwards.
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

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer if the activity closes before it fires.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager manager,
                                                 Double longitud, Double latitud, float accurancy, String location) {

    }

    /**
     * Translucent red circle of 25 px radius with the position label centred by half its text
     * height, projected through the activity's oMapView.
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
            peopleCount.getTextBounds(text, 0, text.length(), bounds);
            int h = bounds.height();
            int yPos = h / 2;
            canvas.drawText(text, screenPts.x, screenPts.y + yPos, peopleCount);
        }

    }

    /**
     * Translucent circle at the given point, with its radius in screen pixels.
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
