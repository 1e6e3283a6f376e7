package android.support.a.c;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class c extends a {
    private int k;
    private LayoutInflater l;
    private int j;

    /**
     * The one layout is stored in both fields, so a and b inflate the same resource.
     */
    public c(Context context, int layout, Cursor cursor, boolean requery) {
        super(context, cursor, requery);
        this.k = layout;
        this.j = layout;
        this.l = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public View a(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Not attached here; the parent only supplies layout params, and the caller adds the view.
        return this.l.inflate(this.j, viewGroup, false);
    }

    public View b(Context context, Cursor cursor, ViewGroup viewGroup) {
        return this.l.inflate(this.k, viewGroup, false);
    }
}
