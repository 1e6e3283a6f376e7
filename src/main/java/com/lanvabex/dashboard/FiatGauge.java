/*
 * Draws a two-needle dial panel with battery and gear icons, and animates both needles on a
 * java.util.Timer thread. init loads each drawable and places it in a 480-high reference layout
 * scaled to the given height, and draw paints them, turning the two pointers by leftAngle and
 * rightAngle. startSweep schedules NeedleSweepTask, which raises the needles toward per-gear
 * limits while active is true; after stopSweep clears active, it lowers them to 0 and cancels its
 * own timer. The gear methods choose both the limit index and the gear icon, and copy the gear
 * into CarState.INSTANCE.speedMode. release drops the drawables and the timer, so no drawing or
 * setter call may follow it.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class FiatGauge implements GaugeView {
	
	/**
	 * Index 0 is used for level 0, and indexes 1 to 6 for levels 1 to 6. setBatteryLevel maps any
	 * higher level to index 6.
	 */
	private static final int[] batteryIcons = {
		R.drawable.stat_sys_battery_unknown,
	    R.drawable.stat_sys_battery_10, 
	    R.drawable.stat_sys_battery_20, 
	    R.drawable.stat_sys_battery_40,
	    R.drawable.stat_sys_battery_60, 
	    R.drawable.stat_sys_battery_80, 
	    R.drawable.stat_sys_battery_100 
	};

	/**
	 * Indexed directly by gear, which every gear method keeps in 0 to 4.
	 */
	private static final int[] gearIcons = { 
		R.drawable.gear_r,
		R.drawable.gear_1,
		R.drawable.gear_2, 
		R.drawable.gear_3, 
		R.drawable.gear_4 };

	private Drawable panel;
	
	private Drawable innerPointer;
	private Drawable outerPointer;
	private Drawable gearDrawable;
	
	private Drawable batteryDrawable;
	
	private Context context;
	/**
	 * Read by the sweep task on each tick: true raises the needles and false lowers them to 0.
	 */
	private boolean active;
	
	/**
	 * Screen height from init. scaleX and scaleY both scale by it, so the width plays no part in
	 * the layout.
	 */
	private int baseSize;
	
	/**
	 * Index into leftLimits, rightLimits and gearIcons. Its starting value of 1 matches the icon
	 * that init loads.
	 */
	private int gear = 1;	
	/**
	 * Needle rotations in degrees, written by the timer thread and read by draw. draw subtracts
	 * 105, so at 0 a pointer is turned 105 degrees anticlockwise.
	 */
	private int leftAngle = 0;
	private int rightAngle = 0;
	
	/**
	 * Kept between ticks, so a needle that rose fast also starts its descent fast.
	 */
	private int rightVelocity = 0;
	private int leftVelocity = 0;	
	
	/**
	 * The timer running the current task, or null. It is only set or cleared while holding this
	 * object's monitor.
	 */
	private Timer sweepTimer;
	private View view;

	class NeedleSweepTask extends TimerTask {
		// Made right after sweepTimer is set, so this is the timer that runs it.
		private final Timer timer = sweepTimer;

		@SuppressWarnings("synthetic-access")
        @Override public void run() {
			
			if ( active ) {

    			// Rising: the step grows by 4 per tick while the next step stays below the limit,
    			// then the needle creeps by 4 and is clamped once past the limit. Gear 1 (limit
    			// 35) gives 4, 12, 24, 28, 32, 36, then 35, and from there the angle alternates
    			// between 35 and 39.
    			if( rightAngle > rightLimits[ gear ]) {
    				rightAngle = rightLimits[ gear ]; //if overshot it, reset the value;
    			}
    			else if ( ( rightAngle + rightVelocity ) < rightLimits[ gear ] ) {
    				rightVelocity += 4;
    				rightAngle += rightVelocity;
    			}
    			else {
    				rightAngle+=4;
    			}

    			// Same rule for the left needle, with the step growing by 9 per tick against
    			// leftLimits.
    			if ( leftAngle > leftLimits[ gear ] ) {
    				leftAngle = leftLimits[ gear ];//if overshot it, reset the value;
    			}
    			else if ( ( leftAngle + leftVelocity ) < leftLimits[ gear ] ) {
    				leftVelocity += 9;
    				leftAngle += leftVelocity;
    			}
    			else {
    				leftAngle+=4;
    			}
        	}
			else		{

			    // Falling: subtract the step, shrink the step by 4 down to a floor of 4, and stop
			    // at 0. From 35 with a step of 12 this gives 23, 15, 11, 7, 3, then 0.
			    if ( rightAngle > 0 ) {
    				rightAngle -= rightVelocity;
    				rightVelocity -= 4;
    				
    				if ( rightVelocity < 4 ) { 
    					rightVelocity = 4; 
    				}
    				if ( rightAngle < 0 ) {
    					rightAngle = 0;
    					rightVelocity = 0;
    				}
    			}
    			
    			if ( leftAngle > 0 ) {
    				leftAngle -= leftVelocity;
    				leftVelocity -= 9;
    				
    				if ( leftVelocity < 9 ) {
    					leftVelocity = 9; 
    				}
    				if ( leftAngle < 0 ) {
    					leftAngle = 0;
    					leftVelocity = 0;
    				}
    			}
    			
    			// Stops its own timer only once both needles rest at 0; startSweep or release may
    			// have replaced or cleared the field.
    			if(leftAngle == 0 && rightAngle == 0){
    				timer.cancel();
    				// Takes the same monitor as startSweep and release, so the field cannot change
    				// between the check and the clear.
    				synchronized ( FiatGauge.this ) {
    					if ( sweepTimer == timer ) {
    						sweepTimer = null;
    					}
    				}
    			}
			}
		
			// Uses postInvalidate because this runs on the timer thread.
			invalidateView();
		}
	}
    
    /**
     * Per-gear needle limits in degrees, indexed by gear 0 to 4.
     */
    public static final int[] leftLimits = { 40, 40, 80, 150, 190 };
    public static final int[] rightLimits = { 35, 35, 75, 140, 200 };
    
    /**
     * Multiplies before dividing to keep precision: at height 720, 456 becomes 684.
     */
    private int scaleX ( int n )
    {
    	
        return baseSize * n / 480;
    }
    private int scaleY ( int n )
    {

        return baseSize * n / 480;
    }

    public FiatGauge( Context context, int width, int height, View view )
    {
    	this.view = view;

        init( context, width, height );
    }
    
    private void invalidateView( )
    {

    	view.postInvalidate();
    }

    @Override
    public void gearUp()
    {

       // Stops at 4, the last index of the limit arrays. From gear 0 it moves to 1.
       if ( gear < 4 ) {
    	   gear++;
	        	
    	   int gearIcon = gearIcons[ 1 ];

		   if ( gear > gearIcons.length - 1 )  {
			   gearIcon = gearIcons[ 1 ];
		   }
		   else  {
			   gearIcon = gearIcons[ gear ];
		   }
        	

        	gearDrawable = null;
        	// A freshly loaded drawable has no bounds, so the same box that init uses is set
        	// again.
        	gearDrawable = context.getResources().getDrawable( gearIcon );
        	gearDrawable.setBounds( scaleX( 456) ,scaleY( 149),scaleX( 494), scaleY( 187) );
        	

        	CarState.INSTANCE.speedMode = gear;
       }
        		
    }

    /**
     * The Fiat gauge has no direction pointer, so this method does nothing.
     * 
     * @param angle   	ignored by the Fiat gauge
     */
    @Override public void setTargetAngle( int angle ) {
    }
    
    /**
     * Loads each drawable with its scaled bounds and resets speedMode to 1, but leaves the gear
     * field as it is. It calls view.invalidate, so it must run on the UI thread.
     */
    public void init( Context context, int width, int height ) {
    	
    	this.context = context;
    	this.baseSize = height;

        panel = context.getResources().getDrawable( R.drawable.panel_fiat );
		panel.setBounds( scaleX( 371/* start x */), scaleY( 41 )/* start y */, scaleX( 579/* end x */ ), scaleY( 249/* end y */ ) );
            
        innerPointer = context.getResources().getDrawable( R.drawable.fiat500_pointer_inner );
		innerPointer.setBounds( scaleX( 473/* start x */), scaleY( 81 )/* start y */, scaleX( 477/* end x */), scaleY( 220/* end y */) );
            
        outerPointer = context.getResources().getDrawable( R.drawable.fiat500_pointer_outer );
		outerPointer.setBounds( scaleX( 473/* start x */), scaleY( 55 )/* start y */, scaleX( 477/* end x */), scaleY( 246/* end y */ ) );

		batteryDrawable = context.getResources().getDrawable( R.drawable.stat_sys_battery_unknown );
		batteryDrawable.setBounds( scaleX( 460 ), scaleY( 110 ), scaleX( 490 ), scaleY( 140 ) );
        
        gearDrawable = context.getResources().getDrawable( R.drawable.gear_1);
        gearDrawable.setBounds( scaleX( 456 ), scaleY( 149 ), scaleX( 494 ), scaleY( 187) );
        
		CarState.INSTANCE.speedMode = 1;
		
		view.invalidate();
    }

    /**
     * Each pointer is drawn between save and restore, so its rotation about the dial centre
     * (475,150) does not carry over to the next drawable. The icons are drawn last, unrotated.
     */
    @Override
    public void draw( Canvas canvas )
    {

        panel.draw( canvas );

        canvas.save();
		canvas.rotate( leftAngle - 105, scaleX( 475 ), scaleY( 150 ) );
		innerPointer.draw( canvas );
        canvas.restore();
        
        canvas.save();
        canvas.rotate( rightAngle - 105, scaleX( 475 ), scaleY( 150 ) );
        outerPointer.draw( canvas );

        canvas.restore();
        batteryDrawable.draw( canvas );
        gearDrawable.draw( canvas );        
    }

    @Override
    public void gearDown()
    {

        // Gear 0 goes to 1, gears 2 to 4 step down by one, and gear 1 returns without reloading
        // the icon. So only setGear can select gear 0.
        if ( gear >= 0 ) {
	        if ( gear == 0 ) {
	        	gear = 1;
	        }
	        else if ( gear > 1 ) {
	        	gear--;
	        }
	        else  {
	            return;
	        }
	        	
	       	int gearIcon = gearIcons[ 1 ];

			if ( gear > gearIcons.length - 1 ) {
				gearIcon = gearIcons[ 1 ];
			}
			else  {
				gearIcon = gearIcons[ gear ];
			}
	        	
	       	gearDrawable = null;
	       	gearDrawable = context.getResources().getDrawable( gearIcon );
	       	gearDrawable.setBounds( scaleX( 456) ,scaleY( 149),scaleX( 494), scaleY( 187) );
	        		
	       	CarState.INSTANCE.speedMode = gear;
        }

    }

    /**
     * Levels 0 to 6 index batteryIcons directly and larger levels use the last entry. The level
     * must not be negative.
     */
    @Override
    public void setBatteryLevel( int level )
    {

        int batteryIcon = batteryIcons[ 0 ];

        if ( level > batteryIcons.length - 1 ) {
            batteryIcon = batteryIcons[ batteryIcons.length - 1 ];
        }
        else  {
            batteryIcon = batteryIcons[ level ];
        }
		Logger.logError(String.format("Battery lev = %d", level));

        batteryDrawable = null;
        
        batteryDrawable = context.getResources().getDrawable( batteryIcon );
        batteryDrawable.setBounds( scaleX( 460 ), scaleY( 110 ), scaleX( 490 ), scaleY( 140 ) );
        
        view.invalidate();
    }

    /**
     * Synchronized with startSweep, so the timer field is not replaced while it is being
     * cancelled. A tick that is already executing still finishes.
     */
    @Override
    public synchronized void release()
    {

        context = null;
        panel = null;
        
        innerPointer = null;
        outerPointer = null;
        
        gearDrawable = null;
        batteryDrawable = null;
        
        if ( sweepTimer != null )  {
        	  sweepTimer.cancel();
        	  sweepTimer = null;
        }

    }

    /**
     * Clamps the value to 0 to 4 before it is used as an array index. Unlike setBatteryLevel, it
     * does not request a redraw.
     */
    @Override
    public void setGear( int gear )
    {
    	this.gear = gear;
   	
    	if ( this.gear > 4 ) {
    		this.gear = 4;
    	}
    	if ( this.gear < 0 ) {
    		this.gear = 0;
    	}
   	
       int gearIcon = gearIcons[ 1 ];

       if ( this.gear > gearIcons.length - 1 ) {
           gearIcon = gearIcons[ 1 ];
       }
       else  {
           gearIcon = gearIcons[ this.gear ];
       }
        	
       gearDrawable = null;
       gearDrawable = context.getResources().getDrawable( gearIcon );
       gearDrawable.setBounds( scaleX( 456) ,scaleY( 149),scaleX( 494), scaleY( 187) );
       CarState.INSTANCE.speedMode = this.gear;
    }

    /**
     * Replaces any running sweep with a new timer that first ticks after 200 ms and then every 100
     * ms. The needles continue from their present angles and steps.
     */
    @Override public synchronized void startSweep() {

		if ( sweepTimer != null )  {
			sweepTimer.cancel();
			sweepTimer = null;
		}
		 sweepTimer = new Timer();
		 sweepTimer.schedule( new NeedleSweepTask(), 200, 100 );
		
		 active = true;
    }

    /**
     * Only clears the flag. The running task then lowers the needles and cancels its timer once
     * both reach 0.
     */
    @Override public void stopSweep()
    {

        active = false;
    }


}
