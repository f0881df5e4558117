/*
 * Draws a circle on an osmdroid map, centered on one fixed point. Its pixel radius is recomputed
 * from meters on every draw, so it grows and shrinks with zoom. The fill is painted before the
 * outline, so the outline stays on top.
 */
package com.renvatro.android.vigicontrol.helper.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * A translucent blue circle around a position whose radius is the fix's accuracy in meters.
 */
public class AccuracyOverlay extends Overlay {

    private final GeoPoint mGeoPoint;
    private final float mAccuracyMeters;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw to receive the projected screen position, so no new Point is allocated
     * per frame.
     */
    private final Point mPoint = new Point();

    public AccuracyOverlay(GeoPoint geoPoint, float accuracyMeters) {
        mGeoPoint = geoPoint;
        mAccuracyMeters = accuracyMeters;
        mFillPaint.setStyle(Paint.Style.FILL);
        // Same blue as the stroke, but the fill uses alpha 40 out of 255 against 120 for the
        // outline.
        mFillPaint.setARGB(40, 33, 150, 243);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2);
        mStrokePaint.setARGB(120, 33, 150, 243);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        projection.toPixels(mGeoPoint, mPoint);
        float radius = projection.metersToPixels(mAccuracyMeters, mGeoPoint.getLatitude(), projection.getZoomLevel());
        canvas.drawCircle(mPoint.x, mPoint.y, radius, mFillPaint);
        canvas.drawCircle(mPoint.x, mPoint.y, radius, mStrokePaint);
    }
}
