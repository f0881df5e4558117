package com.renvatro.android.vigicontrol.model;

/**
 * A branding image to download from url into localPath. kind 0 is a plain image; kind 1 is an
 * image whose url already names the device density, so it is shown at its own pixel size.
 */
public class SPImage {

    public static final int KIND_PLAIN = 0;
    public static final int KIND_DENSITY = 1;

    private String name;
    private String localPath;
    private String url;
    private int kind;

    public SPImage(String name, String localPath, String url, int kind) {
        this.name = name;
        this.localPath = localPath;
        this.url = url;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    public int getKind() {
        return kind;
    }
}
