package app.core;

import android.content.Context;
import android.widget.ListView;

/**
 * List shown in a drop-down popup; its selection can be hidden while the user types.
 */
public class DropDownList extends ListView {
	public boolean listSelectionHidden;

	public DropDownList(Context context, boolean hijackFocus) {
		super(context);
	}

	public void setListSelectionHidden(boolean hidden) {
		this.listSelectionHidden = hidden;
	}
}
