/*
 * Keeps the multi-day hourly history in a DailyWalkDbHelper database opened with schema version 1.
 * It saves, replaces and deletes whole days, imports and exports CSV, and builds day, week and
 * month arrays of HourRecord. Days are identified by DateUtil date numbers and normally stored as
 * 24 hour rows, although getDaySteps and replaceDay also accept 48 rows for one date. Every method
 * holds a static lock shared by all instances and opens and closes its own handle. The CSV line
 * (date, 24 steps, 24 durations) is the one DailyStepStore writes and reads, and importCsv returns
 * the current day's line to the caller instead of storing it.
 */
package com.lorsaria.tau.pedometer.data.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorsaria.tau.pedometer.data.DailyWalkDbHelper;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.DateUtil;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class StepRecordStore {

	static private final Object	lock	= new Object();
	private DailyWalkDbHelper	helper;

	public StepRecordStore(Context context) {
		synchronized (lock) {
			final int DATABASE_VERSION = 1;
			helper = new DailyWalkDbHelper(context, DATABASE_VERSION);
		}
	}

	/**
	 * Returns null if the database cannot be opened or any line fails to parse, the raw line for
	 * updateDate if one is found, and "" otherwise.
	 */
	public String importCsv(BufferedReader reader, long updateDate) {
		synchronized (lock) {
			String todayLine = null;

			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return todayLine;
			}

			try {
				// トランザクション開始
				db.beginTransaction();

				// テーブルを一度リセット
				helper.deleteBefore(db, Long.MAX_VALUE);

				String line;
				while ((line = reader.readLine()) != null) {
					String[] splited = line.split(",");
					// Lines with any other field count are skipped silently, including the empty
					// first line that exportCsv's leading newline produces.
					if (splited.length == 49) {
						long date = Long.valueOf(splited[0]);
						// If several lines carry updateDate, the last one read is returned.
						if (date == updateDate) {
							//最新日なら取り込まず、その行を返す
							todayLine = line;
							continue;
						}
						for (int hour = 0; hour < 24; hour++) {
							long steps = Long.valueOf(splited[hour + 1]);
							long duration = Long.valueOf(splited[hour + 25]);
							helper.insertHour(db, date, hour, steps, duration);
						}
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// A malformed number lands here; null is returned and endTransaction undoes the
				// deletion and all inserts.
				Log.e(this.getClass().getName(), "Exception", e);
				return null;
			} finally {
				// トランザクション終了
				db.endTransaction();
				db.close();
			}
			return todayLine == null ? "" : todayLine;
		}
	}

	/**
	 * Collects column 0 of queryDayDates in cursor order as boxed Long values in a raw ArrayList;
	 * a null cursor gives an empty list.
	 */
	public ArrayList getDayTimestamps() {
		synchronized (lock) {
			ArrayList result = new ArrayList();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.queryDayDates(db);
			if (cursor == null) {
				db.close();
				return result;
			}
			cursor.moveToFirst();
			int size = cursor.getCount();
			for (int i = 0; i < size; i++) {
				long timestamp = cursor.getLong(0);
				result.add(timestamp);
				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return result;
		}
	}

	/**
	 * Any open failure is only logged; the caller gets no signal.
	 */
	public void deleteRecords(long date) {

		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return;
			}
			helper.deleteDay(db, date);
			db.close();
		}
	}

	/**
	 * updateTime in milliseconds is turned into a date number here. Only a 24-element array is
	 * written; any other length returns false without opening the database. Unlike replaceDay, no
	 * existing rows for the date are deleted first.
	 */
	public boolean saveDay(long updateTime, HourRecord[] result) {
		synchronized (lock) {
			boolean saved = false;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(updateTime);
			long updateDate = DateUtil.toDateNumberFromCalendar(calendar);
			if (24 == result.length) {
				SQLiteDatabase db = null;
				try {
					db = helper.getWritableDatabase();
				} catch (SQLiteException e) {
					Log.e(this.getClass().getName(), "SQLiteException", e);
					return saved;
				}
				try {
					// トランザクション開始
					db.beginTransaction();

					for (int hour = 0; hour < 24; hour++) {
						helper.insertHour(db, updateDate, hour, result[hour].steps, result[hour].duration);
					}

					db.setTransactionSuccessful();
					saved = true;
				} finally {
					// トランザクション終了
					db.endTransaction();
					db.close();
				}
			}
			return saved;
		}
	}

	/**
	 * Rows (date, hour, steps, duration) are grouped into one line per date; a change of date
	 * flushes the collected line, so each date's rows must arrive together in the cursor.
	 */
	public boolean exportCsv(OutputStream out) {
		synchronized (lock) {
			boolean success = true;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.queryHourlyRows(db);
			if (cursor == null) {
				db.close();
				return false;
			}

			cursor.moveToFirst();
			StringBuilder stepsStringBuilder = new StringBuilder();
			StringBuilder durationStringBuilder = new StringBuilder();
			// previousDate starts at -1, so the first row changes the date without flushing;
			// currentDate stays 0 only for an empty cursor, which skips the final flush.
			long previousDate = -1;
			long currentDate = 0;
			final int HOUR = 24;
			HourRecord[] result = new HourRecord[HOUR];
			for (int i = 0; i < HOUR; i++) {
				result[i] = new HourRecord();
			}

			try {
				while (!cursor.isAfterLast()) {
					currentDate = cursor.getLong(0);
					if (currentDate != previousDate) {
						if (previousDate > 0) {
							StringBuilder sb = new StringBuilder();
							// Each line is written in three pieces: newline and date, then
							// ",steps" times 24, then ",duration" times 24, which gives the 49
							// fields importCsv reads.
							sb.append("\n").append(previousDate);
							out.write(sb.toString().getBytes());
							for (int i = 0; i < HOUR; i++) {
								stepsStringBuilder.append("," + result[i].steps);
								durationStringBuilder.append("," + result[i].duration);
								// Slots are zeroed after being written so the next date starts
								// from clean totals.
								result[i].steps = 0;
								result[i].duration = 0;
							}
							out.write(stepsStringBuilder.toString().getBytes());
							out.write(durationStringBuilder.toString().getBytes());
							stepsStringBuilder = new StringBuilder();
							durationStringBuilder = new StringBuilder();
						}
						previousDate = currentDate;
					}
					// Values are added, not assigned, so rows with the same date and hour are
					// summed; e.g. 100 and 40 steps at hour 8 export as 140. hour must be 0-23.
					int hour = (int) cursor.getLong(1);
					result[hour].steps += cursor.getLong(2);
					result[hour].duration += cursor.getLong(3);
					cursor.moveToNext();
				}
				// Flushes the last date, which the loop never reaches because no later date change
				// follows it.
				if (currentDate != 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("\n").append(currentDate);
					out.write(sb.toString().getBytes());
					for (int i = 0; i < HOUR; i++) {
						stepsStringBuilder.append("," + result[i].steps);
						durationStringBuilder.append("," + result[i].duration);
					}
					out.write(stepsStringBuilder.toString().getBytes());
					out.write(durationStringBuilder.toString().getBytes());
				}
			} catch (Exception e) {
				// An exception stops the export at that point and returns false; the cursor and
				// database are still closed below.
				Log.e(this.getClass().getName(), "IOException", e);
				success = false;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return success;
		}
	}

	public HourRecord[] getMonthSteps(int year, int month) {
		synchronized (lock) {
			// Day 31 is used as the upper bound for every month, and slot i expects the date
			// number start + i.
			long start = DateUtil.toDateNumber(year, month, 1);
			long end = DateUtil.toDateNumber(year, month, 31);

			int[] date = DateUtil.splitDate(start);
			Calendar calendar = Calendar.getInstance();
			calendar.set(date[0], date[1] - 1, date[2]);
			// The array length is the real length of the month, e.g. 30 for April, so shorter
			// months get fewer slots.
			final int VALID_DAY = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			HourRecord[] result = new HourRecord[VALID_DAY];
			for (int i = 0; i < VALID_DAY; i++) {
				result[i] = new HourRecord();
			}

			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.queryRange(db, start, end);
			if (cursor == null) {
				db.close();
				return result;
			}

			try {
				cursor.moveToFirst();
				// Merge walk: a matching row fills slot i and advances the cursor; an earlier row
				// is skipped and i-- retries the same slot; a later row leaves slot i at zero.
				for (int i = 0; i < VALID_DAY && !cursor.isAfterLast(); i++) {
					if (cursor.getLong(0) == i + start) {
						result[i].steps = cursor.getLong(1);
						result[i].duration = cursor.getLong(2);
						cursor.moveToNext();
					} else if (cursor.getLong(0) < i + start) {
						cursor.moveToNext();
						i--;
					}
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
			}
			return result;
		}
	}

	/**
	 * Fills 7 slots with the same merge walk as getMonthSteps, but the expected date comes from a
	 * Calendar, so it carries correctly across month and year ends.
	 */
	public HourRecord[] getWeekSteps(long start, long end) {
		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			final int DAY = 7;
			HourRecord[] result = new HourRecord[DAY];
			for (int i = 0; i < DAY; i++) {
				result[i] = new HourRecord();
			}

			Cursor cursor = helper.queryRange(db, start, end);
			if (cursor == null) {
				db.close();
				return result;
			}

			try {
				int[] date = DateUtil.splitDate(start);
				Calendar calendar = Calendar.getInstance();
				calendar.set(date[0], date[1] - 1, date[2]);
				cursor.moveToFirst();
				for (int i = 0; i < DAY && !cursor.isAfterLast(); i++) {
					long current = cursor.getLong(0);
					// The expected date for slot i is start advanced by one day per loop pass.
					long toCompare = DateUtil.toDateNumberFromCalendar(calendar);

					if (current == toCompare) {
						result[i].steps = cursor.getLong(1);
						result[i].duration = cursor.getLong(2);
						cursor.moveToNext();
					} else if (current < toCompare) {
						cursor.moveToNext();
						i--;
					}

					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
			}
			return result;
		}
	}

	public HourRecord[] getDaySteps(long updateDate, boolean join) {
		synchronized (lock) {
			HourRecord[] result = new HourRecord[24];
			for (int i = 0; i < 24; i++) {
				result[i] = new HourRecord();
			}

			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.queryDayRows(db, updateDate);
			if (cursor == null) {
				db.close();
				return result;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			// Only 24 or 48 rows for the date are read; any other count returns all zeros.
			if (count != 24 && count != 48) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				return result;
			}

			for (int hour = 0; hour < count && !cursor.isAfterLast(); hour++) {
				result[hour].steps = cursor.getLong(0);
				result[hour].duration = cursor.getLong(1);
				cursor.moveToNext();

				// With 48 rows each slot takes two consecutive rows: the first is stored, and with
				// join true the second is added, e.g. 300 plus 120 steps gives 420; with join
				// false the second is skipped.
				if (count == 48) {
					//48件あるときは加算する
					if (join == true) {
						result[hour].steps += cursor.getLong(0);
						result[hour].duration += cursor.getLong(1);
					}
					cursor.moveToNext();
				}
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return result;
		}
	}

	/**
	 * querySums gives one row of (total steps, total walking time), so this is the walking time
	 * per step. The division truncates, for example 10000 ms over 3 steps gives 3333. Zero steps
	 * give 0.
	 */
	public long getMonthlyAverage(int year, int month) {
		long start = DateUtil.toDateNumber(year, month, 1);
		long end = DateUtil.toDateNumber(year, month, 31);
		long result = 0;
		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.querySums(db, start, end);
			if (cursor == null) {
				db.close();
				return result;
			}
			cursor.moveToFirst();
			int size = cursor.getCount();
			// An empty or multi-row sum result returns 0.
			if (size != 1) {
				db.close();
				return result;
			}
			long totalSteps = cursor.getLong(0);
			long totalTime = cursor.getLong(1);
			result = totalSteps == 0 ? 0 : totalTime / totalSteps;
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return result;
		}
	}

	/**
	 * Works like getDayTimestamps, but collects the dates from queryAllDates.
	 */
	public ArrayList getMonthTimestamps() {
		synchronized (lock) {
			ArrayList timestamps = new ArrayList();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = helper.queryAllDates(db);
			if (cursor == null) {
				db.close();
				return timestamps;
			}
			cursor.moveToFirst();
			int size = cursor.getCount();
			for (int i = 0; i < size; i++) {
				long timestamp = cursor.getLong(0);
				timestamps.add(timestamp);
				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return timestamps;
		}
	}

	/**
	 * updateTime is passed unchanged to queryDayRows, deleteDay and insertHour as the date key;
	 * any array length other than 24 returns false before the database is opened.
	 */
	public boolean replaceDay(long updateTime, HourRecord[] hourlyRecords) {
		synchronized (lock) {
			if (24 != hourlyRecords.length) {
				return false;
			}
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return false;
			}
			int invalid = 0;

			try {
				db.beginTransaction();

				// The existing row count decides: 0 inserts, 1, 24 or 48 deletes then inserts, and
				// any other count writes nothing and makes the result false.
				Cursor cursor = helper.queryDayRows(db, updateTime);
				if (cursor != null) {
					cursor.moveToFirst();
					int count = cursor.getCount();
					if (!cursor.isClosed()) {
						cursor.close();
					}

					if (count == 0) {
						//データ無し
						for (int hour = 0; hour < 24; hour++) {
							helper.insertHour(db, updateTime, hour, hourlyRecords[hour].steps, hourlyRecords[hour].duration);
						}
					} else if (count == 1 || count == 24 || count == 48) {
						//既存データを削除してから挿入する
						helper.deleteDay(db, updateTime);
						for (int hour = 0; hour < 24; hour++) {
							helper.insertHour(db, updateTime, hour, hourlyRecords[hour].steps, hourlyRecords[hour].duration);
						}
					} else {
						//不正データ
						invalid = 1;
					}
				}
				//コミット
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
			return invalid == 0;
		}
	}

	/**
	 * Hands row cleanup to the helper under the lock; if the open fails, this is only logged.
	 */
	public void resetInvalidRows() {
		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return;
			}
			helper.resetInvalidRows(db);
			db.close();
		}
	}
}
