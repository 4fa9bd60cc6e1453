/*
 * Gives a bound client in this package direct access to the PedometerService instance through the
 * final service field.
 */
package com.lorsaria.tau.pedometer.service;

import android.os.Binder;

/**
 * The binder that PedometerService.onBind returns, holding the service.
 */
class PedometerBinder extends Binder {

    final PedometerService service;

    PedometerBinder(PedometerService pedometerService) {
        service = pedometerService;
    }
}
