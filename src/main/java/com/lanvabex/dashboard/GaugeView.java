/*
 * Shared contract for the dashboard gauges FiatGauge and SpeedGauge: drawing, gear and battery
 * icons, a direction target, needle sweeps and release.
 */
package com.lanvabex.dashboard;

import android.graphics.Canvas;

public interface GaugeView {
	
	public void draw( Canvas canvas );

    public void gearDown();
    public void gearUp();

    public void setBatteryLevel( int level );
    public void setGear( int gear );
    public void setTargetAngle(int angle);
    
    public void release();
    public void startSweep();
    public void stopSweep();
}
