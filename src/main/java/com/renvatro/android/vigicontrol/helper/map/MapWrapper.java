/*
 * Wraps an osmdroid MapView and its controller to apply default settings, recenter the view, and
 * redraw a single location as a pin over an accuracy overlay.
 */
package com.renvatro.android.vigicontrol.helper.map;

import android.content.Context;
import android.location.Location;

import com.renvatro.android.vigicontrol.R;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class MapWrapper {

    private MapView mMapView;
    private IMapController mIMapController;
    private Context mContext;

    public MapWrapper(Context context, MapView mapView) {
        mMapView = mapView;
        mContext = context;
        mIMapController = mMapView.getController();
    }

    public void defaultSetupMapView() {
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        // Starts at zoom 18 with the OpenStreetMap Mapnik tiles, using pinch zoom instead of zoom
        // buttons.
        mMapView.getController().setZoom(18.0);
    }

    public void drawLocationAccuracy(Location location){

        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        // Re-applying the current zoom keeps the level unchanged while only the center moves.
        mIMapController.setZoom(mMapView.getZoomLevelDouble());
        mIMapController.setCenter(geoPoint);

        // All existing overlays are removed, so only this location's pin and accuracy overlay
        // remain.
        mMapView.getOverlays().clear();

        List<Overlay> listOfOverlays = mMapView.getOverlays();
        Marker marker = new Marker(mMapView);
        marker.setPosition(geoPoint);
        // The bottom-center anchor puts the bottom middle of the icon on the coordinate.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setIcon(mContext.getResources().getDrawable(R.drawable.map_pin));

        AccuracyOverlay accuracyOverlay = new AccuracyOverlay(new GeoPoint(location), location.getAccuracy());

        listOfOverlays.clear();

        // The accuracy overlay is added first so the marker is drawn above it.
        listOfOverlays.add(accuracyOverlay);
        listOfOverlays.add(marker);
        mMapView.invalidate();
    }

    public void centerMap(double latitude, double longitude){
        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
        mIMapController.setZoom(mMapView.getZoomLevelDouble());
        mIMapController.setCenter(geoPoint);
        mMapView.invalidate();
    }


}
