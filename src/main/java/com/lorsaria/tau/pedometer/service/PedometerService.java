/*
 * Background service that counts steps and keeps per-hour and per-day step and walking-time
 * records. onCreate seeds a PedometerListener with today's totals, reads sensor and power
 * settings, optionally takes a wake lock and goes foreground, then schedules an hourly broadcast
 * and registers ServiceCommandReceiver for it and for screen and command actions. checkDayChange,
 * also run on destroy, saves hour records or, on a new date, rolls the day into the daily store
 * and resets the counter. The fields hourOfDay and dayOfMonth record the last hour and day handled
 * and decide which save runs.
 */
package com.lorsaria.tau.pedometer.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerListener;
import com.lorsaria.tau.pedometer.util.PedometerUtil;
import com.lorsaria.tau.pedometer.util.StepSensor;

import java.util.Calendar;

public class PedometerService extends Service {

	private StepSensor pedometer;
	PedometerListener listener;

	private PowerManager.WakeLock wakeLock;
	/**
	 * Created with this service and registered in onCreate for the hourly, screen and command
	 * actions; onDestroy unregisters it.
	 */
	private BroadcastReceiver screenReceiver = new ServiceCommandReceiver(PedometerService.this);

	/**
	 * Hour and date last handled; set when the hourly alarm is scheduled and advanced only after a
	 * successful save.
	 */
	private int hourOfDay;
	private int dayOfMonth;

	/**
	 * When true, updateForeground runs the service in the foreground with a notification; read
	 * from high_priority.
	 */
	boolean highPriority;

	int deviceLock;

	private void startListener(long walkCount, long duration,
			boolean saveWakelock, boolean saveBattery, int sensitivity, boolean sleep, boolean autoCorrect, int sleepLimit) {
		listener = new PedometerListener(this, walkCount, duration);
		listener.initSettings(saveWakelock, saveBattery, sensitivity, sleep, autoCorrect, sleepLimit);
	}

	/**
	 * Stores the steps and time of one hour as the day's counter minus what the store holds
	 * through the hour before. Example: a counter of 1200 with 1000 stored through hour 9 saves
	 * 200 for hour 10. If the store already exceeds the counter, it logs and returns false; a
	 * duration behind the store is saved as 0.
	 */
	private boolean saveHourRecord(int currentHour) {
		boolean result = false;
		long[] counts = getWalkCounts();
		long walkCount = counts[0];
		long duration = counts[1];
		long[] dbCount = PedometerUtil.getTotalsUpToHour(this, currentHour - 1);
		if (dbCount[0] > walkCount) {
			Log.e(this.getClass().getName(), "dbCount:" + dbCount[0] + ",walkCount:" + String.valueOf(walkCount));
		} else {
			long dbDiff = duration - dbCount[1];
			long saveDuration = (dbCount[1] > duration) ? 0
					: dbDiff;
			long saveWalkCount = walkCount - dbCount[0];
			DailyStepStore stepStore = new DailyStepStore(this);

			stepStore.saveHour(currentHour, saveWalkCount, saveDuration);
			result = true;
		}

		return result;
	}

