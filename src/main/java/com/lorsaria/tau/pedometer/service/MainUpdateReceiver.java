/*
 * Receives the app's broadcasts and turns them into calls on the main activity: live step and
 * duration updates, pager refreshes, and theme and service-state callbacks. Live updates are
 * dropped while paused is set, from pauseUpdates until the EDIT_TODAY_COMPLETE broadcast. The
 * dayUpdatePending flag lets a day-count refresh stand in for the next daily refresh.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorsaria.tau.pedometer.MainActivity;

/**
 * メイン画面更新レシーバ
 */
public class MainUpdateReceiver extends BroadcastReceiver {

    /**
     * Activity that every handled action calls back into; it is fixed at construction.
     */
    private MainActivity activity;

    /** 日歩数更新で画面更新済みの場合にtrue */
    private boolean dayUpdatePending = false;

    /** メイン画面の更新停止フラグ */
    private boolean paused = false;

    /**
     * コンストラクタ
     *
     * @param activity activity
     */
    public MainUpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * メイン画面更新停止
     */
    public void pauseUpdates() {
        paused = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed, including the NullPointerException from an intent
        // with no action or no extras, so one bad broadcast leaves the receiver usable.
        try {
            String action = intent.getAction();
            if (action.equals("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT")) {
                //更新停止中は処理しない
                if (!paused) {
                    //歩数更新イベントの場合
                    Bundle b = intent.getExtras();
                    // Bundle.getLong returns 0 for a missing key, so an intent without these
                    // extras shows 0 steps and 0 duration.
                    long walkCount = b.getLong("WALK_COUNT");
                    long time = b.getLong("DURATION");
                    activity.updateToday(walkCount, time);
                }
            } else if (action.equals("com.lorsaria.tau.pedometer.UPDATE_DAY_WALK_COUNT")) {
                //日歩数の更新イベントの場合
                //画面を更新する
                activity.refreshPagers();
                dayUpdatePending = true;
            } else if (action.equals("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY")) {
                //1時間ごとのイベントの場合
                activity.onThemeChanged();
            } else if (action.equals("com.lorsaria.tau.pedometer.ACTION_DAY_ACTIVITY")) {
                //1日ごとのイベントの場合
                //画面表示を更新する
                if (!dayUpdatePending) {
                    // Example: a day-count update refreshes and sets the flag. The next daily
                    // event then only clears it, and the daily event after that refreshes again.
                    activity.refreshPagers();
                } else {
                    dayUpdatePending = false;
                }
            } else if (action.equals("com.lorsaria.tau.pedometer.COMPLETE_SERVICE_START")) {
                //サービスの起動完了時の場合
                activity.onServiceStarted();
            } else if (action.equals("com.lorsaria.tau.pedometer.EDIT_TODAY_COMPLETE")) {
                //当日の歩数編集完了時の場合
                paused = false;
            } else if (action.equals("com.lorsaria.tau.pedometer.NOTIFY_SERVICE_STOP")) {
                //サービス停止要求を受けた場合
                activity.onServiceStopped();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }

}
