/*
 * Registers itself for the default accelerometer at SENSOR_DELAY_NORMAL in start and unregisters
 * in pause. Both callbacks are empty, so the registration is its only effect.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the accelerometer powered from Java while it is registered: the service starts it while
 * it handles a broadcast and after screen-off, and pauses it when done. It counts nothing.
 */
public class StepSensor implements SensorEventListener {

    private final SensorManager sensorManager;

    public StepSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void pause() {
        // Removes this listener from all its sensors, here only the accelerometer.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
