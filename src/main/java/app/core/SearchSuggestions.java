package app.core;

import android.database.Cursor;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Public counterpart of SearchView's package-private item selection: shows the suggestion at a
 * position as the query, without submitting it.
 */
public abstract class SearchSuggestions {
	public static void rewriteQuery(SearchView searchView, int position) {
		CursorAdapter adapter = searchView.getSuggestionsAdapter();
		Cursor cursor = adapter == null ? null : adapter.getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			searchView.setQuery(adapter.convertToString(cursor), false);
		}
	}
}
