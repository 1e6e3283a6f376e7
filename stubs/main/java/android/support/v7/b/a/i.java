// Stand-in for the support library's styleable index class, which no served package has under this
// name: only the ActionBarLayout attribute array that android.support.v7.a.a.a_2 reads.
package android.support.v7.b.a;

public final class i {
    /** Index 0 is layout_gravity. */
    public static final int[] ActionBarLayout = { android.R.attr.layout_gravity };
}
