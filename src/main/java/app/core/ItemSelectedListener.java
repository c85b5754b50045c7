/*
 * One listener class serves two kinds of target, chosen by kind. Kind 0 holds a ListPopup and
 * unhides the selection in its drop-down list when a real row is selected. Any other kind holds a
 * SearchView and passes the selected position to SearchSuggestions.rewriteQuery.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
	public final int kind;
	public final Object target;

	/**
	 * target must match kind, a ListPopup for 0 and a SearchView otherwise, or the casts below
	 * throw ClassCastException.
	 */
	public ItemSelectedListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	private final void clearSelection(AdapterView adapterView) {
	}

	@Override
	public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
		switch (this.kind) {
			case 0:
				// -1 is AdapterView.INVALID_POSITION; in that case nothing changes.
				if (i != -1) {
					DropDownList dropDownList = ((ListPopup) this.target).dropDownList;
					if (dropDownList != null) {
						dropDownList.setListSelectionHidden(false);
						return;
					}
					return;
				}
				return;
			default:
				SearchSuggestions.rewriteQuery((SearchView) this.target, i);
				return;
		}
	}

	@Override
	public final void onNothingSelected(AdapterView adapterView) {
		// No kind reacts when nothing is selected.
		switch (this.kind) {
			case 0:
				return;
		}
	}

	private final void resetSelection(AdapterView adapterView) {
	}
}
