/*
 * Draws a dashboard gauge, made of a background panel, a rotating needle and battery and gear
 * icons, scaled from an 800x480 design to the given screen size. Gear changes swap the gear icon
 * and copy the gear into CarState.INSTANCE.speedMode. startSweep runs a Timer task every 100 ms
 * that drives needleAngle toward speedLimits[gearLevel]. After stopSweep the same task lets the
 * needle fall to zero and then cancels its timer. Each tick posts an invalidate so the host view
 * calls draw again. The constructor runs configure before any drawing, and release drops the
 * context, view, drawables and timer.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class DashboardPanel implements GaugeView {
   /**
    * Needle target in degrees for each gear, indexed directly by gearLevel, whose range 0..6
    * matches these seven entries.
    */
   public static final int[] speedLimits = new int[]{85, 85, 110, 150, 190, 220, 250};
   private static final int[] batteryIconIds;
   private static final int[] gearIconIds;
   /**
    * Per-tick needle increment; it grows by 2 each tick while rising, which makes the needle
    * accelerate.
    */
   private int angleStep;
   private Timer animationTimer;
   private boolean animating;
   private int batteryLevel;
   private Drawable batteryDrawable;
   private int gearLevel;
   private Drawable gearDrawable;
   private int needleAngle;
   private Drawable pointerDrawable;
   private Drawable panelDrawable;
   private Context context;
   private View view;
   private boolean visible;
   /**
    * The smaller of the width and height ratios, so the whole design fits on both axes.
    */
   private double scale;
   private int screenWidth;
   private int screenHeight;

   public DashboardPanel(Context context, int width, int height, View invalidateView) {
      this.gearLevel = 1;
      this.needleAngle = 0;
      this.angleStep = 0;
      this.visible = true;
      this.batteryLevel = 0;
      // The view must be set before configure runs, because configure ends by invalidating it.
      this.view = invalidateView;
      this.configure(context, width, height);
   }

   /**
    * The cast truncates, so with scale 1.5 a design x of 253 becomes 379.
    */
   private int scaleX(int x) {
      return (int)(x * this.scale);
   }

   private int scaleY(int y) {
      return (int)(y * this.scale);
   }

   private void postInvalidateView() {
      // release() may clear view while a timer tick runs.
      View invalidateView = this.view;
      if(invalidateView != null) {
         invalidateView.postInvalidate();
      }
   }

   @Override
   public void gearUp() {
      if(this.gearLevel < 6) {
         ++this.gearLevel;
         int id;
         if(this.gearLevel > gearIconIds.length - 1) {
            id = gearIconIds[1];
         } else {
            id = gearIconIds[this.gearLevel];
         }

         this.gearDrawable = null;
         // Each getDrawable result needs its bounds set again, using the same gear box as
         // configure. No invalidate is issued here, so the new icon shows on the next redraw, such
         // as the next animation tick.
         this.gearDrawable = this.context.getResources().getDrawable(id);
         this.gearDrawable.setBounds(this.scaleX(495), this.scaleY(134), this.scaleX(546), this.scaleY(154));
         CarState.INSTANCE.speedMode = this.gearLevel;
      }
   }

   @Override
   public void setTargetAngle(int pos) {
   }

   public void configure(Context context, int width, int height) {
      this.context = context;
      this.screenWidth = width;
      this.screenHeight = height;
      this.scale = 1.0D;
      // For example, a 1280x720 screen gives 1.6 and 1.5, so scale is 1.5 and the 800x480 design
      // maps to 1200x720.
      double scaleX = this.screenWidth / 800.0;
      double scaleY = this.screenHeight / 480.0;
      if(scaleX <= scaleY) {
         this.scale = scaleX;
      } else {
         this.scale = scaleY;
      }

      this.panelDrawable = context.getResources().getDrawable(R.drawable.panel_lp700);
      this.panelDrawable.setBounds(this.scaleX(253), this.scaleY(39), this.scaleX(698), this.scaleY(231));
      this.pointerDrawable = context.getResources().getDrawable(R.drawable.pointer_lp700);
      this.pointerDrawable.setBounds(this.scaleX(466), this.scaleY(39), this.scaleX(484), this.scaleY(211));
      this.batteryDrawable = context.getResources().getDrawable(R.drawable.stat_sys_battery_unknown);
      this.batteryDrawable.setBounds(this.scaleX(590), this.scaleY(160), this.scaleX(620), this.scaleY(190));
      this.gearDrawable = context.getResources().getDrawable(R.drawable.gear_lp700_1);
      this.gearDrawable.setBounds(this.scaleX(495), this.scaleY(134), this.scaleX(546), this.scaleY(154));
      // Sets the shared speedMode to 1 to match the gear-1 icon loaded just above.
      CarState.INSTANCE.speedMode = 1;
      this.view.invalidate();
   }

   @Override
   public void draw(Canvas c) {
      this.panelDrawable.draw(c);
      c.save();
      // The pivot (475,125) is the horizontal centre of the pointer bounds (466..484). save and
      // restore limit the rotation to the needle, so the battery and gear icons draw upright.
      c.rotate(this.needleAngle, this.scaleX(475), this.scaleY(125));
      this.pointerDrawable.draw(c);
      c.restore();
      this.batteryDrawable.draw(c);
      this.gearDrawable.draw(c);
   }

   @Override
   public void gearDown() {
      // Gear 0 moves up to 1, gear 1 stays put, and higher gears step down by one, so 3 becomes 2.
      if(this.gearLevel >= 0) {
         if(this.gearLevel == 0) {
            this.gearLevel = 1;
         } else {
            if(this.gearLevel <= 1) {
               return;
            }

            --this.gearLevel;
         }

         int id;
         if(this.gearLevel > gearIconIds.length - 1) {
            id = gearIconIds[1];
         } else {
            id = gearIconIds[this.gearLevel];
         }

         this.gearDrawable = null;
         this.gearDrawable = this.context.getResources().getDrawable(id);
         this.gearDrawable.setBounds(this.scaleX(495), this.scaleY(134), this.scaleX(546), this.scaleY(154));
         CarState.INSTANCE.speedMode = this.gearLevel;
      }
   }

   @Override
   public void setBatteryLevel(int level) {
      int id;
      // Levels above 6 reuse the last icon, so 9 maps to index 6. The level must not be negative,
      // since it is used directly as an array index.
      if(level > batteryIconIds.length - 1) {
         id = batteryIconIds[batteryIconIds.length - 1];
      } else {
         id = batteryIconIds[level];
      }

      this.batteryLevel = level;
      this.batteryDrawable = null;
      this.batteryDrawable = this.context.getResources().getDrawable(id);
      this.batteryDrawable.setBounds(this.scaleX(590), this.scaleY(160), this.scaleX(620), this.scaleY(190));
      this.view.invalidate();
   }

   @Override
   public synchronized void release() {
      this.context = null;
      this.view = null;
      this.panelDrawable = null;
      this.pointerDrawable = null;
      this.gearDrawable = null;
      this.batteryDrawable = null;
      if(this.animationTimer != null) {
         this.animationTimer.cancel();
         this.animationTimer = null;
      }

   }

   @Override
   public void setGear(int gear) {
      // Clamps to 0..6 before indexing, so 9 becomes 6 and -2 becomes 0. Unlike gearUp and
      // gearDown, this method also invalidates.
      this.gearLevel = gear;
      if(this.gearLevel > 6) {
         this.gearLevel = 6;
      }

      if(this.gearLevel < 0) {
         this.gearLevel = 0;
      }

      int id;
      if(this.gearLevel > gearIconIds.length - 1) {
         id = gearIconIds[1];
      } else {
         id = gearIconIds[this.gearLevel];
      }

      this.gearDrawable = null;
      this.gearDrawable = this.context.getResources().getDrawable(id);
      this.gearDrawable.setBounds(this.scaleX(495), this.scaleY(134), this.scaleX(546), this.scaleY(154));
      CarState.INSTANCE.speedMode = this.gearLevel;
      this.view.invalidate();
   }

   @Override
   public synchronized void startSweep() {
      // Cancels any earlier timer first, so only one task moves the needle at a time.
      if(this.animationTimer != null) {
         this.animationTimer.cancel();
         this.animationTimer = null;
      }

      this.animationTimer = new Timer();
      // The first tick comes after 200 ms and then every 100 ms. Ticks run on the timer's thread,
      // not the UI thread, which is why the task posts its invalidate.
      this.animationTimer.schedule(new NeedleAnimator(), 200L, 100L);
      this.animating = true;
   }

   @Override
   public void stopSweep() {
      this.animating = false;
   }

   static {
      // Battery index 0 is the icon configure loads at start. Gear icons are indexed by gearLevel
      // itself.
      batteryIconIds = new int[]{R.drawable.stat_sys_battery_unknown, R.drawable.stat_sys_battery_10, R.drawable.stat_sys_battery_20, R.drawable.stat_sys_battery_40, R.drawable.stat_sys_battery_60, R.drawable.stat_sys_battery_80, R.drawable.stat_sys_battery_100};
      gearIconIds = new int[]{R.drawable.gear_lp700_r, R.drawable.gear_lp700_1, R.drawable.gear_lp700_2, R.drawable.gear_lp700_3, R.drawable.gear_lp700_4, R.drawable.gear_lp700_5, R.drawable.gear_lp700_6};
   }

   // While animating, accelerates the needle towards the current gear's angle;
   // otherwise lets it fall back to zero and then stops the timer.
   class NeedleAnimator extends TimerTask {
      // Made right after animationTimer is set, so this is the timer that runs it.
      private final Timer timer = animationTimer;

      @Override
      public void run() {
         if(animating) {
            // A needle above its target, for example after a gear down, snaps straight to the
            // target.
            if(needleAngle > speedLimits[gearLevel]) {
               needleAngle = speedLimits[gearLevel];
            } else if(needleAngle + angleStep < speedLimits[gearLevel]) {
               angleStep += 2;
               needleAngle += angleStep;
            } else {
               needleAngle += 4;
            }
         } else {
            if(needleAngle > 0) {
               // The needle falls by the current step, and the step then shrinks by 2 but never
               // below 2, so the fall slows but never stalls. From 85 with a step of 16 the angle
               // becomes 69 and the step 14.
               needleAngle -= angleStep;
               angleStep -= 2;
               if(angleStep < 2) {
                  angleStep = 2;
               }

               if(needleAngle < 0) {
                  // Clamps at zero and clears the step, so the next sweep accelerates from rest.
                  needleAngle = 0;
                  angleStep = 0;
               }
            }

            // Also reached on the first tick if the animation was stopped before the needle moved.
            // Only its own timer: startSweep or release may have replaced or cleared the field.
            if(needleAngle == 0) {
               this.timer.cancel();
               synchronized(DashboardPanel.this) {
                  if(animationTimer == this.timer) {
                     animationTimer = null;
                  }
               }
            }
         }

         // Runs on every tick, including the one that cancels the timer, so the needle at rest
         // gets drawn.
         postInvalidateView();
      }
   }
}
