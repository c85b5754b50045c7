/*
 * Drop-down menu list that reports pointer hover moving between menu entries and lets arrow keys
 * open or close submenus. Hover events map the pointer position to an entry, after removing any
 * header rows, and notify the listener with an exit for the old entry and an enter for the new
 * one. Key handling works on the selected row and uses left or right arrow codes chosen from the
 * layout direction.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

public final class MenuHoverListView extends MenuDropDownList {
    /**
     * Optional; when null, hover events pass straight to the superclass.
     */
    public ItemHoverListener hoverListener;
    /**
     * Last entry reported to the listener, or null when the pointer is over no entry.
     */
    public MenuEntry hoveredItem;
    public final int enterKeyCode;
    public final int exitKeyCode;

    public MenuHoverListView(Context context, boolean z) {
        super(context, z);
        // Submenu open/close keys swap for right-to-left layouts.
        if (1 == ConfigUtil.getLayoutDirection(context.getResources().getConfiguration())) {
            // 1 is right-to-left, where 21 (DPAD_LEFT) opens a submenu and 22 (DPAD_RIGHT) closes
            // it; left-to-right swaps them.
            this.enterKeyCode = 21;
            this.exitKeyCode = 22;
        } else {
            this.enterKeyCode = 22;
            this.exitKeyCode = 21;
        }
    }

    @Override
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        ItemHoverListener listener = this.hoverListener;
        if (listener != null) {
            ListAdapter adapter = getAdapter();
            int headersCount = 0;
            MenuEntryAdapter menuAdapter = null;
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
                headersCount = headerViewListAdapter.getHeadersCount();
                // Header rows shift list positions, so their count is kept to map a list position
                // back to an adapter index.
                menuAdapter = (MenuEntryAdapter) headerViewListAdapter.getWrappedAdapter();
            } else {
                menuAdapter = (MenuEntryAdapter) adapter;
            }
            MenuEntry item = null;
            // Action 10 is ACTION_HOVER_EXIT, which leaves item null so the previously hovered
            // entry gets an exit callback.
            if (motionEvent.getAction() != 10) {
                int position = pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                // Example: with 1 header, list position 3 maps to adapter item 2; header rows and
                // points outside any row leave item null.
                if (position != -1 && (position -= headersCount) >= 0 && position < menuAdapter.getCount()) {
                    item = menuAdapter.getItem(position);
                }
            }
            MenuEntry previous = this.hoveredItem;
            // Callbacks fire only on change; exit for the old entry comes before the field update
            // and enter for the new one.
            if (previous != item) {
                MenuModel menu = menuAdapter.menu;
                if (previous != null) {
                    listener.onItemHoverExit(menu, previous);
                }
                this.hoveredItem = item;
                if (item != null) {
                    listener.onItemHoverEnter(menu, item);
                }
            }
        }
        return super.onHoverEvent(motionEvent);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        MenuEntryAdapter menuAdapter;
        ListMenuItemView listMenuItemView = (ListMenuItemView) getSelectedView();
        // The open key is consumed even when the row is disabled or has no submenu; it clicks the
        // row only when both hold.
        if (listMenuItemView != null && keyCode == this.enterKeyCode) {
            if (listMenuItemView.isEnabled() && listMenuItemView.getItemData().hasSubMenu()) {
                performItemClick(listMenuItemView, getSelectedItemPosition(), getSelectedItemId());
            }
            return true;
        }
        if (listMenuItemView != null && keyCode == this.exitKeyCode) {
            // Clears the selection, then closes the menu model behind the adapter.
            setSelection(-1);
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
                menuAdapter = (MenuEntryAdapter) headerViewListAdapter.getWrappedAdapter();
            } else {
                menuAdapter = (MenuEntryAdapter) adapter;
            }
            menuAdapter.menu.close(false);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void setHoverListener(ItemHoverListener listener) {
        this.hoverListener = listener;
    }
}
