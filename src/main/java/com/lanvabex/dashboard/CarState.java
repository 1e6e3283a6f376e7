package com.lanvabex.dashboard;

/**
 * Shared singleton state. Fields are volatile so writes are visible across threads.
 */
public enum  CarState {

    INSTANCE;

    /**
     * Must stay within 0..3 because it indexes SensorSteeringWheel.wheelImages.
     */
    public volatile int panelType = 3;
    public volatile int steeringType = 0;

    /**
     * 0 idle, 1 forward, 2 reverse.
     */
    public volatile int gearState = 0;
    /**
     * Written with the value from getSteerGear.
     */
    public volatile int steerAngle = 0;

    public volatile int speedMode = 1;

    public volatile boolean cruiseOn = false;
    public volatile boolean lightOn = false;
    public volatile boolean breakOn = false;
    public volatile boolean reverseOn = false;

    public volatile boolean autoStart = false;

    public volatile boolean pendingSave = false;

    /**
     * Last device connected
     */
    public volatile String lastDeviceAddress = null;

    /**
     * Whether tracking is enabled
     */
    public volatile boolean trackingEnabled = false;

    /**
     * Whether sound is enabled
     */
    public volatile boolean soundEnabled = true;

    public volatile int batteryLevel = 0;

    /**
     * Whether controler vibration is enabled
     */
    public volatile boolean vibrationEnabled = true;

    public volatile int brightness = 0;

    /**
     * Whether a phone call is ringing or off the hook
     */
    public volatile boolean callActive = false;
}
