package com.lorsaria.tau.pedometer.util;

import android.content.Context;

import java.math.BigDecimal;

/**
 * カロリー計算機
 */
public class CalorieCalculator {

    /** 速歩きのカロリー補正係数(年齢別) */
    private static final float[] fastFactors = {1.0f, 0.96f, 0.94f, 0.92f, 0.91f};

    /** ゆっくり歩きのカロリー補正係数(年齢別) */
    private static final float[] slowFactors = {0.95f, 0.87f, 0.85f, 0.84f, 0.84f};

    /**
     * Age bands are under 30, 30s, 40s, 50s, and 60 or over. Negative ages fall into the first
     * band. For example, age 45 uses index 2.
     */
    private static float getSpeedFactor(int age, boolean fast) {
        int index;
        if (age < 30) {
            index = 0;
        } else if (30 <= age && age < 40) {
            index = 1;
        } else if (40 <= age && age < 50) {
            index = 2;
        } else if (50 <= age && age < 60) {
            index = 3;
        } else {
            index = 4;
        }
        return fast ? fastFactors[index] : slowFactors[index];
    }

    /**
     * カロリー消費量を歩く速さから補正する係数を取得する
     * @param steps 歩数
     * @param stepLength 歩幅
     * @param hours 歩いた時間
     * @return カロリー補正係数
     */
    public static float getPaceFactor(long steps, int stepLength, float hours) {
        // A zero or negative duration cannot give a pace, so the slowest factor is returned.
        if (hours <= 0) {
            return 2.5f;
        }
        // stepLength * steps / 100 uses long integer division before dividing by hours. For
        // example, 70 × 4000 / 100 = 2800 per hour, which is at most 64 × 50 = 3200, giving 2.5.
        float paceCm = (stepLength * steps / 100) / hours;
        if (paceCm <= 64 * 50) { //時速3.2km
            return 2.5f;
        } else if (paceCm <= 80 * 50){ //時速4km
            return 3.0f;
        } else if (paceCm <= 96 * 50){ //時速4.8km
            return 3.3f;
        } else if (paceCm <= 112 * 50) { //時速5.6km
            return 3.8f;
        } else if (paceCm <= 128 * 50) { //時速6.4km
            return 5.0f;
        } else if (paceCm <= 160 * 50) { //時速8km
            return 8.0f;
        } else { //8kmを超えている場合
            return 8.0f;
        }
    }

    /**
     * 消費カロリーを計算する(歩行時間情報なし)
     * @param steps 歩数
     * @param age 年齢
     * @param isMale 性別
     * @param weightKg 体重kg
     * @return 消費カロリー
     */
    public static float calcStepCalories(long steps, int age, boolean isMale, float weightKg) {
        float factor = getSpeedFactor(age, isMale);
        float defaultKmCalori = 1.05f * weightKg * 3.2f;    //体重から1kmの消費カロリーを算出する
        // For example, with 60 kg the result is 1.05 × 60 × 3.2 = 201.6, so 6000 steps give 201.6
        // × factor.
        return steps * defaultKmCalori / 6000f * factor;
    }

    /**
     * 消費カロリーを計算する(歩行時間情報あり)
     * @param steps 歩数
     * @param age 年齢
     * @param isMale 性別
     * @param weightKg 体重kg
     * @param stepLength 歩幅cm
     * @param ms 歩行時間ミリ秒
     * @return 消費カロリー
     */
    public static float calcTimedCalories(long steps, int age, boolean isMale, float weightKg, int stepLength, long ms) {
        float speedFactor = getSpeedFactor(age, isMale);
        float defaultKmCalori = 1.05f * weightKg;    //体重から1kmの消費カロリーを算出する
        // ms / 3,600,000. For example, 1,800,000 ms is 0.5 h.
        float hours = ms / 60.0f / 60000.0f;
        float paceFactor = getPaceFactor(steps, stepLength, hours);
        return speedFactor * (hours * (paceFactor * defaultKmCalori));
    }

    /**
     * 平均速度を計算する
     * @param context Android Context
     * @param cm 歩行距離
     * @param ms 歩行時間ミリ秒
     * @return 平均速度
     */
    public static float calcAverageSpeed(Context context, long cm, long ms){
        // A zero or negative time returns 0 instead of dividing by zero.
        if (ms <= 0) {
            return 0.0f;
        }
        float hour = ms / 60.0f / 60000.0f;
        float speed;
        PedometerSettings settings = PedometerSettings.getInstance(context);
        boolean isKm = settings.isMeter();
        if (isKm) {
            // The distance value is divided by 1000 in metric mode and by 100 otherwise, before
            // dividing by hours.
            speed = (cm / 1000.0f) / hour;
        } else {
            speed = cm / 100.0f / hour;
        }
        return speed;
    }

    /**
     * 移動距離を計算する
     * @param context Android Context
     * @param steps 歩数
     * @return 移動距離
     */
    public static long calcDistance(Context context, long steps) {
        if (steps <= 0) {
            return 0;
        }
        PedometerSettings settings = PedometerSettings.getInstance(context);
        boolean isKm = settings.isMeter();
        int stepLength = settings.getStepLength();
        if (isKm) {
            // Integer division truncates. For example, 1001 steps × 70 / 100 gives 700.
            return steps * stepLength / 100;
        } else {
            return (long) (PedometerSettings.inchesToMiles(stepLength) * steps * 100);
        }
    }

    public static int parseIntOrZero(String text) {
        // Null or empty text counts as 0. Any other non-numeric text throws NumberFormatException.
        if (text == null || "".equals(text)) {
            return 0;
        } else {
            return Integer.parseInt(text);
        }
    }

    /**
     * カロリーを計算する
     *
     * @param context アプリケーションコンテキスト
     * @param steps 歩数
     * @param time 歩行時間
     * @return カロリー
     */
    public static float calcCalories(Context context, long steps, long time){
        if (steps <= 0) {
            return 0.0f;
        }

        PedometerSettings settings = PedometerSettings.getInstance(context);
        int age = settings.getAge();
        int sex = settings.getSex();
        boolean isKg = settings.isKg();
        int weight = settings.getWeight();
        if (!isKg) {
            //ポンドからキログラムに変換する
            weight = PedometerSettings.poundsToKg(weight);
        }
        boolean isKm = settings.isMeter();
        int stepLength = settings.getStepLength();
        if (!isKm) {
            //インチからcmに変換する
            stepLength = PedometerSettings.inchesToCm(stepLength);
        }
        float cal;
        // Only exactly 0 selects the step-only formula. Negative times go to the timed formula.
        if (time == 0) {
            //時間情報なし
            cal = calcStepCalories(steps, age, sex == 1, weight);
        } else {
            //時間情報あり
            cal = calcTimedCalories(steps, age, sex == 1, weight, stepLength, time);
        }

        //小数点一桁で四捨五入する
        BigDecimal bigDecimal = new BigDecimal(cal);
        // Rounds half up to one decimal, for example 12.35 to 12.4. BigDecimal(float) takes the
        // exact binary value, so a value printed as x.x5 may round down.
        bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        //floatで返す
        return bigDecimal.floatValue();
    }
}
