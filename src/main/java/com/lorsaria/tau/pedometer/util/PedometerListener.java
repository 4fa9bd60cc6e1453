/*
 * Keeps the day's step count and walking duration for the pedometer service across three counters
 * and picks the active one from two flags. usingHardware selects the hardware counter; otherwise
 * savingMode selects the accelerometer counter, and without it the software counter is used.
 * checkWalk and dispatchAccelerometerData feed the accelerometer and software counters under a
 * shared lock. Each time a counter passes the last saved count by more than 20, they start a
 * background save. Settings changes call native sensor routines and carry the current totals from
 * the old counter to the new one. notifySleepSensor schedules an alarm and releases the service
 * wake lock, and finishSleep takes the lock back.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorsaria.tau.pedometer.counter.AccelerometerStepCounter;
import com.lorsaria.tau.pedometer.counter.HardwareStepCounter;
import com.lorsaria.tau.pedometer.counter.SoftwareStepCounter;
import com.lorsaria.tau.pedometer.data.AccelerometerData;
import com.lorsaria.tau.pedometer.service.PedometerService;

/**
 * ペドメータ歩数リスナ
 * 各歩数カウンタの歩数を管理する
 */
public class PedometerListener {

    /** ペドメータサービス */
    PedometerService service;

    /** 省電力モード */
    private boolean savingMode;

    /**
     * True while the hardware step counter is the active source. It also decides which counter
     * getWalkCounts and setWalkCount use.
     */
    private boolean usingHardware;

    /**
     * Fed by dispatchAccelerometerData and read when neither hardware nor saving mode is on.
     */
    private SoftwareStepCounter softwareCounter;

    /**
     * Fed by checkWalk and read in saving mode.
     */
    private AccelerometerStepCounter accelerometerCounter;

    /**
     * Null on devices without a step counter, so hardware mode may only be chosen where
     * PedometerUtil.hasStepCounter is true.
     */
    private HardwareStepCounter hardwareCounter;

    /** 最終保存時の歩数 */
    private long lastSavedCount;

    /** 排他用ロック */
    private final Object lock = new Object();

    private AlarmManager alarmManager;

    /**
     * Created on the first notifySleepSensor call and reused, so a later alarm replaces the
     * pending one instead of adding another.
     */
    private PendingIntent sleepIntent;

    static {
        // Loaded when the class initializes; class initialization fails if the native library
        // cannot be loaded.
        System.loadLibrary("Pedometer");
    }

    /**
     * コンストラクタ
     *
     * @param pedometerService ペドメータサービス
     * @param steps サービス起動時の歩数
     */
    public PedometerListener(PedometerService pedometerService, long steps, long duration){
        service = pedometerService;
        // The software, accelerometer and hardware counters all start from the same saved steps
        // and duration. The save mark starts at those steps, so the first background save happens
        // only after more than 20 new steps.
        lastSavedCount = steps;
        softwareCounter = new SoftwareStepCounter(pedometerService, steps, duration);
        accelerometerCounter = new AccelerometerStepCounter(pedometerService, steps, duration);
        if (PedometerUtil.hasStepCounter(pedometerService)) {
            hardwareCounter = new HardwareStepCounter(pedometerService, steps, duration);
        } else {
            hardwareCounter = null;
        }
        alarmManager = (AlarmManager) pedometerService.getSystemService(Context.ALARM_SERVICE);
        sleepIntent = null;
    }

    /**
     * ネイティブセンサー初期化処理
     *
     * @return 初期化成否
     */
    private native int nativeInitSensor(boolean sensorMode, int sensitivity, boolean sleepSensor, int sleepMax);

    private native int nativeReRegisterSensor();

    private native int nativeDestroySensor();

    /**
     * ネイティブセンサー省電力モード変更処理
     *
     * @param mode 省電力モードフラグ
     */
    private native void nativeChangeSavingMode(boolean mode);

    private native void nativeChangeSensitivity(int sensitivity);

    private native void nativeChangeSleepValue(boolean useSleepSensor, int sleepMax);

    private native void nativeScreenOn();

    private native void nativeFinishSleep();

    /**
     * センサ再接続
     */
    public void reRegisterSensor() {
        // In hardware mode the native sensor is not running, so there is nothing to re-register.
        if (!usingHardware) {
            //C側のセンサ処理を呼び出す
            nativeReRegisterSensor();
        }
    }

