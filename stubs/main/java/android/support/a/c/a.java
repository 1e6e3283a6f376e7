// Stand-in for the support library's cursor adapter base class, which no served package has under
// this name: only the constructor that android.support.a.c.c calls.
package android.support.a.c;

import android.content.Context;
import android.database.Cursor;

public abstract class a {
    public a(Context context, Cursor cursor, boolean requery) {
    }
}
