package com.lorsaria.tau.pedometer.data;

/**
 * One accelerometer sample as the native library hands it to the software step counter.
 */
public class AccelerometerData {
    /** True while the phone lies still */
    public boolean stationary;
    /** Running average of the acceleration's magnitude (m/s^2) */
    public float magnitude;
    /** Time of this sample (ms) */
    public long timestamp;
    /** Time of the previous sample (ms) */
    public long sampleTime;
    /** Time between the two samples (ms) */
    public long elapsed;
    /** Sensor type */
    public int sensorType;
    /** Raw x, y, z (m/s^2) */
    public float[] values;
}
