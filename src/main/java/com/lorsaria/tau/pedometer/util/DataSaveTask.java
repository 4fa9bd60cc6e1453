/*
 * Runs WalkSaveTask.run unchanged, taking its service from the given PedometerListener.
 */
package com.lorsaria.tau.pedometer.util;

/**
 * The same save as WalkSaveTask.
 */
class DataSaveTask extends WalkSaveTask {

    DataSaveTask(PedometerListener listener) {
        super(listener);
    }
}
