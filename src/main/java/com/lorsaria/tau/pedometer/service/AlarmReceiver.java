/*
 * Schedules and handles the daily auto-start and auto-stop alarms for the pedometer service.
 * scheduleAlarms reads the times and switches from default shared preferences, then sets or
 * cancels one alarm per action. onReceive starts or stops the service through ServiceController
 * under a partial wake lock and, from API 19, schedules again because those alarms fire once.
 */
package com.lorsaria.tau.pedometer.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.ServiceController;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	private PowerManager.WakeLock wakeLock;

	/**
	 * Defaults are 07:00 and 22:00 with both switches off, so with no stored settings both alarms
	 * are cancelled.
	 */
	public static void scheduleAlarms(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String autoStartTime = settings.getString("auto_start_time", "07:00");
		String autoStopTime = settings.getString("auto_stop_time", "22:00");
		boolean autoStart = settings.getBoolean("auto_start", false);
		boolean autoStop = settings.getBoolean("auto_stop", false);

		int[] startTimes = parseTime(autoStartTime);
		int startHour = startTimes[0];
		int startMinute = startTimes[1];

		int[] stopTimes = parseTime(autoStopTime);
		int stopHour = stopTimes[0];
		int stopMinute = stopTimes[1];

		if (autoStart) {
			setAlarm(context, true, startHour,startMinute);
		} else {
			cancelAlarm(context, true);
		}
		if (autoStop) {
			setAlarm(context, false, stopHour, stopMinute);
		} else {
			cancelAlarm(context, false);
		}
	}

	/**
	 * Builds the same action and request code 0 as setAlarm so the PendingIntent matches the
	 * scheduled one and cancel removes it.
	 */
	private static void cancelAlarm(Context context, boolean isStart) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		String action = (isStart) ? "com.lorsaria.tau.pedometer.ALARM_AUTO_START"
				: "com.lorsaria.tau.pedometer.ALARM_AUTO_STOP";
		Intent alarmIntent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	@SuppressLint("NewApi")
	private static void setAlarm(Context context, boolean isStart, int hour, int minute) {
		String action = (isStart) ? "com.lorsaria.tau.pedometer.ALARM_AUTO_START"
				: "com.lorsaria.tau.pedometer.ALARM_AUTO_STOP";
		Intent alarmIntent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar alarmCal = Calendar.getInstance();
		int currentHour = alarmCal.get(Calendar.HOUR_OF_DAY);
		int currentMin = alarmCal.get(Calendar.MINUTE);
		alarmCal.set(Calendar.HOUR_OF_DAY, hour);
		alarmCal.set(Calendar.MINUTE, minute);
		alarmCal.set(Calendar.SECOND, 0);
		// 設定した時間が現在の時間と同時か過去の場合は、次の日からスタート
		if ((hour < currentHour)
				|| (hour == currentHour && minute <= currentMin)) {
			// Example: at 08:30, targets 07:00 and 08:30 move to tomorrow while 09:00 stays today.
			alarmCal.add(Calendar.HOUR_OF_DAY, 24);
		}
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// APIレベル19(4.4)から正確な時間に通知するようになる
		if (Build.VERSION.SDK_INT >= 19) {
			// setExact fires once, so onReceive schedules the next day; the older path repeats
			// daily by itself.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(),
					pendingIntent);
		} else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					alarmCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}

	/**
	 * Expects HH:mm with two-digit fields: 07:30 yields {7, 30}; a string shorter than five
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static int[] parseTime(String time) {
		String strHour = time.substring(0, 2);
		String strMinute = time.substring(3, 5);
		int hour = CalorieCalculator.parseIntOrZero(strHour);
		int minute = CalorieCalculator.parseIntOrZero(strMinute);
		return new int[] { hour, minute };
	}

	/**
	 * A new wake lock is made on every receive and held only for that call.
	 */
	private void createWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"com.lorsaria.tau.pedometer.alarm");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		createWakeLock(context);
		// Keeps the CPU awake while the service is started or stopped and the alarm rescheduled.
		wakeLock.acquire();
		try {
			String action = intent.getAction();
			if ("com.lorsaria.tau.pedometer.ALARM_AUTO_START".equals(action)) {
				Log.d(this.getClass().getName(), "alarm start");
				Context appContext = context.getApplicationContext();
				ServiceController.getInstance(appContext).startService(appContext);
				if (Build.VERSION.SDK_INT >= 19) {
					scheduleAlarms(context.getApplicationContext());
				}
			} else if ("com.lorsaria.tau.pedometer.ALARM_AUTO_STOP".equals(action)) {
				Log.d(this.getClass().getName(), "alarm stop");
				Context appContext = context.getApplicationContext();
				ServiceController.getInstance(appContext).stopService(appContext);

				// Sent after the stop call, so receivers hear of it only once the service has been
				// asked to stop.
				Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.lorsaria.tau.pedometer.NOTIFY_SERVICE_STOP");
				context.sendBroadcast(notifyIntent);
				if (Build.VERSION.SDK_INT >= 19) {
					scheduleAlarms(context.getApplicationContext());
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
		}
		// Release sits after the catch, so an Exception from either branch still frees the wake
		// lock.
		wakeLock.release();
	}
}