    public void changeSettings(boolean newHardwareMode, boolean newSavingMode, int newSensitivity, boolean sleepSensor, boolean sleepCorrection, int sleepDuration) {
        // The order matters on a mode switch. Counts are read while the old mode flags still
        // select the old counter, then the flags change, then the counts are set on the new
        // counter, so the total carries over.
        if (usingHardware != newHardwareMode) {
            // Switching to hardware stops the native sensor and drops the wake lock. Switching
            // back starts the native sensor with all new settings and takes the wake lock again.
            if (newHardwareMode) {
                //ハードウェアモードに変更
                nativeDestroySensor();
                hardwareCounter.start();
                service.releaseWakeLock();
            } else {
                hardwareCounter.stop();
                //TYPE_ACCELEROMETERモードに変更
                nativeInitSensor(newSavingMode, newSensitivity, sleepSensor, sleepDuration);
                accelerometerCounter.setSensitivity(newSensitivity);
                service.acquireWakeLock();
                applySleepSettings(sleepSensor, sleepCorrection);
            }
            long[] steps = getWalkCounts();
            usingHardware = newHardwareMode;
            savingMode = newSavingMode;
            setWalkCount(steps[0], steps[1]);
        } else if (!newHardwareMode){
            //C側のセンサの省電力モードを変更する
            nativeChangeSavingMode(newSavingMode);
            // Called after the native change; it moves the current totals to the other counter
            // only when savingMode actually changes.
            notifyChangeSavingMode(newSavingMode);

            //C側のセンサの感受性を変更する
            nativeChangeSensitivity(newSensitivity);

            //C側のセンサの休止時間を変更する
            nativeChangeSleepValue(sleepSensor, sleepDuration);

            accelerometerCounter.setSensitivity(newSensitivity);

            applySleepSettings(sleepSensor, sleepCorrection);
        }
    }

    /**
     * センサを初期化する
     *
     * @param newHardwareMode
     * @param newSavingMode
     * @param initialSensitivity
     */
    public void initSettings(boolean newHardwareMode, boolean newSavingMode, int initialSensitivity, boolean sleepSensor, boolean sleepCorrection, int sleepDuration) {
        savingMode = newSavingMode;
        // Unlike changeSettings, no totals are moved here; the counters keep the values given to
        // the constructor.
        usingHardware = newHardwareMode;
        if (newHardwareMode) {
            hardwareCounter.start();
        } else {
            //C側のセンサを初期化する
            nativeInitSensor(newSavingMode, initialSensitivity, sleepSensor, sleepDuration);
            accelerometerCounter.setSensitivity(initialSensitivity);
            applySleepSettings(sleepSensor, sleepCorrection);
        }
    }

    protected void applySleepSettings(boolean sleepSensor, boolean sleepCorrection) {
        //歩数計算の休止時間仮設定
        boolean useSensorDuration = (sleepSensor && sleepCorrection);
        softwareCounter.setSleepSensor(useSensorDuration);
        accelerometerCounter.setSleepSensor(useSensorDuration);
    }

    protected void setSleepTime(long millis) {
        softwareCounter.setSleepTime(millis);
        accelerometerCounter.setSleepTime(millis);
    }

    protected void applySleepDuration(long durationMillis) {
        // Each counter gets half the sleep length: a 60000 ms sleep adds 30000 ms to each.
        softwareCounter.addSleep(durationMillis / 2);
        accelerometerCounter.addSleep(durationMillis / 2);
    }

    /**
     * センサを停止する
     */
    public void stopSensing() {
        // Stops whichever source initSettings or changeSettings last started.
        if (usingHardware) {
            hardwareCounter.stop();
        } else {
            //C側のセンサを停止する
            nativeDestroySensor();
        }
    }

    public void finishSleep() {
        // Reverses notifySleepSensor: the wake lock is taken back and the current time is recorded
        // as the sleep time before the native side is told that sleep ended.
        service.acquireWakeLock();
        setSleepTime(System.currentTimeMillis());
        nativeFinishSleep();
    }

    /**
     * センサ値から歩行を判定する
     *
     * @return 歩行と判定された場合にtrue
     */
    public boolean checkWalk(float orig_data_x, float orig_data_y, float orig_data_z, long timestamp){
        // The lock guards the counters against concurrent getWalkCounts and setWalkCount calls.
        synchronized (lock) {
            float[] sensorData = {orig_data_x, orig_data_y, orig_data_z};
            boolean hasWalked = accelerometerCounter.detectStep(sensorData, timestamp);
            // Example: with a save mark of 100, a count of 120 does not save and 121 does, moving
            // the mark to 121.
            if (lastSavedCount + 20 < accelerometerCounter.getWalkCount()) {
                //20歩進んだ場合は保存する
                lastSavedCount = accelerometerCounter.getWalkCount();
                // The save runs on its own thread, started while the lock is still held here;
                // WalkSaveTask receives this listener.
                new Thread(new WalkSaveTask(this)).start();
            }
            return hasWalked;
        }
    }

