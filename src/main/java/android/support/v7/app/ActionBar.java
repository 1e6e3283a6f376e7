/*
 * Declares the nested types of the support action bar: layout params that carry a gravity, a
 * navigation callback that reports the chosen position and id, and an abstract tab. LayoutParams
 * gets its gravity either from a constructor argument or from the ActionBarLayout styleable.
 * OnNavigationListener and Tab only declare what implementers must supply.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class ActionBar {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * -1 is the value kept when no value is given or none is found in the attributes.
         */
        public int gravity = -1;

        public LayoutParams(int gravity) {
            // The one-argument form makes the child wrap-content wide and match-parent tall, then
            // delegates so that gravity is assigned in one place.
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(Context context, AttributeSet attributeSet) {
            // MarginLayoutParams reads the width, height and margins from the same attribute set
            // before gravity is read below.
            super(context, attributeSet);
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ActionBarLayout);
            // Defaults to -1. The TypedArray must not be used after recycle().
            this.gravity = obtainStyledAttributes.getInt(R.styleable.ActionBarLayout_android_layout_gravity, -1);
            obtainStyledAttributes.recycle();
        }
    }

    public interface OnNavigationListener {
        boolean onNavigationItemSelected(int itemPosition, long itemId);
    }

    public static abstract class Tab {
        public abstract Drawable getIcon();

        public abstract CharSequence getText();

        public abstract View getCustomView();

        public abstract void select();

        public abstract CharSequence getContentDescription();
    }
}
