package android.support.v7.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class a {

    public static class a_2 extends ViewGroup.MarginLayoutParams {
        /**
         * -1 is the value kept when no value is given or none is found in the attributes.
         */
        public int a_3 = -1;

        public a_2(int value) {
            // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
            this(-2, -1, value);
        }

        public a_2(int width, int height, int value) {
            super(width, height);
            this.a_3 = value;
        }

        public a_2(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, android.support.v7.b.a.i.ActionBarLayout);
            // Index 0 of the styled array, defaulting to -1. The TypedArray must not be used after
            // recycle().
            this.a_3 = obtainStyledAttributes.getInt(0, -1);
            obtainStyledAttributes.recycle();
        }
    }

    public interface b {
        boolean a(int i, long j);
    }

    public static abstract class c {
        public abstract Drawable a();

        public abstract CharSequence b();

        public abstract View c();

        public abstract void d();

        public abstract CharSequence e();
    }
}
