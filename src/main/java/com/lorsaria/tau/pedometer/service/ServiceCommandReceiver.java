/*
 * Runs the pedometer service's command broadcasts: screen on and off, hourly day checks, count
 * requests, settings changes, count edits and the sleep-sensor alarm. Every broadcast first starts
 * the pedometer and then handles its action. Unless the action set started, the pedometer is
 * paused again at the end. Count requests and edits answer with UPDATE_WALK_COUNT and
 * EDIT_TODAY_COMPLETE broadcasts, which the main screen's receiver consumes.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lorsaria.tau.pedometer.util.PedometerUtil;

/**
 * サービスのコマンド処理レシーバ
 */
class ServiceCommandReceiver extends BroadcastReceiver {

    final PedometerService service;

    /**
     * コンストラクタ
     * @param pedometerService
     */
    ServiceCommandReceiver(PedometerService pedometerService) {
        service = pedometerService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only screen off, screen on, settings change and sleep alarm set this. Hourly checks,
        // count requests, edits and unknown actions therefore end with pausePedometer.
        boolean started = false;

        service.startPedometer();

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // The Handler posts to the looper of the thread running onReceive, and ScreenOffTask
            // runs 500 ms later.
            started = true;
            //スクリーンオフの場合
            //少し待ってからセンサーを再登録する
            new Handler().postDelayed(new ScreenOffTask(this), 500);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            started = true;
            //スクリーンオン時の処理を呼び出す
            service.listener.notifyScreenOn();
        } else if (action.equals("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE")) {
            //1時間ごとのイベントの場合
            Log.d(getClass().getName(), "onReceive:" + action);
            service.checkDayChange(true);
        } else if (action.equals("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT")) {
            //当日歩数要求イベントの場合
            Log.d(getClass().getName(), "onReceive:" + action);
            long[] walkCounts = service.listener.getWalkCounts();
            //メイン画面に歩数を通知する
            Intent intent2 = new Intent();
            // Index 0 is the step count and index 1 the walking duration, sent under the extra
            // keys MainUpdateReceiver reads.
            intent2.putExtra("WALK_COUNT", walkCounts[0]);
            intent2.putExtra("DURATION", walkCounts[1]);
            intent2.setAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
            context.sendBroadcast(intent2);
        } else if (action.equals("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE")) {
            //省電力モードの変更が通知された場合
            Log.d(getClass().getName(), "onReceive:" + action);
            Bundle b = intent.getExtras();
            //新しい設定を取得する
            boolean newSavingMode = b.getBoolean("SAVING_MODE");
            boolean newHardwareMode = b.getBoolean("HARDWARE_MODE");
            boolean newHighPriorityMode = b.getBoolean("HIGH_PRIORITY");
            int newSensitivity = b.getInt("SENSITIVITY");
            boolean newSleepSensor = b.getBoolean("SENSOR_SLEEP");
            boolean newSleepCorrection = b.getBoolean("SENSOR_SLEEP_CORRECTION");
            int newSleepMax = b.getInt("SENSOR_SLEEP_MAX");
            // Missing extras read as false or 0 through Bundle's defaults.
            int newLockMode = b.getInt("DEVICE_LOCK");
            //センサリスナに設定を通知する
            service.configureListener(newHardwareMode, newSavingMode, newSensitivity, newSleepSensor, newSleepCorrection, newSleepMax);
            if (service.deviceLock != newLockMode) {
                //ロックモードが変わった場合はWakeLockを解除し再取得する
                service.deviceLock = newLockMode;
                // The old lock is released before a new one is created and acquired, and
                // deviceLock already holds the new mode by then.
                service.releaseWakeLock();
                service.createWakeLock();
                service.acquireWakeLock();
            }
            if (service.highPriority != newHighPriorityMode) {
                //前面表示の優先度が変わった場合は更新する
                service.highPriority = newHighPriorityMode;
                service.updateForeground();
            }
            started = true;
        } else if (action.equals("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT")) {
            //当日の歩数の修正が行われた場合
            Log.d(getClass().getName(), "onReceive:" + action);
            //修正後の歩数を反映させる
            long[] values = PedometerUtil.getCurrentTotals(service);
            // Stored totals are set on whichever counter the current mode selects. The broadcast
            // that follows lets the main screen resume updates.
            service.listener.setWalkCount(values[0], values[1]);
            //メイン画面に修正完了を通知する
            Intent intent2 = new Intent();
            // MainUpdateReceiver clears its paused flag on this action, so live updates resume
            // only after the new totals are set.
            intent2.setAction("com.lorsaria.tau.pedometer.EDIT_TODAY_COMPLETE");
            context.sendBroadcast(intent2);
        } else if (action.equals("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR")){
            // Pairs with PedometerListener.notifySleepSensor, whose alarm sends this action;
            // finishSleep takes the wake lock back.
            service.listener.finishSleep();
            started = true;
        }
        if (!started) {
            //上記以外の場合はペドメータ停止
            service.pausePedometer();
        }
    }
}
