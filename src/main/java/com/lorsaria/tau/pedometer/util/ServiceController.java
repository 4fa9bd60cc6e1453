/*
 * Tracks in one shared instance whether PedometerService is running, and starts or stops it,
 * recording the state both in memory and under is_start in the service_state preferences. The
 * in-memory flag is seeded from the running-services check when the instance is created, and
 * afterwards changes only through startService and stopService.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorsaria.tau.pedometer.service.PedometerService;

public class ServiceController {
    // singleton
    private static volatile ServiceController instance = null;
    // constructor
    private ServiceController(Context context) {
        // サービスが起動しているかどうか
        if (PedometerUtil.isServiceRunning(context)) {
            started = true;
        }
        else {
            started = false;
        }
    }
    static public ServiceController getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceController.class) {
                if (instance == null) {
                    instance = new ServiceController(context);
                }
            }
        }
        return instance;
    }

    private boolean started;

    private void saveState(Context context, boolean isStart) {
        // サービス（歩数計）が実行中かどうか
        started = isStart;

        // 状態をSharedPreferenceに記録
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "service_state", 0).edit();
        // Written with commit so the stored flag matches the in-memory one before the method
        // returns.
        editor.putBoolean("is_start", isStart);
        editor.commit();
    }

    public synchronized boolean isStarted() {
        return this.started;
    }

    /**
     * サービスを起動
     */
    public synchronized void startService(Context context) {
        Log.d(getClass().getName(), "startServie " + started);
        // サービス（歩数計）の開始
        if (!started) {
            Intent startIntent = new Intent(context, PedometerService.class);
            // The extra running check skips a second start call when the service is already up
            // although the flag said stopped; the state is saved either way.
            if (!PedometerUtil.isServiceRunning(context)) {
                context.startService(startIntent);
            }
            saveState(context, true);
        }

    }

    /**
     * サービスを終了
     */
    public synchronized void stopService(Context context) {
        Log.d(getClass().getName(), "stopServie " + started);
        if (started) {
            Intent stopIntent = new Intent(context, PedometerService.class);
            context.stopService(stopIntent);
            saveState(context, false);
        }
    }

}
