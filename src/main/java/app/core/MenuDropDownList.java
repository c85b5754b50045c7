package app.core;

import android.content.Context;

/**
 * Drop-down list of a menu popup; MenuHoverListView adds hover and submenu keys.
 */
public class MenuDropDownList extends DropDownList {
    public MenuDropDownList(Context context, boolean hijackFocus) {
        super(context, hijackFocus);
    }
}
