/*
 * Draws a dial panel with left and right needles, a direction pointer and battery and gear icons,
 * and animates them on two java.util.Timer threads. SpeedSweepTask raises the needles toward
 * per-gear limits while active is true and lowers them to 0 after stopSweep. PointerSettleTask
 * moves the direction pointer in 8-degree steps toward targetAngle, which setTargetAngle sets and
 * stopSweep resets to 0. Each task cancels its own timer when done and clears the timer field
 * under this object's monitor, which startSweep, stopSweep, setTargetAngle and release also hold.
 * The angles are volatile because timer threads write them and draw reads them on the UI thread.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class SpeedGauge implements GaugeView {
	private View view;
	private static final int[] batteryIcons = { R.drawable.stat_sys_battery_unknown,
	    R.drawable.stat_sys_battery_10, 
	    R.drawable.stat_sys_battery_20, 
	    R.drawable.stat_sys_battery_40,
	    R.drawable.stat_sys_battery_60, 
	    R.drawable.stat_sys_battery_80, 
	    R.drawable.stat_sys_battery_100 };
	
	private static final int[] gearIcons = { R.drawable.gear_r, 
		R.drawable.gear_1,
		R.drawable.gear_2, 
		R.drawable.gear_3, 
		R.drawable.gear_4
	};

	private Drawable panel;
	private Drawable leftPointer;
	private Drawable rightPointer;
	private Drawable directionPointer;
	private Drawable gearDrawable;
	private Drawable batteryDrawable;
	private Context context;
	private int sizeX;
	/**
	 * Height passed to init. Both scale helpers use it, so reference coordinates scale by
	 * height/480.
	 */
	private int sizeY;
	
	/**
	 * Index into the limit arrays and gearIcons, kept in 0 to 4.
	 */
	private int gear=1;

	
	private volatile int leftAngle=0;
	private volatile int rightAngle=0;
	private volatile int directionAngle=0;
	/**
	 * The angle PointerSettleTask steers directionAngle toward.
	 */
	private volatile int targetAngle=0;
	
	/**
	 * Carried between ticks, so the descent starts as fast as the rise ended.
	 */
	private int rightVelocity=0;
	private int leftVelocity=0;

	/**
	 * Null when no such task runs. Set and cleared only while holding this object's monitor.
	 */
	private Timer sweepTimer;
	private Timer settleTimer;
	
	private boolean active;

    
    /**
     * Per-gear needle limits in degrees, indexed by gear 0 to 4.
     */
    private static final int[] leftLimits = {40, 40, 80, 140, 240};
    private static final int[] rightLimits = {35, 35, 75, 130, 220};


	class SpeedSweepTask extends TimerTask
	{
		// Made right after sweepTimer is set, so this is the timer that runs it.
		private final Timer timer = sweepTimer;

		@SuppressWarnings("synthetic-access")
        @Override public void run()
		{
		if(active){

			// Rising: the step grows by 4 per tick while the next step stays below the limit, then
			// the needle creeps by 4 and is clamped once past it. Gear 3 (limit 130) gives 4, 12,
			// 24, 40, 60, 84, 112, 116, 120, 124, 128, 132, then 130.
			if(rightAngle>rightLimits[gear])
			{
				rightAngle=rightLimits[gear];//if overshot it, reset the value;
			}
			else if((rightAngle+rightVelocity) < rightLimits[gear]){
				rightVelocity +=4;
				rightAngle=rightAngle+rightVelocity;
			}else{
				rightAngle+=4;
			}
			// Same rule for the left needle, with the step growing by 9 per tick.
			if(leftAngle>leftLimits[gear])
			{
				leftAngle=leftLimits[gear];//if overshot it, reset the value;
			}
			else if((leftAngle+leftVelocity) < leftLimits[gear]){
				leftVelocity +=9;
				leftAngle=leftAngle+leftVelocity;
			}else{
				leftAngle+=4;
			}

		}else{

			// Falling: subtract the step, shrink it by 4 to a floor of 4, and at 0 zero the step
			// as well. The left needle uses 9 instead of 4.
			if(rightAngle>0){
				rightAngle -=rightVelocity;
				rightVelocity-=4;
				if(rightVelocity<4)rightVelocity=4;
				if(rightAngle<0){
					rightAngle=0;
					rightVelocity=0;
				}
			}
			if(leftAngle>0){
				leftAngle -=leftVelocity;
				leftVelocity-=9;
				if(leftVelocity<9)leftVelocity=9;
				if(leftAngle<0){
					leftAngle=0;
					leftVelocity=0;
				}
			}
			// A Timer may be cancelled from its own task; startSweep makes a new one. Only its own:
			// startSweep or release may have replaced or cleared the field.
			if(leftAngle==0 && rightAngle ==0 ){
				timer.cancel();
				synchronized(SpeedGauge.this){
					if(sweepTimer==timer)sweepTimer=null;
				}
			}
				
		}
		// Goes through invalidateView, which posts the redraw because this runs on the timer
		// thread.
		invalidateView();
		}
		
	}
	
	
	/** Timer task that handles the pointer settle from current position to the target position  **/
	class PointerSettleTask extends TimerTask 
	{
		// Made right after settleTimer is set, so this is the timer that runs it.
		private final Timer timer = settleTimer;

		@SuppressWarnings("synthetic-access")
        @Override public void run()
		{
			// Every 50 ms: within 8 degrees of the target the pointer snaps to it and the timer
			// ends; otherwise it steps 8 degrees closer. From 0 toward 30 this gives 8, 16, 24,
			// then 30.
			if(active){	
				if(( directionAngle< (targetAngle + 8)) && ( directionAngle> (targetAngle - 8)))
				{
					directionAngle=targetAngle;
					// Ends the settle unless setTargetAngle has moved the target meanwhile.
					synchronized(SpeedGauge.this){
						// setTargetAngle only starts a timer when settleTimer is null. Cancelling
						// after the target has moved would therefore leave the pointer short of
						// the new target, so the tick keeps running instead.
						if(directionAngle==targetAngle){
							timer.cancel();
							if(settleTimer==timer)settleTimer=null;
						}
					}
				}
				else if(directionAngle > targetAngle)
				{
					directionAngle -=8;
				}
				else if(directionAngle <  targetAngle)
				{
					directionAngle +=8;
				}
			}
			else
			{
				// Inactive: the snap still compares against targetAngle, which stopSweep has set
				// to 0, while the steps head toward 0.
				if(( directionAngle< (targetAngle + 8)) && ( directionAngle> (targetAngle - 8)))
				{
					directionAngle=targetAngle;
					// Ends the settle unless setTargetAngle has moved the target meanwhile.
					synchronized(SpeedGauge.this){
						if(directionAngle==targetAngle){
							timer.cancel();
							if(settleTimer==timer)settleTimer=null;
						}
					}
				}
				else if(directionAngle > 0)
				{
					directionAngle -=8;
				}
				else if(directionAngle <  0)
				{
					directionAngle +=8;
				}
			}
			
            invalidateView();
		}
		
	}
	
	
	/**
	 * Reference to pixels by height/480: at height 240, 456 becomes 228.
	 */
	private int scaleWidth ( int n )
	{

        return (sizeY * n/ 480);
    }
	private int scaleHeight ( int n )
	{

        return (sizeY * n/ 480);
    }

    public SpeedGauge( Context context, int width, int height, View view )
    {
    	this.view = view;

        init( context, width, height );
    }



	private void invalidateView(){
		// release() may clear view while a timer tick runs.
		View invalidateView = view;
		if(invalidateView != null){
			invalidateView.postInvalidate();
		}
	}
	
    @Override
    public void gearUp()
    {

       // Stops at 4, and from gear 0 it moves to 1. Unlike setGear it requests no redraw.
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
        	gearDrawable = context.getResources().getDrawable( gearIcon );
        	gearDrawable.setBounds( scaleWidth( 456) ,scaleHeight( 149),scaleWidth( 494), scaleHeight( 187) );
        	

            CarState.INSTANCE.speedMode = gear;
       }
        		
    }

    /**
     * If a settle is already running, only the target changes, and the task reads the volatile
     * value on its next tick. Otherwise a timer starts that first ticks after 100 ms and then
     * every 50 ms.
     */
    @Override
    public synchronized void setTargetAngle(int angle)
    {
    	targetAngle = angle;
    	if(settleTimer == null){
    		settleTimer = new Timer();
    		settleTimer.schedule( new PointerSettleTask(), 100, 50 );   
  	  	}
    }
	
    /**
     * Loads each drawable with scaled bounds and resets speedMode to 1 but not the gear field. It
     * calls view.invalidate, so it must run on the UI thread.
     */
    public void init( Context context, int width, int height )
    {
		this.sizeY=height;
		this.sizeX=width;
        this.context = context;

        panel = context.getResources().getDrawable( R.drawable.panel_alfa );
        panel.setBounds( scaleWidth( 286 ), scaleHeight( 38 ), scaleWidth( 665 ), scaleHeight( 229) );

        leftPointer = context.getResources().getDrawable( R.drawable.speedl );
        leftPointer.setBounds( scaleWidth( 315 ), scaleHeight( 110 ), scaleWidth( 435 ), scaleHeight( 190 ) );
        rightPointer = context.getResources().getDrawable( R.drawable.speedr );
        rightPointer.setBounds( scaleWidth( 513 ), scaleHeight( 105 ), scaleWidth( 637 ), scaleHeight( 185 ) );
            
        directionPointer = context.getResources().getDrawable( R.drawable.direction );
        directionPointer.setBounds( scaleWidth( 450 ), scaleHeight( 50 ), scaleWidth( 500 ), scaleHeight( 140 ) );
            
        batteryDrawable = context.getResources().getDrawable( R.drawable.stat_sys_battery_unknown );
        batteryDrawable.setBounds( scaleWidth( 460 ), scaleHeight( 110 ), scaleWidth( 490 ), scaleHeight( 140) );
        
        gearDrawable = context.getResources().getDrawable( R.drawable.gear_1);
        gearDrawable.setBounds( scaleWidth( 456 ), scaleHeight( 149 ), scaleWidth( 494 ), scaleHeight( 187) );
		CarState.INSTANCE.speedMode = 1;
		view.invalidate();
    }

    /**
     * Each pointer turns about its own pivot, (375,150), (575,145) and (475,95) in reference
     * units, inside save and restore so the rotations do not stack.
     */
    @Override
    public void draw( Canvas canvas )
    {
    
        panel.draw( canvas );

        canvas.save();
		canvas.rotate( leftAngle, scaleWidth( 375 ), scaleHeight( 150 ) );
        leftPointer.draw( canvas );
        
        canvas.restore();
        
        canvas.save();
        canvas.rotate( rightAngle, scaleWidth( 575) , scaleHeight( 145 ) );
        rightPointer.draw( canvas );

        canvas.restore();
        
        //direction pointer
        canvas.save();
        canvas.rotate( directionAngle, scaleWidth( 475 ), scaleHeight( 95 ) );
		
        directionPointer.draw( canvas );

        canvas.restore();
            
        batteryDrawable.draw( canvas );
        gearDrawable.draw( canvas );
    }

    @Override
    public void gearDown()
    {

        // Gear 0 goes to 1, gears 2 to 4 step down by one, and gear 1 returns unchanged. Only
        // setGear can select 0.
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
	       	gearDrawable.setBounds( scaleWidth( 456) ,scaleHeight( 149),scaleWidth( 494), scaleHeight( 187) );
	        		
	       	CarState.INSTANCE.speedMode = gear;
        }


    }

    /**
     * Levels 0 to 6 index batteryIcons directly and larger levels use the last entry. The level
     * must not be negative. It invalidates, so it must run on the UI thread.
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

        batteryDrawable = null;
        
        batteryDrawable = context.getResources().getDrawable( batteryIcon );
        batteryDrawable.setBounds( scaleWidth( 460 ), scaleHeight( 110 ), scaleWidth( 490 ), scaleHeight( 140 ) );
        
        view.invalidate();
    }

    /**
     * Clears view first, so a timer tick that is still executing skips its redraw in
     * invalidateView. setCallback(null) drops each drawable's link back to a view before both
     * timers are cancelled.
     */
    @Override
    public synchronized void release()
    {

        context = null;
        view = null;
        panel.setCallback( null );
        rightPointer.setCallback( null );
        leftPointer.setCallback( null );
        directionPointer.setCallback( null );
        gearDrawable.setCallback( null );
        batteryDrawable.setCallback( null );

        panel = null;
        leftPointer = null;
        rightPointer = null;
        directionPointer = null;
        gearDrawable = null;
        batteryDrawable = null;
        
        if ( sweepTimer != null )  {
      	  sweepTimer.cancel();
      	  sweepTimer = null;
        }
        if(settleTimer != null){
      	  settleTimer.cancel();
      	  settleTimer = null;
        }
    }

    /**
     * Clamps to 0 to 4 before indexing, copies the gear into speedMode and invalidates, so it must
     * run on the UI thread.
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
       gearDrawable.setBounds( scaleWidth( 456) ,scaleHeight( 149),scaleWidth( 494), scaleHeight( 187) );
       CarState.INSTANCE.speedMode = this.gear;
        
       view.invalidate();
    }

    /**
     * Replaces any running sweep with a new timer that first ticks after 200 ms and then every 100
     * ms.
     */
    @Override public synchronized void startSweep()
    {
	    
		if ( sweepTimer != null )  {
			sweepTimer.cancel();
			sweepTimer = null;
		}
		 sweepTimer = new Timer();
		 sweepTimer.schedule( new SpeedSweepTask(), 200, 100 );

		 active = true;
    }

    /**
     * The running sweep task lowers the needles. The direction pointer heads to 0 through a new
     * settle timer, or through the one already running on its next tick.
     */
    @Override public synchronized void stopSweep()
    {

        active = false;
	    targetAngle=0;
	    if(settleTimer == null){
		    settleTimer = new Timer();
			settleTimer.schedule( new PointerSettleTask(), 200, 50 );
		}
    }

}
