/*
 * Holds the data for one navigation drawer entry: a title, an icon drawable, and a flag saying
 * whether the entry shows its bottom view.
 */
package net.raltenix.midisequencer;

import android.graphics.drawable.Drawable;

class NavigationDrawerItem {

    private String title;
    private Drawable iconDrawable;
    private boolean showBottomView;

    /**
     * Leaves title and icon null and the bottom-view flag false until the setters are called.
     */
    NavigationDrawerItem() {
    }

    public NavigationDrawerItem(String title, Drawable iconDrawable) {
        this.title = title;
        this.iconDrawable = iconDrawable;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    Drawable getIconDrawable() {
        return this.iconDrawable;
    }

    void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    boolean getShowBottomView() {
        return this.showBottomView;
    }

    void setShowBottomView( boolean show ) {
        this.showBottomView = show;
    }

}
