package android.support.a.c;

import android.database.Cursor;
import android.widget.Filter;

class b extends Filter {
    android.support.a.c.b.a a;

    interface a {
        Cursor a();

        Cursor a(CharSequence charSequence);

        void a(Cursor cursor);

        CharSequence c(Cursor cursor);
    }

    b(a client) {
        this.a = client;
    }

    public CharSequence convertResultToString(Object obj) {
        return this.a.c((Cursor) obj);
    }

    /**
     * Filter calls this off the UI thread. A null cursor is reported as zero results with no
     * values.
     */
    protected FilterResults performFiltering(CharSequence charSequence) {
        Cursor cursor = this.a.a(charSequence);
        FilterResults filterResults = new FilterResults();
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
        Cursor cursor = this.a.a();
        // Only a non-null cursor that differs from the current one is handed over, so the same
        // cursor returned again causes no swap.
        if (filterResults.values != null && filterResults.values != cursor) {
            this.a.a((Cursor) filterResults.values);
        }
    }
}
