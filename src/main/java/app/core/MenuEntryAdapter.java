package app.core;

import android.widget.BaseAdapter;

/**
 * List adapter over the entries of one menu.
 */
public abstract class MenuEntryAdapter extends BaseAdapter {
    public MenuModel menu;

    @Override
    public abstract MenuEntry getItem(int position);
}