	final void createWakeLock() {
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"com.lorsaria.tau.pedometer.sensor");
	}

	/**
	 * First run is the next top of the hour, then every 3600000 ms (one hour): at 14:37 it fires
	 * at 15:00, 16:00 and so on. Request code 0 and the action must match the cancel in onDestroy.
	 */
	private void scheduleHourlyAlarm() {
		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		dayOfMonth = cal.get(Calendar.DATE);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.MINUTE, 60);
		alarmManager
				.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 3600000,
						pendingIntent);
	}

	/**
	 * Hours 0 to 22 come from the store, and whatever today's counter exceeds their sum goes into
	 * hour 23. For example, a counter of 5000 against a stored sum of 4800 gives hour 23 a value
	 * of 200. The store must return at least 24 hours. It returns false when the day could not be
	 * read or saved, so the hourly store and the counters keep their steps for the next try.
	 */
	private boolean saveHourlyRecords() {
		boolean result = true;
		try {
			long[] counts = getWalkCounts();
			DailyStepStore stepStore = new DailyStepStore(this);
			HourRecord[] hourlySteps = stepStore.getTodaySteps();
			long dbWalkCount = 0;
			long dbDuration = 0;
			for (int i = 0; i < hourlySteps.length && i <= 22; i++) {
				dbWalkCount += hourlySteps[i].steps;
				dbDuration += hourlySteps[i].duration;
			}

			if (counts[0] > dbWalkCount) {
				hourlySteps[23].steps = counts[0] - dbWalkCount;
			}
			if (counts[1] > dbDuration) {
				hourlySteps[23].duration = counts[1] - dbDuration;
			}

			long dateTime = stepStore.getFirstHourTime();

			// A day with no steps in the counter or in hours 0 to 22 is not written, yet result
			// stays true so the hourly store is still cleared.
			if(counts[0] != 0 || dbWalkCount != 0){
				StepRecordStore recordStore = new StepRecordStore(this);
				result = recordStore.saveDay(dateTime, hourlySteps);
			}
			if (result) {
				stepStore.clearHourly();
			}
		} catch (Exception e) {
			Log.e("PedometerUtil", e.getMessage());
			result = false;
		}
		return result;
	}

	@SuppressLint("NewApi")
	final void updateForeground() {
		// Both branches post under id 1564, so a later call replaces the same notification;
		// turning highPriority off and calling again removes it with stopForeground(true).
		if (highPriority) {
			if (Build.VERSION.SDK_INT >= 21) {
				Notification.Builder builder = new Notification.Builder(this);
				builder.setContentTitle(getResources().getString(
						R.string.app_name));
				builder.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class), 0));
				// From API 21 the notification is hidden on the lock screen and tinted with the
				// app color.
				builder.setVisibility(Notification.VISIBILITY_SECRET);
				builder.setColor(getResources().getColor(
						R.color.notificationBackground));
				builder.setSmallIcon(R.drawable.ic_stat_notify);
				builder.setAutoCancel(false);
				builder.setWhen(System.currentTimeMillis());
				startForeground(1564,
						builder.build());
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						this);
				builder.setContentTitle(getResources().getString(R.string.app_name));
				builder.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class), 0));
				builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setAutoCancel(false);
				builder.setWhen(System.currentTimeMillis());
				startForeground(1564,
						builder.build());
			}
		} else {
			stopForeground(true);
		}
	}

	public void startPedometer() {
		pedometer.start();
	}

	/**
	 * Synchronized on the service, so only one caller at a time saves and updates the hour and day
	 * fields.
	 */
	public synchronized void checkDayChange(boolean isHourly) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int dayOfMonth = cal.get(Calendar.DATE);
		int currentHour = hourOfDay;
		// On the hourly run the hour that just ended is saved: a run at 15:00 saves hour 14.
		if (isHourly) {
			cal.add(Calendar.HOUR_OF_DAY, -1);
			currentHour = cal.get(Calendar.HOUR_OF_DAY);
		}

		// A new date saves the whole day, zeroes the counter and broadcasts UPDATE_DAY_WALK_COUNT;
		// on failure the fields stay unchanged so the next call tries again. An hourly run at
		// 00:00 on a new date lands here, and the counter's remainder goes into hour 23.
		if (this.dayOfMonth != dayOfMonth) {
			boolean result = saveHourlyRecords();
			if (result) {
				this.hourOfDay = hourOfDay;
				this.dayOfMonth = dayOfMonth;
				listener.setWalkCount(0, 0);
				Intent intent = new Intent();
				intent.setAction("com.lorsaria.tau.pedometer.UPDATE_DAY_WALK_COUNT");
				sendBroadcast(intent);
			}
		} else if (this.hourOfDay <= hourOfDay) {
			boolean result = saveHourRecord(currentHour);
			if (result) {
				this.hourOfDay = hourOfDay;
			}
		}
	}

	public void configureListener(boolean saveWakelock, boolean saveBattery,
			int sensitivity, boolean sleep, boolean autoCorrect, int sleepLimit) {
		listener.changeSettings(saveWakelock, saveBattery, sensitivity, sleep, autoCorrect, sleepLimit);
	}

	/**
	 * Wake locks are reference counted by default, so the isHeld checks keep at most one hold and
	 * let one release free it.
	 */
	public void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void pausePedometer() {
		pedometer.pause();
	}

	public void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public long[] getWalkCounts() {
		return listener.getWalkCounts();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(this.getClass().getName(), "onBind");
		PedometerBinder binder = new PedometerBinder(this);
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(this.getClass().getName(), "onCreate start");
		pedometer = new StepSensor(this);
		startPedometer();

		// Today's totals seed the listener so a restarted service keeps counting from them.
		long[] counts = PedometerUtil.getCurrentTotals(this);
		long walkCount = counts[0];
		long duration = counts[1];

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean saveBattery = settings.getBoolean("energy_saving", false);
		boolean saveWakelock = settings.getBoolean("hardware_saving", false);
		int sensitivity;
		// Energy saving picks its own sensitivity key; both default to 50.
		if(saveBattery){
			sensitivity = CalorieCalculator.parseIntOrZero(settings.getString("sensitivity_saving", "50"));
		}else{
			sensitivity = CalorieCalculator.parseIntOrZero(settings.getString("sensitivity", "50"));
		}
		boolean sleep = settings.getBoolean("sleep", false);
		int sleepLimit = settings.getInt("sleep_max_interval", 20);
		boolean autoCorrect = settings.getBoolean("sleep_correction", true);

		this.deviceLock = settings.getInt("device_lock", 1);
		createWakeLock();
		// With hardware_saving on, no wake lock is held from here.
		if (!saveWakelock) {
			acquireWakeLock();
		}
		highPriority = settings.getBoolean("high_priority", true);

		if (highPriority) {
			updateForeground();
		}
		startListener(walkCount, duration, saveWakelock, saveBattery,
				sensitivity, sleep, autoCorrect, sleepLimit);
		scheduleHourlyAlarm();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT");
		intentFilter.addAction("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE");
		intentFilter.addAction("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT");
		intentFilter.addAction("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
		registerReceiver(screenReceiver, intentFilter);

		// COMPLETE_SERVICE_START goes out only after the receiver is registered, so commands sent
		// in reply can be received.
		Intent intent = new Intent();
		intent.setAction("com.lorsaria.tau.pedometer.COMPLETE_SERVICE_START");
		sendBroadcast(intent);

		pausePedometer();
		Log.d(this.getClass().getName(), "onCreate end");
	}

	@Override
	public void onDestroy() {
		// Restarts the sensor and saves the current hour through checkDayChange before the
		// receiver and alarm are torn down.
		startPedometer();
		checkDayChange(false);
		unregisterReceiver(screenReceiver);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Must match the hourly PendingIntent by action and request code for cancel to remove it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		listener.stopSensing();
		pausePedometer();
		releaseWakeLock();
		if (highPriority) {
			// Clearing the flag first makes updateForeground take its stopForeground branch.
			highPriority = false;
			updateForeground();
		}
		Log.d(this.getClass().getName(), "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// サービスが強制終了させられた場合、再起動する
		return START_STICKY;
	}
}
