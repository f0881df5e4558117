/*
 * Supplies osmdroid with satellite imagery tiles from the ArcGIS World_Imagery service for zoom
 * levels 1 to 18.
 */
package com.renvatro.android.vigicontrol.helper.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class EsriTileSource extends OnlineTileSourceBase {


    private static final String[] esriBaseUrl = {
            "http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
    };

    public EsriTileSource() {
        // Uses 256-pixel tiles with no file extension; the full URL is built in getTileURLString.
        super("esritiles", 1, 18, 256, "", esriBaseUrl);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The path is zoom/row/column, so Y comes before X: zoom 3, x 5, y 2 gives the base URL
        // plus "3/2/5".
        return new StringBuffer(getBaseUrl())
                .append(MapTileIndex.getZoom(pMapTileIndex))
                .append("/")
                .append(MapTileIndex.getY(pMapTileIndex))
                .append("/")
                .append(MapTileIndex.getX(pMapTileIndex))
                .toString();
    }
}
