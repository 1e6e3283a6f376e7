/*
 * Adapts a cursor-based client to Android's Filter. The query for the constraint runs on the
 * filter's worker thread, and the resulting cursor is handed back to the client on the UI thread,
 * where it replaces the current one. All cursor work is delegated to the client passed to the
 * constructor, which every call shares.
 */
package android.support.v4.widget;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterClient client;

    interface CursorFilterClient {
        Cursor getCursor();

        Cursor runQueryOnBackgroundThread(CharSequence charSequence);

        void changeCursor(Cursor cursor);

        CharSequence convertToString(Cursor cursor);
    }

    CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    public CharSequence convertResultToString(Object obj) {
        return this.client.convertToString((Cursor) obj);
    }

    protected FilterResults performFiltering(CharSequence charSequence) {
        Cursor cursor = this.client.runQueryOnBackgroundThread(charSequence);
        FilterResults filterResults = new FilterResults();
        // A null cursor from the client yields an empty result with count 0, so publishResults
        // leaves the client's cursor unchanged.
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        Cursor cursor = this.client.getCursor();
        if (filterResults.values != null && filterResults.values != cursor) {
            this.client.changeCursor((Cursor) filterResults.values);
        }
    }
}
