/*
 * Shows a three-page help screen over a splash image, with next and back buttons whose positions
 * are scaled from a 1024x768 design to the view size. A touch down inside the next button moves
 * pageIndex from 1 to 2 to 3, and a touch down inside back moves it back. Each move loads the
 * matching page drawable, sets its bounds to the full view and invalidates. Page 1 shows only
 * next, page 3 only back, and page 2 shows both.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class HelpPageView extends View {
	private final int nextLeftDesign = 940;
	private final int nextTopDesign = 670;
	private final int designWidth = 1024;
	private final int designHeight = 768;
	private final int backLeftDesign = 0;
	private final int backTopDesign = 670;
	private final int backRightDesign = 98;
	private final int backBottomDesign = 768;
	Drawable splashDrawable;
	Drawable nextIconDrawable;
	Drawable backIconDrawable;
	Drawable pageDrawable;
	private int pageIndex;
	private int viewWidth;
	private int viewHeight;
	private Paint paint;
	private int nextLeft;
	private int nextTop;
	private int nextRight;
	private int nextBottom;
	private int backLeft;
	private int backTop;
	private int backRight;
	private int backBottom;

	public HelpPageView(Context context, int width, int height) {
		super(context);
		this.pageIndex = 1;
		this.viewWidth = width;
		this.viewHeight = height;
		// Multiplying before dividing keeps integer precision; a 1280x720 view gives nextLeft 1175
		// and nextTop 628.
		this.nextLeft = nextLeftDesign * this.viewWidth / designWidth;
		this.nextTop = nextTopDesign * this.viewHeight / designHeight;
		// This reduces to the view width, and the next line to the view height, so the next button
		// reaches the bottom-right corner.
		this.nextRight = this.viewWidth * designWidth / designWidth;
		this.nextBottom = this.viewHeight * designHeight / designHeight;
		this.backLeft = backLeftDesign * this.viewWidth / designWidth;
		this.backTop = backTopDesign * this.viewHeight / designHeight;
		// With width 1280 this gives 122 (from 122.5), and backLeft is always 0, so back sits in
		// the bottom-left corner.
		this.backRight = this.viewWidth * backRightDesign / designWidth;
		this.backBottom = this.viewHeight * backBottomDesign / designHeight;
		this.splashDrawable = context.getResources().getDrawable(R.drawable.startup0);
		this.splashDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
		this.pageDrawable = context.getResources().getDrawable(R.drawable.help_page1);
		this.pageDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
		this.nextIconDrawable = context.getResources().getDrawable(R.drawable.help_icon_next);
		this.nextIconDrawable.setBounds(this.nextLeft, this.nextTop, this.nextRight, this.nextBottom);
		this.backIconDrawable = context.getResources().getDrawable(R.drawable.help_icon_back);
		this.backIconDrawable.setBounds(this.backLeft, this.backTop, this.backRight, this.backBottom);
		this.paint = new Paint();
	}

	@Override
	protected void onDetachedFromWindow() {
		this.splashDrawable = null;
		this.pageDrawable = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The page image shares the splash's full-view bounds and is drawn over it.
		this.splashDrawable.draw(canvas);
		this.pageDrawable.draw(canvas);
		if(this.pageIndex == 1) {
			this.nextIconDrawable.draw(canvas);
		} else if(this.pageIndex == 3) {
			this.backIconDrawable.draw(canvas);
		} else {
			this.nextIconDrawable.draw(canvas);
			this.backIconDrawable.draw(canvas);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		float x = motionEvent.getX();
		float y = motionEvent.getY();
		int resourceId = 0;
		// Masking drops the pointer index. The buttons react on touch down.
		switch(motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The bounds checks are strict, so a touch exactly on an edge misses. Next is tested
			// first, but its area on the right never overlaps back's area on the left.
			if(this.pageIndex < 3 && x < this.nextRight && x > this.nextLeft && y < this.nextBottom && y > this.nextTop) {
				switch(this.pageIndex) {
				case 1:
					resourceId = R.drawable.help_page2;
					break;
				// Falls through to the shared break with resourceId already set to page 3.
				case 2:
					resourceId = R.drawable.help_page3;
				case 3:
				default:
					break;
				}

				this.pageDrawable = null;
				this.pageDrawable = this.getContext().getResources().getDrawable(resourceId);
				this.pageDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
				++this.pageIndex;
				this.invalidate();
			} else if(this.pageIndex > 1 && x < this.backRight && x > this.backLeft && y < this.backBottom && y > this.backTop) {
				switch(this.pageIndex) {
				case 2:
					resourceId = R.drawable.help_page1;
					break;
				case 3:
					// Falls into default's break with resourceId already set to page 2.
					resourceId = R.drawable.help_page2;
				default:
					break;
				}

				this.pageDrawable = null;
				this.pageDrawable = this.getContext().getResources().getDrawable(resourceId);
				this.pageDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
				--this.pageIndex;
				this.invalidate();
			}
		}

		// Returning true for every event, including the down, keeps the later events of the same
		// gesture coming to this view.
		return true;
	}
}
