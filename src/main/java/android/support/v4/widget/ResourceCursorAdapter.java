/*
 * A CursorAdapter that makes each row view and drop-down view by inflating a stored layout
 * resource, leaving the binding of cursor data to subclasses.
 */
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class ResourceCursorAdapter extends CursorAdapter {
    private int dropDownLayout;
    private LayoutInflater inflater;
    private int layout;

    /**
     * The one layout is stored in both fields, so newView and newDropDownView inflate the same
     * resource.
     */
    public ResourceCursorAdapter(Context context, int layout, Cursor cursor, boolean requery) {
        super(context, cursor, requery);
        this.dropDownLayout = layout;
        this.layout = layout;
        // The inflater is fetched once here, so every newView and newDropDownView call reuses it.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Passing false leaves attaching to the caller; viewGroup only supplies the layout
        // parameters.
        return this.inflater.inflate(this.layout, viewGroup, false);
    }

    public View newDropDownView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return this.inflater.inflate(this.dropDownLayout, viewGroup, false);
    }
}
