/*
 * A Runnable started on a new thread, as HardwareStepCounter does. It has the service check the
 * day change and then broadcasts today's walk count and duration.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Intent;

import com.lorsaria.tau.pedometer.service.PedometerService;

/**
 * Saves the current hour and tells the main screen today's totals.
 */
public class WalkSaveTask implements Runnable {

    final PedometerService service;

    WalkSaveTask(PedometerListener listener) {
        // The listener's service field is all the task keeps.
        this(listener.service);
    }

    public WalkSaveTask(PedometerService pedometerService) {
        service = pedometerService;
    }

    @Override
    public void run() {
        service.checkDayChange(false);
        // Read after checkDayChange returns; index 0 is the step count and index 1 the duration.
        long[] walkCounts = service.getWalkCounts();
        Intent intent = new Intent("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
        intent.putExtra("WALK_COUNT", walkCounts[0]);
        intent.putExtra("DURATION", walkCounts[1]);
        service.sendBroadcast(intent);
    }
}
