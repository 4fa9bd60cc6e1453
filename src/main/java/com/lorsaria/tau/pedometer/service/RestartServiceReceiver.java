/*
 * Restarts the pedometer service after this app's package has been replaced, holding a partial
 * wake lock for the whole of onReceive so the work finishes with the CPU awake. The restart
 * happens only if the saved service state says the service was started and it is not already
 * running. The app's alarms are scheduled again afterwards.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.lorsaria.tau.pedometer.util.PedometerUtil;

public class RestartServiceReceiver extends BroadcastReceiver {

    /**
     * A fresh lock is created on every onReceive and must be released on each exit path, including
     * the early return for other packages.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        createWakeLock(context);

        wakeLock.acquire();

        try {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // The data string is the package URI, so contains matches this app's package name
                // inside it.
                String pkgName = intent.getDataString();
                if (pkgName != null && pkgName.contains(context.getPackageName())) {
                    Log.d(getClass().getName(), "receive update");
                    restartServiceIfNeeded(context);
                    AlarmReceiver.scheduleAlarms(context.getApplicationContext());
                } else {
                    //自分以外のアップデート
                    wakeLock.release();
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
        wakeLock.release();
    }

    /**
     * サービス再起動
     * @param context
     */
    public static void restartServiceIfNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("service_state",
                Context.MODE_PRIVATE);
        // Defaults to false, so with no saved state the service stays stopped.
        boolean isStart = preferences.getBoolean("is_start", false);
        if (!isStart) {
            //停止状態時は何もしない
            Log.d("RestartServiceReceiver", "stop state");
            return;
        }

        // Checking first avoids issuing a second start to a service that is already running.
        if (PedometerUtil.isServiceRunning(context)) {
            //既に動いている場合
            Log.d("RestartServiceReceiver", "service running");
        } else {
            //サービスが動いていない場合はスタートさせる
            Intent intent = new Intent(context.getApplicationContext(), PedometerService.class);
            context.getApplicationContext().startService(intent);
        }
    }

    private void createWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lorsaria.tau.pedometer.restart");
    }

}
