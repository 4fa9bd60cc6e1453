/*
 * Static helpers around the step service and today's hourly step data. hasStepCounter and
 * isServiceRunning query the platform, while estimateSteps and estimateStepsSlow fill a sensor
 * sleep gap with steps at the recent walking pace. loadHourlyData reads today's hourly records
 * from DailyStepStore. When that read fails, it saves the day's totals, clears the hourly store
 * and returns 24 fresh records. getTotalsUpToHour and getCurrentTotals sum its result up to a
 * given hour.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.service.PedometerService;

import java.util.Calendar;

public class PedometerUtil {

    static public boolean hasStepCounter(Context context) {
        boolean result = false;
        try {
            // The step counter feature constant exists from API 19, so older devices report false;
            // an exception from the package manager also yields false.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                result =  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
            }
        }
        catch(Exception e) {}
        return result;
    }

    static public boolean isServiceRunning(Context context) {
        String className = PedometerService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service the system returns, up to Integer.MAX_VALUE entries, and
        // matches the PedometerService class name; entries without a component are skipped.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service != null) {
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 【推定】歩数を補完する（許容範囲 2000msec）
     */
    static public long[] estimateSteps(long wakeTime, long sleep, long steps, long walkTime) {
        return estimateStepsWithin(wakeTime, sleep, steps, walkTime, 2000);
    }

    /**
     * 【推定】歩数を補完する（許容範囲 3000msec）
     */
    static public long[] estimateStepsSlow(long wakeTime, long sleep, long steps, long walkTime) {
        return estimateStepsWithin(wakeTime, sleep, steps, walkTime, 3000);
    }

    /**
     * 【推定】歩数を補完する
     *
     * @param range 補完する時間の範囲
     * @return [0]補完歩数、[1]補完時間（補完しない場合は0）
     */
    static private long[] estimateStepsWithin(long wakeTime, long sleep, long steps, long walkTime, long range) {
        // Returns {0, 0} unless the last wake-up is recent and the pace is known. Example:
        // walkTime 6000 ms over 10 steps gives stepTime 600; a sleep of 2000 fits 3 whole steps,
        // so the result is {3, 1800}, and the leftover 200 ms is dropped.
        long est[] = new long[2];

        // 最後の計測から最大間隔を超えていたら補完しない
        if (System.currentTimeMillis() - wakeTime >= walkTime + range) return est;
        // The cutoff above is walkTime plus the tolerance: with walkTime 6000 and the 2000 used by
        // estimateSteps, a wake time 8000 ms or more in the past gives no estimate.
        if (steps <= 0 || walkTime <= 0) return est;

        long stepTime = walkTime / steps;
        long sleepSteps = sleep / stepTime;
        long duration = stepTime * sleepSteps;
        // 範囲内に収まっているか確認
        if (sleepSteps > 0 && duration > 0) {
            est[0] = sleepSteps;
            est[1] = duration;
        }
        return est;
    }

    /**
     * 現在の時刻が含まれる1日の開始時刻をミリ秒(msec)で返す
     */
    static public long getDayStartMillis() {
        // Local midnight of the current day in the default time zone, as epoch milliseconds.
        long currentTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    /**
     * 今日の各時間ごとの歩数、移動時間を取得する
     */
    public static HourRecord[] loadHourlyData(Context context) {
        // Always returns an array; when the hourly read fails, or the recovery itself fails, it is
        // 24 new HourRecord objects.
        DailyStepStore stepStore = new DailyStepStore(context);
        HourRecord[] todaySteps = null;
        try {
            todaySteps = stepStore.getTodayHours();
        }
        catch (PedometerException pex) {
            Log.e("PedometerUtil", pex.getDetailMessage());
            try {
                // 時間ごとのデータが壊れているようなので一日のデータに変換
                HourRecord[] oldData = stepStore.getTodaySteps();
                // The hourly records are folded into the daily history under the first hour's
                // time, but only when they hold steps, and the hourly store is cleared in either
                // case.
                long hourStart = stepStore.getFirstHourTime();
                // 時間ごとの歩数が0の場合は一日のデータを更新しない
                long[] steps = sumTotals(oldData);
                if (steps[0] != 0) {
                    // 一日のデータを更新
                    StepRecordStore recordStore = new StepRecordStore(context);
                    recordStore.saveDay(hourStart, oldData);
                }
                // 詳細時間のデータを初期化
                stepStore.clearHourly();
                todaySteps = null;
            }
            catch (Exception ex) {
                Log.e("PedometerUtil", ex.getMessage());
            }
        }
        if (todaySteps == null) {
            todaySteps = new HourRecord[24];
            for (int i = 0; i < 24; i++) {
                todaySteps[i] = new HourRecord();
            }
        }
        return todaySteps;
    }

    /**
     * 引数の各時間ごとの歩数、移動時間から一日の合計を算出する
     * @return [0]歩数、[1]移動時間
     */
    static public long[] sumTotals(HourRecord[] todaySteps) {
        long[] result = {0, 0};
        for (int i = 0; i < todaySteps.length; i++) {
            result[0] += todaySteps[i].steps;
            result[1] += todaySteps[i].duration;
        }
        return result;
    }

    /**
     * 引数の各時間ごとの歩数、移動時間を累計値に変換する
     */
    static public HourRecord[] cumulativeEntries(HourRecord[] hours, int num) {
        // The result has exactly num entries; when num exceeds hours.length the later entries stay
        // new HourRecord objects. Example: steps {5, 3, 0} with num 3 give running totals {5, 8,
        // 8}.
        HourRecord[] result = new HourRecord[num];
        for (int i = 0; i < num; i++) result[i] = new HourRecord();
        long tempSteps = 0;
        long tempTime = 0;
        for (int i = 0; i < num && i < hours.length; i++) {
            tempSteps += hours[i].steps;
            tempTime += hours[i].duration;
            result[i].steps = tempSteps;
            result[i].duration = tempTime;
        }
        return result;
    }

    /**
     * 現在の時（0〜23）に1を足した値を返す（最大24）
     */
    static public int currentHour() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
        // HOUR_OF_DAY is 0 to 23, so the result is 1 to 24; at 23:30 it returns 24.
        return hour <= 24 ? hour : 24;
    }

    /**
     * 引数の時刻まで累計歩数と累計移動時間をロードして返す
     * @return [0]累計歩数、[1]累計移動時間
     */
    static public long[] getTotalsUpToHour(Context context, int targetHour) {
        HourRecord[] hours = loadHourlyData(context);
        long[] result = {0, 0};
        // targetHour is inclusive: 9 sums indices 0 through 9, the hours from midnight until
        // 10:00.
        for (int i = 0; i < hours.length && i <= targetHour; i++) {
            result[0] += hours[i].steps;
            result[1] += hours[i].duration;
        }
        return result;
    }

    /**
     * 現在の時刻まで累計歩数と累計移動時間をロードして返す
     */
    static public long[] getCurrentTotals(Context context) {
        long currentTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        // Passing the current hour includes the hour in progress in the totals.
        int targetHour = cal.get(Calendar.HOUR_OF_DAY);
        return getTotalsUpToHour(context, targetHour);
    }



}
