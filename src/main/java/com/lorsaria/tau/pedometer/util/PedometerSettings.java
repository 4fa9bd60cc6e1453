/*
 * Loads the app's user settings from the default SharedPreferences into one shared in-memory
 * instance, and exposes them through getters and the static DecimalFormat objects used for
 * display. The constructor reads every value once and fills in locale-based units on first run.
 * applyPreferences later re-reads the preferences and copies them over when anything differs. It
 * broadcasts pedometer-related changes and raises change flags that callers clear through the
 * consume methods. importSettings and exportSettings move the same 23 comma-separated fields in
 * and out, and an import reaches the fields only at the next applyPreferences call.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorsaria.tau.pedometer.service.AlarmReceiver;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * アプリの設定を管理・提供するシングルトン
 */
public class PedometerSettings {
    /**
     * Volatile so the double-checked read in getInstance sees a fully built object; reset replaces
     * it, so callers that kept the old reference keep reading old values.
     */
    private static volatile PedometerSettings instance = null;

    // singleton
    private PedometerSettings(Context context) {
        // ===== ===== ===== ===== =====
        // 小数点表示部分のためのフォーマットを設定
        // ===== ===== ===== ===== =====
        try {
            // 小数点表示の丸め方を変更(切り捨て)
            oneDecimalFormat.setRoundingMode(RoundingMode.FLOOR);
            // The formats are static, so every construction, including each reset, sets FLOOR
            // again on the shared objects; with FLOOR, 1.29 shows as 1.2 in the one-decimal
            // formats and 1.299 as 1.29 in the two-decimal one, instead of the default half-even
            // rounding.
            shortDecimalFormat.setRoundingMode(RoundingMode.FLOOR);
            twoDecimalFormat.setRoundingMode(RoundingMode.FLOOR);
        } catch (NoSuchMethodError nsme) {
            // 未対応の環境では丸め方を変更しない
        }

        // ===== ===== ===== ===== =====
        // 設定情報を読み込む
        // ===== ===== ===== ===== =====
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // 年齢
        age = CalorieCalculator.parseIntOrZero(prefs.getString("age", "30"));
        // 性別
        sex = CalorieCalculator.parseIntOrZero(prefs.getString("sex", "1"));


        // 体重
        if (!prefs.contains("is_kg")) {
            // 単位が未設定の場合は、ロケールから初期値を設定
            boolean is_kg;
            // Runs only when is_kg has never been stored: the unit comes from the device locale,
            // and the 70 kg default is kept or turned into pounds, 70 / 0.453592 = 154.3,
            // truncated to 154. Both weight and is_kg are then written back, so any weight value
            // already in the preferences is replaced.
            int is_kg_num;
            if (isMetricLocale()) {
                // kg
                is_kg = true;
                is_kg_num = 0;
                weight = CalorieCalculator.parseIntOrZero("70");
            }
            else {
                // ポンド
                is_kg = false;
                is_kg_num = 1;
                weight = CalorieCalculator.parseIntOrZero("70");
                // キログラムをポンドに変換
                weight = kgToPounds(weight);
            }

            this.isKg = is_kg;
            // 設定アプリに設定を記録
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("weight", String.valueOf(weight));
            // is_kg is stored as the string "0" for kilograms and "1" for pounds; every reader
            // treats only "0" as kilograms.
            editor.putString("is_kg", String.valueOf(is_kg_num));
            // commit writes synchronously, so the key exists on the next construction and the else
            // branch below is taken.
            editor.commit();
            
        }
        else {
            // Any stored is_kg string other than "0" means pounds; weight is used as stored, in
            // whichever unit that flag names.
            weight = CalorieCalculator.parseIntOrZero(prefs.getString("weight", "70"));
            // KG/LBの設定を読み込む
            if (prefs.getString("is_kg", "0").equals(String.valueOf(0))) {
                // kgの設定
                this.isKg = true;
            }
            else {
                // ポンドの設定
                this.isKg = false;
            }
        }

        // 歩幅

        if (!prefs.contains("is_meter")) {

            // Same first-run rule for stride: 70 cm is kept for metric locales, or becomes 70 /
            // 2.54 = 27.56, truncated to 27 inches, and both step_length and is_meter ("0" meters,
            // "1" inches) are written back.
            boolean is_meter;
            int is_meter_num;

            if (isMetricLocale()) {
                is_meter = true;
                is_meter_num = 0;
                stepLength = CalorieCalculator.parseIntOrZero("70");
            }
            else {
                is_meter = false;
                is_meter_num = 1;
                stepLength = CalorieCalculator.parseIntOrZero("70");
                stepLength = cmToInches(stepLength);
            }

            this.isMeter = is_meter;
            // 設定アプリに設定を記録

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("step_length", String.valueOf(stepLength));
            editor.putString("is_meter", String.valueOf(is_meter_num));
            editor.commit();

        }

        else {

            // With is_meter already stored, any string other than "0" means inches.
            stepLength = CalorieCalculator.parseIntOrZero(prefs.getString("step_length", "70"));
            if (prefs.getString("is_meter", "0").equals(String.valueOf(0))) {
                this.isMeter = true;
            }
            else {
                this.isMeter = false;
            }

        }

        // テーマ
        theme = CalorieCalculator.parseIntOrZero(prefs.getString("theme", "1"));
        // 週の最初の曜日
        firstDayOfWeek = CalorieCalculator.parseIntOrZero(prefs.getString("first_day_week", "1"));
        // 省エネモード
        energySaving = prefs.getBoolean("energy_saving", false);
        // ハードウェアセンサーモード
        hardwareSaving = prefs.getBoolean("hardware_saving", false);
        // スリープ処理
        sleep = prefs.getBoolean("sleep", false);
        // スリープ処理の補正
        sleepCorrection = prefs.getBoolean("sleep_correction", true);
        // スリープ処理の最大間隔
        sleepMaxInterval = prefs.getInt("sleep_max_interval", 20);
        // 優先実行モード
        highPriority = prefs.getBoolean("high_priority", true);
        // 端末ロックモード
        deviceLock = prefs.getInt("device_lock", 1);
        // 歩数計の感度
        sensitivity = CalorieCalculator.parseIntOrZero(prefs.getString("sensitivity", "50"));
        // Separate sensitivity for energy saving; broadcastSettings sends only one of the two,
        // depending on energySaving.
        sensitivitySaving = CalorieCalculator.parseIntOrZero(prefs.getString("sensitivity_saving", "50"));

        // ver2.3以前からの移行時刻
        updateFromVer23 = prefs.getLong("update_from_ver23",  -1);
        // The hour is stored as a long but handed out as an int by getUpdateFromVer23Hour; the -1
        // default for update_from_ver23 makes isUpdatedAfter true for any non-negative time.
        updateFromVer23Hour = prefs.getLong("update_from_ver23_hour",  23);

        // ===== ===== ===== ===== =====
        // 変数初期化
        // ===== ===== ===== ===== =====
        this.bodyMetricsChanged = false;
        // A fresh instance, including one from reset, starts with every change flag cleared, so
        // flags the previous instance had not yet consumed are dropped.
        this.themeChanged = false;
        this.firstDayChanged = false;
        this.settingsImported = false;

    }
    /**
     * Lazy, double-checked creation: the unlocked null check keeps later calls cheap, and the
     * second check inside the lock stops two threads from both constructing; the Context is used
     * only for the first construction.
     */
    static public PedometerSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (PedometerSettings.class) {
                if (instance == null) {
                    instance = new PedometerSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new instance unconditionally, re-reading every preference, whether or not one
     * already exists.
     */
    static public void reset(Context context) {
        synchronized (PedometerSettings.class) {
            instance = new PedometerSettings(context);
        }
    }


    /**
     * ヤード/ポンドかどうかを端末の地域でチェックします。
     * アメリカ合衆国、カナダの場合はヤード/ポンド
     *
     * @return メートル法の地域ならtrue
     */
    private boolean isMetricLocale() {
        // Only the US and Canada country codes count as non-metric; every other country, including
        // an empty code, is treated as metric.
        String country = Locale.getDefault().getCountry();
        if ( country != null &&
                (country.equals(Locale.CANADA.getCountry()) || country.equals(Locale.US.getCountry()))
                ) {
            return false;
        } else {
            return true;
        }
    }

    public static int cmToInches(int cm) {
        // Integer conversions truncate toward zero, so round trips can lose a unit: cmToInches(70)
        // = 27, and inchesToCm(27) = 68.
        return (int) (cm / 2.54);
    }

    static public int inchesToCm(int inches) {
        return (int) (inches * 2.54);
    }

    public static int poundsToKg(int lb) {
        // poundsToKg(154) = 69.85, truncated to 69, so converting 70 kg to pounds and back yields
        // 69.
        return (int) (lb * 0.453592);
    }

    public static int kgToPounds(int kg) {
        return (int) (kg / 0.453592);
    }

    public static double inchesToMiles(int inches) {
        // The factor is 1/63,360, the number of inches in a mile, so 63,360 inches give 1.0.
        return inches * 1.57828283e-05;
    }

    // ===== ===== ===== ===== =====
    // 小数点の表示用の固定フォーマット
    // ===== ===== ===== ===== =====
    // 2桁ゼロ埋め表示
    public final static DecimalFormat twoDigitFormat = new DecimalFormat("00");
    // 小数点以下1桁（桁区切りあり）
    public static DecimalFormat oneDecimalFormat = new DecimalFormat("#,##0.0");
    /**
     * Thousands separators and no decimals, e.g. 12345 shows as 12,345; it is not given FLOOR in
     * the constructor, so fractional input uses the default half-even rounding.
     */
    public static final DecimalFormat integerFormat = new DecimalFormat("#,###");
    // 小数点以下1桁（桁区切りなし）
    public static DecimalFormat shortDecimalFormat = new DecimalFormat("#0.0");
    // 小数点以下2桁
    public static DecimalFormat twoDecimalFormat = new DecimalFormat("#,##0.00");

    // ===== ===== ===== ===== =====
    // 設定情報
    // ===== ===== ===== ===== =====
    private int age;
    private int sex;
    /**
     * Weight is in kilograms when isKg is true and in pounds otherwise; stepLength follows isMeter
     * the same way, in centimetres or inches.
     */
    private int weight;
    private boolean isKg;
    private int stepLength;
    private boolean isMeter;
    private int theme;
    private int firstDayOfWeek;
    private boolean energySaving;
    private boolean hardwareSaving;
    private boolean sleep;
    private int sleepMaxInterval;
    private boolean sleepCorrection;
    private int deviceLock;
    private boolean highPriority;
    private int sensitivity;
    private int sensitivitySaving;
    /**
     * Compared against a caller's time in isUpdatedAfter; -1 when never stored, and neither value
     * is re-read by applyPreferences.
     */
    private long updateFromVer23;
    private long updateFromVer23Hour;

    public int getAge() {
        return this.age;
    }

    public int getSex() {
        return this.sex;
    }

    public int getWeight() {
        return this.weight;
    }

    /**
     * KgかLBかを返す
     *
     * @return trueだったらKg
     */
    public boolean isKg() {
        return this.isKg;
    }

    public int getStepLength() {
        return this.stepLength;
    }

    /**
     * 歩幅の単位
     *
     * @return trueだったらM、falseだったらInches
     */
    public boolean isMeter() {
        return this.isMeter;
    }

    public int getTheme() {
        return this.theme;
    }

    public int getFirstDayOfWeek() {
        return this.firstDayOfWeek;
    }

    public long getUpdateFromVer23() {
        return this.updateFromVer23;
    }

    public int getUpdateFromVer23Hour() {
        return (int)this.updateFromVer23Hour;
    }


    /**
     * 設定値の変更有無
     */
    private boolean bodyMetricsChanged;
    /**
     * applyPreferences and importSettings only ever set these flags to true, and each is cleared
     * only by its consume method, so a change stays reported until some caller consumes it.
     */
    private boolean themeChanged;
    private boolean firstDayChanged;
    private boolean settingsImported;


    /**
     * 引数の activity インスタンスからプリファレンス情報を取得する
     * 取得した情報はこのクラスのフィールドに保存
     *
     * @param activity
     */
    synchronized public void applyPreferences(Activity activity) {

        // Reads every setting afresh with the same keys and defaults as the constructor, except
        // the update_from_ver23 values, which keep what was loaded at construction.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // 年齢の設定を読み込む
        int age = CalorieCalculator.parseIntOrZero(prefs.getString("age", "30"));
        // 性別の設定を読み込む
        int sex = CalorieCalculator.parseIntOrZero(prefs.getString("sex", "1"));


        // 体重
        int weight = CalorieCalculator.parseIntOrZero(prefs.getString( "weight", "70"));

        // KG/LBの設定を読み込む
        boolean isKg;
        // Same encoding as the constructor: only the string "0" selects kilograms.
        if (prefs.getString("is_kg", "0").equals(String.valueOf(0))) {
            // kgの設定
            isKg = true;
        }
        else {
            // ポンドの設定
            isKg = false;
        }
        // 歩幅
        int stepLength = CalorieCalculator.parseIntOrZero(prefs.getString("step_length", "70"));

        // 歩幅の単位
        boolean isMeter;
        if (prefs.getString("is_meter", "0").equals(String.valueOf(0))) {
            // メートルの設定
            isMeter = true;
        }
        else {
            // インチの設定
            isMeter = false;
        }

        // テーマ
        int theme = CalorieCalculator.parseIntOrZero(prefs.getString("theme", "1"));
        // 週の最初の曜日
        int firstDayOfWeek = CalorieCalculator.parseIntOrZero(prefs.getString("first_day_week", "1"));
        // 省エネモード
        boolean energySaving = prefs.getBoolean("energy_saving", false);
        // ハードウェアセンサーモード
        boolean hardwareSaving = prefs.getBoolean("hardware_saving", false);
        // スリープ処理
        boolean sleep = prefs.getBoolean("sleep", false);
        // スリープ処理の補正
        boolean sleepCorrection = prefs.getBoolean("sleep_correction", true);
        // スリープ処理の最大間隔
        int sleepMaxInterval = prefs.getInt("sleep_max_interval", 20);
        // 優先実行モード
        boolean highPriority = prefs.getBoolean("high_priority", true);
        // 端末ロックモード
        int deviceLock = prefs.getInt("device_lock", 1);

        // 感度
        int sensitivity = CalorieCalculator.parseIntOrZero(prefs.getString("sensitivity", "50"));
        int sensitivitySaving = CalorieCalculator.parseIntOrZero(prefs.getString("sensitivity_saving", "50"));


        // 体格情報の変化
        boolean bodyMetricsChanged = (age != this.age || sex != this.sex
                || weight != this.weight || isKg != this.isKg
                || stepLength != this.stepLength || isMeter != this.isMeter);

        // テーマ変更の有無
        boolean themeChanged = (theme != this.theme);

        // 歩数計の設定変更の有無
        boolean isChangedSetting = energySaving != this.energySaving
                || hardwareSaving != this.hardwareSaving
                || sleep != this.sleep
                || sleepCorrection != this.sleepCorrection
                || sleepMaxInterval != this.sleepMaxInterval
                || deviceLock != this.deviceLock
                || highPriority != this.highPriority
                || sensitivity != this.sensitivity
                || sensitivitySaving != this.sensitivitySaving;


        // 週の最初の曜日の変更の有無
        boolean firstDayChanged = firstDayOfWeek != this.firstDayOfWeek;

        // 結果反映
        if (bodyMetricsChanged  || isChangedSetting || themeChanged || firstDayChanged || settingsImported) {
            // All fields are copied together whenever any group differs, or while settingsImported
            // is still set after an import; settingsImported is not cleared here, so every call
            // copies again until consumeSettingsImported runs. Example: only theme changes from 1
            // to 2, so themeChanged becomes true, the theme field is updated, and no broadcast is
            // sent.
            this.age = age;
            this.sex = sex;


            this.weight = weight;
            this.isKg = isKg;

            this.stepLength = stepLength;
            this.isMeter = isMeter;

            this.theme = theme;
            this.firstDayOfWeek = firstDayOfWeek;

            this.energySaving = energySaving;
            this.hardwareSaving = hardwareSaving;
            this.sleep = sleep;
            this.sleepCorrection = sleepCorrection;
            this.sleepMaxInterval = sleepMaxInterval;
            this.deviceLock = deviceLock;
            this.highPriority = highPriority;

            this.sensitivity = sensitivity;
            this.sensitivitySaving = sensitivitySaving;

            // The broadcast comes after the assignments because broadcastSettings reads the
            // fields, not these local values.
            if (isChangedSetting) {
                // 設定変更があったときは歩数計に通知
                this.broadcastSettings(activity);
            }
            if (bodyMetricsChanged) {
                // Flags are only raised here, so a change seen earlier and not yet consumed
                // survives a later call that sees no change.
                this.bodyMetricsChanged = bodyMetricsChanged;
            }
            if (themeChanged) {
                this.themeChanged = true;
            }
            if (firstDayChanged) {
                this.firstDayChanged = true;
            }
        }
    }

    /**
     * 設定が変更された事をブロードキャストします。
     *
     * @param activity
     */
    private void broadcastSettings(Activity activity) {
        // The broadcast carries no target component, only the action set below, so any receiver
        // registered for that action gets these extras.
        Intent intent = new Intent();
        intent.putExtra("SAVING_MODE", energySaving);
        intent.putExtra("HARDWARE_MODE", hardwareSaving);
        intent.putExtra("SENSOR_SLEEP", sleep);
        intent.putExtra("SENSOR_SLEEP_CORRECTION", sleepCorrection);
        intent.putExtra("SENSOR_SLEEP_MAX", sleepMaxInterval);
        intent.putExtra("DEVICE_LOCK", deviceLock);
        intent.putExtra("HIGH_PRIORITY", highPriority);
        // 省エネモードのときは省エネ用の感度を使う
        int sensitivityValue = energySaving ? sensitivitySaving : sensitivity;
        // With energy saving on, sensitivity 50 and sensitivity_saving 30, SENSITIVITY carries 30.
        intent.putExtra("SENSITIVITY", sensitivityValue);
        intent.setAction("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE");
        activity.sendBroadcast(intent);
    }

    /**
     * カンマ区切りの設定テキストを読み込んで保存する
     *
     * @return 読み込みに成功したらtrue
     */
    public boolean importSettings(int dum, String text, Context context) {
        // A null text, a non-numeric field or an exception from alarm scheduling all end in the
        // catch below and return false; if scheduleAlarms is the step that throws, the preferences
        // have already been committed.
        try {
            String[] csv = text.split(",");
            // The field count must match exportSettings exactly; String.split drops trailing empty
            // fields, so a text ending in empty values also fails here.
            if (csv.length != 23) return false;
            int index = 0;
            int age = Integer.valueOf(csv[index++]);
            int sex = Integer.valueOf(csv[index++]);
            int weight = Integer.valueOf(csv[index++]);
            // Boolean.valueOf never throws: anything other than "true", ignoring case, reads as
            // false, so a malformed boolean field is imported as false rather than rejected.
            boolean is_kg = Boolean.valueOf(csv[index++]);
            int stepLength = Integer.valueOf(csv[index++]);
            boolean is_meter = Boolean.valueOf(csv[index++]);
            int theme = Integer.valueOf(csv[index++]);
            int firstDayOfWeek = Integer.valueOf(csv[index++]);
            boolean energySaving = Boolean.valueOf(csv[index++]);
            boolean hardwareSaving = Boolean.valueOf(csv[index++]);
            boolean sleep = Boolean.valueOf(csv[index++]);
            int sleepMaxInterval = Integer.valueOf(csv[index++]);
            boolean sleepCorrection = Boolean.valueOf(csv[index++]);
            int deviceLock = Integer.valueOf(csv[index++]);
            boolean highPriority = Boolean.valueOf(csv[index++]);
            int sensitivity = Integer.valueOf(csv[index++]);
            int sensitivitySaving = Integer.valueOf(csv[index++]);
            // Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric fields,
            // which the catch turns into false before anything is written.
            long updateFromVer23 = Long.valueOf(csv[index++]);
            long updateFromVer23Hour = Long.valueOf(csv[index++]);
            String autoStartTime = csv[index++];
            String autoStopTime = csv[index++];
            boolean autoStart = Boolean.valueOf(csv[index++]);
            boolean autoStop = Boolean.valueOf(csv[index++]);
            // Only the length of the two time strings is checked, e.g. "07:00"; like the field
            // count, this rejects before anything is written.
            if (autoStartTime.length() != 5 || autoStopTime.length() != 5) return false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("age", String.valueOf(age));
            editor.putString("sex", String.valueOf(sex));
            editor.putString("weight", String.valueOf(weight));
            // Booleans go back into the constructor's string encoding: true becomes "0" and false
            // becomes "1".
            editor.putString("is_kg", String.valueOf(is_kg ? 0 : 1));
            editor.putString("step_length", String.valueOf(stepLength));
            editor.putString("is_meter", String.valueOf(is_meter ? 0 : 1));
            editor.putString("theme", String.valueOf(theme));
            editor.putString("first_day_week", String.valueOf(firstDayOfWeek));
            editor.putBoolean("energy_saving", energySaving);
            editor.putBoolean("hardware_saving", hardwareSaving);
            editor.putBoolean("sleep", sleep);
            editor.putInt("sleep_max_interval", sleepMaxInterval);
            editor.putBoolean("sleep_correction", sleepCorrection);
            editor.putInt("device_lock", deviceLock);
            editor.putBoolean("high_priority", highPriority);
            editor.putString("sensitivity", String.valueOf(sensitivity));
            editor.putString("sensitivity_saving", String.valueOf(sensitivitySaving));
            editor.putLong("update_from_ver23", updateFromVer23);
            editor.putLong("update_from_ver23_hour", updateFromVer23Hour);
            editor.putString("auto_start_time", autoStartTime);
            editor.putString("auto_stop_time", autoStopTime);
            editor.putBoolean("auto_start", autoStart);
            editor.putBoolean("auto_stop", autoStop);
            editor.commit();

            // アラームを再設定
            AlarmReceiver.scheduleAlarms(context);

            // The in-memory fields are not touched here; this flag makes the next applyPreferences
            // copy the stored values even when they compare equal, and reports the import through
            // consumeSettingsImported.
            this.settingsImported = true;

        }
        catch (Exception e) {
            Log.e(this.getClass().getName(), "Exception", e);
            return false;
        }

        return true;
    }

    public boolean isUpdatedAfter(long time) {
        // Strictly greater: a time equal to updateFromVer23 does not count; with the default -1
        // every non-negative time does.
        return time > updateFromVer23;
    }


    /**
     * 設定をテキストデータに変換（カンマ区切り）
     */
    public String exportSettings(Context context) {
        // Writes 19 fields from memory and then the 4 alarm values from the preferences, 23 in
        // all, in the order importSettings reads them; booleans print as true or false, which
        // Boolean.valueOf reads back. Preference edits not yet applied through applyPreferences
        // are not exported. A default metric profile starts 30,1,70,true,70,true,...
        String Csv = "";
        String L = ",";
        Csv += age + L;
        Csv += sex + L;
        Csv += weight + L;
        Csv += isKg + L;
        Csv += stepLength + L;
        Csv += isMeter + L;
        Csv += theme + L;
        Csv += firstDayOfWeek + L;
        Csv += energySaving + L;
        Csv += hardwareSaving + L;
        Csv += sleep + L;
        Csv += sleepMaxInterval + L;
        Csv += sleepCorrection + L;
        Csv += deviceLock + L;
        Csv += highPriority + L;
        Csv += sensitivity + L;
        Csv += sensitivitySaving + L;
        Csv += updateFromVer23 + L;
        Csv += updateFromVer23Hour + L;

        // アラームの読み込み
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 開始時刻
        String autoStartTime = prefs.getString("auto_start_time", "07:00");
        // 終了時刻
        String autoStopTime = prefs.getString("auto_stop_time", "22:00");
        // アラーム機能
        boolean autoStart = prefs.getBoolean("auto_start", false);
        boolean autoStop = prefs.getBoolean("auto_stop", false);

        Csv += autoStartTime + L;
        Csv += autoStopTime + L;
        Csv += autoStart + L;
        // The last field has no trailing comma, so split yields exactly 23 parts.
        Csv += autoStop;
        return Csv;
    }

    /**
     * Read-and-clear: returns true once per raised flag, so only the first caller after a change
     * sees it.
     */
    public boolean consumeBodyMetricsChanged() {
        boolean value = false;
        if (this.bodyMetricsChanged) {
            value = true;
            this.bodyMetricsChanged = false;
        }
        return value;
    }

    public boolean consumeThemeChanged() {
        boolean value = false;
        if (this.themeChanged) {
            value = true;
            this.themeChanged = false;
        }
        return value;
    }

    public boolean consumeFirstDayChanged() {
        boolean value = false;
        if (this.firstDayChanged) {
            value = true;
            this.firstDayChanged = false;
        }
        return value;
    }

    /**
     * The only place settingsImported is cleared, which stops applyPreferences from copying on
     * every call.
     */
    public boolean consumeSettingsImported() {
        boolean value = false;
        if (this.settingsImported) {
            value = true;
            this.settingsImported = false;
        }
        return value;
    }



}
