/*
 * Immutable description of one menu entry that WebCutsActivity adds to its menu, holding the
 * JavaScript callback to run when the entry is chosen. The show-as-action text is turned into a
 * MenuItem flag once, at construction.
 */
package com.calmerix.libmoovweb.utils;

import android.view.MenuItem;

/**
 * Just a value object to store information about individual elements in the menu
 *
 */
public class MenuElement {
    private final int order;
    private final String title;
    private final int icon;
    private final String callback;
    private final int showAs;

    public MenuElement(
            final int order,
            final String title,
            final int icon,
            final String callback,
            final String showAs
    ) {
        this.order = order;
        this.title = title;
        this.icon = icon;
        this.callback = callback;

        // Matching ignores case, and only one flag is set, so a combination such as
        // ifRoom|withText is not parsed. A null value, or any other text such as "withText " with
        // a trailing space, falls through to SHOW_AS_ACTION_NEVER.
        if ("ifRoom".equalsIgnoreCase(showAs)) {
            this.showAs = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        } else if ("always".equalsIgnoreCase(showAs)) {
            this.showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
        } else if ("withText".equalsIgnoreCase(showAs)) {
            this.showAs = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
        } else {
            this.showAs = MenuItem.SHOW_AS_ACTION_NEVER;
        }
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getCallback() {
        return callback;
    }

    public int getShowAs() {
        return showAs;
    }
}