    /**
     * 蓄積されたセンサデータをクリアする
     */
    public void clearMeasureData(){
        softwareCounter.reset();
        accelerometerCounter.reset();
    }

    /**
     * スクリーンオンをC側に通知する
     */
    public void notifyScreenOn() {
        //C側のスクリーンオン時に呼び出す処理を呼ぶ
        nativeScreenOn();
    }

    public void notifySleepSensor(long durationMillis) {
        if (sleepIntent == null) {
            Intent intent = new Intent("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
            sleepIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        long now = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact is used from KitKat on, where set may deliver late. The alarm broadcasts
            // ALARM_SLEEP_SENSOR, which ServiceCommandReceiver routes to finishSleep.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + durationMillis, sleepIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + durationMillis, sleepIntent);
        }
        // The sleep length is credited to the counters, and the wake lock is released while
        // sleeping.
        applySleepDuration(durationMillis);
        service.releaseWakeLock();
    }

    public void dispatchAccelerometerData(boolean active, float powerAverage, long frontPassedTime, long backPassedTime, long interval, int eventType, float orig_data_x, float orig_data_y, float orig_data_z) {
        // Copies the raw values into one sample object before taking the lock, so the locked
        // section only feeds the software counter and checks the save mark.
        AccelerometerData data = new AccelerometerData();
        data.stationary = !active;
        data.magnitude = powerAverage;
        data.timestamp = frontPassedTime;
        data.sampleTime = backPassedTime;
        data.elapsed = interval;
        data.sensorType = eventType;
        data.values = new float[3];
        data.values[0] = orig_data_x;
        data.values[1] = orig_data_y;
        data.values[2] = orig_data_z;

        synchronized (lock) {
            softwareCounter.addSample(data);
            if (lastSavedCount + 20 < softwareCounter.getWalkCount()) {
                //20歩進んだ場合は保存する
                lastSavedCount = softwareCounter.getWalkCount();
                // Uses DataSaveTask where checkWalk uses WalkSaveTask; both share the same
                // lastSavedCount mark.
                new Thread(new DataSaveTask(this)).start();
            }
        }
    }

    /**
     * 現在の歩数を取得する
     *
     * @return 歩数
     */
    public long[] getWalkCounts() {
        synchronized (lock) {
            long values[] = new long[2];
            // The order is hardware, then saving mode with the accelerometer counter, then the
            // software counter. setWalkCount uses the same order, so while the flags are unchanged
            // a read and a set reach the same counter.
            if (usingHardware) {
                values[0] = hardwareCounter.getWalkCount();
                values[1] = hardwareCounter.getDuration();
            } else if (savingMode){
                values[0] = accelerometerCounter.getWalkCount();
                values[1] = accelerometerCounter.getDuration();
            } else {
                values[0] = softwareCounter.getWalkCount();
                values[1] = softwareCounter.getDuration();
            }
            return values;
        }
    }

    public void setWalkCount(long walkCount, long duration) {
        synchronized (lock) {
            if (usingHardware) {
                hardwareCounter.setWalkCount(walkCount);
                hardwareCounter.setDuration(duration);
            } else if (savingMode) {
                accelerometerCounter.setWalkCount(walkCount);
                accelerometerCounter.setDuration(duration);
            } else {
                softwareCounter.setWalkCount(walkCount);
                softwareCounter.setDuration(duration);
            }
            // Lowers the save mark when the count set is below it, so the 20-step threshold can
            // trigger again.
            if (walkCount < lastSavedCount) {
                lastSavedCount = walkCount;
            }
        }
    }

    /**
     * 省電力モードに変更する
     *
     * @param newSavingMode 新しい設定
     */
    public void notifyChangeSavingMode(boolean newSavingMode) {
        // Does nothing in hardware mode or when the mode is unchanged. Otherwise, counts are read
        // from the old counter before the flag flips and then written to the new one.
        if (!usingHardware && savingMode != newSavingMode) {
            long[] value = getWalkCounts();
            savingMode = newSavingMode;
            setWalkCount(value[0], value[1]);
        }
    }

    /**
     * センサの駆動停止を要求する
     */
    public void notifyReleaseWakeLock() {
        service.pausePedometer();
    }
}
