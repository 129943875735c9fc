package ma.snrt.live.models;

import android.content.Intent;

/**
 * One entry of the navigation drawer: its label, its icon and the screen it opens.
 */
public class NavigationItem {

    private String name;
    /**
     * The icon's resource id, stored as given; no value, zero included, is checked here.
     */
    private int resId;
    private Intent intent;

    public NavigationItem(String name, int resId, Intent intent) {
        this.name = name;
        this.resId = resId;
        this.intent = intent;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public Intent getIntent() {
        return intent;
    }
}
