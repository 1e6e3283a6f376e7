/*
 * Robolectric tests for three support classes: ActionBar.LayoutParams parsing gravity,
 * ResourceCursorAdapter inflating without attaching, and CursorFilter querying through its client
 * and publishing the result. The filter helper calls Filter.filter, which queries off the main
 * thread and delivers results on the main looper. AppHost.waitFor idles that looper until the
 * listener has run.
 */
package android.support.v4.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;

import com.lanvabex.dashboard.AppHost;
import com.lanvabex.dashboard.ControlLayout;
import com.lanvabex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void actionBarLayoutParamsReadTheirGravityFromAttributes() {
        // layout_width and layout_height are supplied because the base layout params constructor
        // requires them.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "center").build();
        assertEquals(Gravity.CENTER, new ActionBar.LayoutParams(context, attributes).gravity);
    }

    @Test
    public void resourceAdapterInflatesItsLayoutForItemsAndDropDowns() {
        // bindView is the only abstract member left to fill in; the cursor is null and requery is
        // false.
        ResourceCursorAdapter adapter = new ResourceCursorAdapter(context, R.layout.layout_control, null, false) {
            public void bindView(View view, Context context, Cursor cursor) {
            }
        };
        FrameLayout parent = new FrameLayout(context);
        // These checks depend on the root of layout_control being a ControlLayout.
        assertTrue(adapter.newView(context, null, parent) instanceof ControlLayout);
        assertTrue(adapter.newDropDownView(context, null, parent) instanceof ControlLayout);
        // No children shows that both inflations passed attachToRoot as false.
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void filterAsksItsClientAndSwapsInOnlyANewCursor() {
        MatrixCursor current = new MatrixCursor(new String[] {"name"});
        MatrixCursor found = new MatrixCursor(new String[] {"name"});
        found.addRow(new Object[] {"BRC300"});
        Cursor[] swapped = new Cursor[1];
        CursorFilter filter = new CursorFilter(new CursorFilter.CursorFilterClient() {
            public Cursor getCursor() {
                return current;
            }

            public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
                // "none" returns null, giving count 0 and no values. "same" returns the empty
                // current cursor, giving count 0 and no swap. Anything else returns found, which
                // has one row.
                return "none".contentEquals(constraint) ? null : "same".contentEquals(constraint) ? current : found;
            }

            public void changeCursor(Cursor cursor) {
                swapped[0] = cursor;
            }

            public CharSequence convertToString(Cursor cursor) {
                return "row";
            }
        });
        // convertResultToString casts the object to a Cursor and returns whatever the client's
        // convertToString gives.
        assertEquals("row", filter.convertResultToString(found));

        assertEquals(0, filter(filter, "none"));
        assertEquals(0, filter(filter, "same"));
        // Neither the null result nor the same cursor reached changeCursor.
        assertNull(swapped[0]);
        assertEquals(1, filter(filter, "BRC"));
        // found has one row, so the count is 1, and because it differs from current it is handed
        // to changeCursor.
        assertSame(found, swapped[0]);
    }

    /** Filters as a list does, off the main thread, and returns the count published. */
    private static int filter(Filter filter, String constraint) {
        // Published counts are never negative, so -1 means the listener has not run yet.
        int[] count = {-1};
        filter.filter(constraint, published -> count[0] = published);
        AppHost.waitFor(() -> count[0] >= 0);
        return count[0];
    }
}
