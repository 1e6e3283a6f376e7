/*
 * Turns a touch drag around the wheel centre into a wheel angle, draws the wheel rotated by it and
 * springs it back to 0 after release. onTouchDown stores the start point, and onMove converts the
 * angle between the start point and the current point into a value held within 90 degrees either
 * way. onTouchReleased starts a Handler chain of animateReturn ticks, each moving the angle 20
 * degrees toward 0. getSteerOffset and getSteerGear convert the angle into signed values, and the
 * touch methods write gear and steering state into CarState.INSTANCE and switch the
 * AudioPlayerService mode.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class SteeringWheel implements SteeringControl {

	   private static final int[] wheelImages = { R.drawable.drive_wheel_general, 
		  R.drawable.drive_wheel_general, 
		  R.drawable.drive_wheel_general, 
		  R.drawable.drive_wheel_general,
	   };

	private int centerX;
	private int centerY;
	
	/**
	 * The y axis is flipped to point up, so anticlockwise motion counts as positive. The reference
	 * is the touch-down point: at scale 1, moving from (575,265) to (475,165) gives 90.
	 */
	public void onMove(float x, float y ){
		touchX = x;
		touchY = y; 
		
		//we're calculating angle delta between current touch point
		//and center of the wheel
		//then we subtract angle of previous point for being able to find difference 
		//between previous position and current

		double deltaX = touchX - centerX;
		double deltaY = centerY - touchY;
		
		double oldAngle = Math.atan2(centerY -downY, downX - centerX);
		double currentAngle = Math.atan2( deltaY, deltaX );
		   
		
		if ( oldAngle < 0 ) {
			oldAngle = Math.PI * 2 + oldAngle;
		}
		
		double startLimit = ( oldAngle - Math.PI / 2 );
		double endLimit = ( oldAngle + Math.PI / 2 );
		
		if ( startLimit < 0 ) {
			startLimit = ( Math.PI * 2 + startLimit );
		}
		
		if ( endLimit > Math.PI * 2 ) {
			endLimit = endLimit - Math.PI * 2;
		}
		

		if ( currentAngle < 0 ){
			currentAngle = Math.PI * 2 + currentAngle;
		}

		// Brought into [0,360) below: 0 to 90 is one turning direction and 270 to 360 is the
		// other.
		double da = Math.toDegrees( currentAngle - oldAngle );
		
		angle = (float) da;
		if(angle < 0)
			angle+=360;
		
		// A jump straight between bands 1 and 3 keeps the last angle for that sample.
		if( angle>=0 && angle < 90)
		{
			if( quadrant == 3)
			{
				angle = lastAngle;
			}else if ( quadrant == 2)
			{
				// Leaving the middle band unpins the angle only if it was pinned at 90; when it
				// was pinned at 270 it stays held.
				if( lastAngle == 90)
					clamped=false;
				else
					angle = lastAngle;
			}else
			{
				if( clamped && angle != 0)
					angle = lastAngle;
			}
			quadrant = 1;
		}else if ( angle >= 90 && angle <= 270)
		{
			// Entering the middle band pins the angle at the limit on the side it came from. For
			// example, 60 then 120 gives 90, a later 150 keeps 90, and returning to 80 unpins it
			// and gives 80.
			if (quadrant == 1)
			{
				if(clamped)
					angle = lastAngle;
				else
					angle = 90;  //constrain to +- 90 Degrees
				clamped=true;
			}else if ( quadrant == 3)
			{
				if(clamped)
					angle = lastAngle;
				else
					angle = 270;  //constrain to +- 90 Degrees
				clamped=true;
			}else
			{
				// A sample in the middle band that does not come from band 1 or 3 keeps the last
				// angle.
				angle = lastAngle;
			}
			quadrant = 2;
		}else if ( angle > 270 && angle < 360)
		{
			if( quadrant == 1)
			{
				angle = lastAngle;
			}else if ( quadrant == 2)
			{
				if( lastAngle == 270)
					clamped=false;
				else
					angle = lastAngle;
			}else
			{
				if( clamped )
					angle = lastAngle;
			}
			quadrant = 3;
		}
		lastAngle = angle;
	}

	private float downX;
	private float downY;
	private float touchX;
	private float touchY;
	/**
	 * True while the angle is pinned at 90 or 270.
	 */
	private boolean clamped;
	/**
	 * Band of the last sample: 1 for [0,90), 2 for [90,270], 3 for (270,360), and 0 before the
	 * first move.
	 */
	private int quadrant;


    /**
     * Stays within [0,90] or [270,360]. lastAngle is the value kept whenever a sample is rejected.
     */
    private volatile float angle;
    private volatile float lastAngle;

    private Drawable wheelDrawable;
    private View view;

    private boolean touching = false;

    /**
     * min(width/800, height/480), so the 800x480 reference layout fits both dimensions. At
     * 1280x720 it is 1.5, which puts the centre at (712,397).
     */
    private double scale;

    /**
     * Bound to the constructing thread's Looper, which return ticks therefore run on.
     */
    protected Handler handler = new Handler();
    private long refreshDelay = 50;

    private int screenWidth;
    private int screenHeight;

    protected Runnable refreshTask = new RefreshTask();
    protected class RefreshTask implements Runnable
    {

        @Override public void run()
        {
            animateReturn();
        }
    }

    private Context context;


    public SteeringWheel( Context context, int width, int height, int panelType, View view )
    {

    	this.view = view;

        setup( context, width, height, panelType );
    }
    
    private int scaleX ( int n ) {
        return (int) (n * scale);
    }

    private void setup( Context context, int screenWidth, int screenHeight, int panelType )
    {

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.context = context;

        scale = 1;

        double scale_x = screenWidth / 800d;
        double scale_y = screenHeight / 480d;

        if ( scale_x <= scale_y )  {
            scale = scale_x;
        }
        else  {
            scale = scale_y;
        }

        centerX = scaleX( 475 );
        centerY = scaleY( 265 );

        // panelType must be 0 to 3 to index wheelImages.
        wheelDrawable = this.context.getResources().getDrawable( wheelImages[ panelType ] );
        wheelDrawable.setBounds( scaleX( 223 ), scaleY( 13 ), scaleX( 727 ), scaleY( 517 ) );
        
        view.invalidate();
    }

    private int scaleY ( int n )
    {

        return (int) (n * scale);
    }

    /**
     * Within 20 degrees of 0 the angle snaps to 0; otherwise it moves 20 degrees toward 0 on its
     * own side, so 75 goes 55, 35, 15, 0. Syncing lastAngle makes a rejected sample in the next
     * drag hold this value.
     */
    private void animateReturn()
    {

	    if((angle < 20 ) || (angle > 340)){
	    	angle = 0;
	    }else if( angle <=90 ){
	    	angle -=20;
	    }else if ( angle >=270){
	    	angle +=20;	    	
	    }
	    clamped=false;
	    lastAngle = angle;
	    
        // The chain ends at 0 or once a touch begins. A tick still pending when touching turns
        // true runs once but does not repost.
        if ( !touching && angle != 0 ) {
            handler.postDelayed( refreshTask, refreshDelay );

        }

        view.invalidate();
    }

    /**
     * Moves the touch points back to the centre and zeroes steerAngle and gearState. The audio
     * mode becomes 2 unless cruise or a call is on.
     */
    @Override
    public void onTouchReleased()
    {

        touching = false;
		downX = centerX;
		touchX = centerX;
		downY = centerY;
		touchY = centerY;
		clamped=false;
        // One return chain: a tick still pending from an earlier release is dropped first.
        handler.removeCallbacks( refreshTask );
        handler.postDelayed( refreshTask, refreshDelay );
        CarState.INSTANCE.steerAngle = 0;
        CarState.INSTANCE.gearState = 0;
        
        if ( !CarState.INSTANCE.cruiseOn && !CarState.INSTANCE.callActive )
        {
            AudioPlayerService.getInstance().setMode( 2 );
        }
    }

    /**
     * Stores the reference point for onMove and sets gearState to 2 when reverseOn is set,
     * otherwise 1.
     */
    @Override
    public void onTouchDown( float x, float y )
    {

        touching = true;
		downX = x;
		downY = y;
        
        if (CarState.INSTANCE.reverseOn)
        {
        	CarState.INSTANCE.gearState = 2;
        }
        else
        {
        	CarState.INSTANCE.gearState = 1;
        }
        AudioPlayerService.getInstance().setMode( 3 );
    }

    /**
     * Negates the angle because Canvas.rotate turns clockwise for positive degrees, while onMove
     * counts anticlockwise as positive.
     */
    @Override
    public void draw( Canvas canvas )
    {
    		canvas.save();
            canvas.rotate( -angle, centerX, centerY );
            
            wheelDrawable.setAlpha( 255 );
            wheelDrawable.draw( canvas );
            canvas.restore();
        
    }

    /**
     * Removes any pending return tick first, so it does not run against the cleared view.
     */
    @Override
    public void dispose()
    {
        handler.removeCallbacks( refreshTask );

        context = null;
        view = null;
        wheelDrawable = null;
    }

    /**
     * Circle test around the wheel centre with the edge included. At scale 1.5 the radius is 390.
     */
    @Override
    public boolean hitTest( float x, float y )
    {

        // 260 reference pixels, scaled.
        int radius = scaleX( 520 ) / 2;

        float dx = x - centerX;
        float dy = y - centerY;

        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public boolean isEngaged()
    {

        return touching;
    }

    /**
     * Maps [270,360) to negative angles, negates and clamps to 75 either way: 60 gives -60, 300
     * gives 60 and 85 gives -75.
     */
    @Override
    public int getSteerOffset()
    {
        float wrapped = angle;
	    if(wrapped>=270)
	    {
	    	wrapped = wrapped - 360;
	    }
        int offset = -( int ) wrapped;
        if ( offset > 75 )
        {
            offset = 75;
        }
        else if ( offset < -75 )
        {
            offset = -75;
        }
        
        
        return offset;
    }
    /**
     * Keeps the angle's sign and returns 0 from -9 to 9 degrees. Beyond that it computes (angle
     * minus or plus 5)/5, truncated and capped at 16: 10 gives 1, 34 gives 5, 90 gives 16 and -12
     * gives -1.
     */
    @Override
    public int getSteerGear()
    {
    	int gear;
        
        float wrapped = angle;
	    if(wrapped>=270)
	    {
	    	wrapped = wrapped - 360;
	    }
	    int t_angle= (int)wrapped;
	    if((t_angle < 10) && (t_angle > -10))
	    	gear = 0;
	    else if(t_angle>0)
	    {
	    	gear = (t_angle-5)/5;
	    	if(gear > 16)
	    		gear = 16;
	    }
	    else
	    {
	    	gear = (t_angle+5)/5;
	    	if(gear < -16)
	    		gear = -16;
	    }
        
        return gear;
    }



}
