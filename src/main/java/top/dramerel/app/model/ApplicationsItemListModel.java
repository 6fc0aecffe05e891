/*
 * Holds one installed app for the exclude-apps lists: its label, package name, icon, and its
 * excluded and blocked flags. Only excluded can change after construction. Everything else is
 * fixed by the constructor.
 */
package top.dramerel.app.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the exclude-apps lists. Blocked apps are excluded by the panel and cannot
 * be toggled.
 */
public class ApplicationsItemListModel {

    private final String name;
    private final String packageName;
    private final Drawable icon;
    /**
     * The only mutable field. setExcluded changes it without checking blocked.
     */
    private boolean excluded;
    private final boolean blocked;

    public ApplicationsItemListModel(String name, String packageName, Drawable icon, boolean excluded, boolean blocked) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.excluded = excluded;
        this.blocked = blocked;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
