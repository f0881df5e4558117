/*
 * Holds the data for one drawer row: an id, an icon resource, and a title given either as a string
 * resource or as literal text.
 */
package com.renvatro.android.vigicontrol.features.home;

/**
 * One drawer menu row. The title comes from stringResId when it is positive, otherwise from name.
 */
public class HomeActivityDrawerItem {

    private int id;
    private int stringResId;
    private String name;
    private int iconResId;

    /**
     * Leaves name null, so this item's title must come from stringResId.
     */
    public HomeActivityDrawerItem(int id, int stringResId, int iconResId) {
        this.id = id;
        this.stringResId = stringResId;
        this.iconResId = iconResId;
    }

    /**
     * Leaves stringResId at 0, which is not positive, so the title falls back to name.
     */
    public HomeActivityDrawerItem(int id, String name, int iconResId) {
        this.id = id;
        this.name = name;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public int getStringResId() {
        return stringResId;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }
}
