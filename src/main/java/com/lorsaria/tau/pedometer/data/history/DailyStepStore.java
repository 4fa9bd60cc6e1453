/*
 * Reads and writes a single day's table of hourly step counts and walking time, through a
 * TodayWalkDbHelper opened with schema version 2. Every method holds one static lock shared by all
 * instances, and opens and closes its own database handle, so calls from different threads run one
 * at a time. Rows are keyed by millisecond timestamps that differ only in the hour. Reads copy
 * cursor rows in order into a 24-element HourRecord array. exportDay writes a CSV line of date, 24
 * step counts and 24 durations, and importDayLine parses that same shape and passes it to
 * replaceDayHours.
 */
package com.lorsaria.tau.pedometer.data.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorsaria.tau.pedometer.data.TodayWalkDbHelper;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerException;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

import java.io.OutputStream;
import java.util.Calendar;

/*
 * 当日の歩数・歩行時間を保持するテーブルにアクセスするためのクラス
 */
public class DailyStepStore extends StepStoreBase {
	/**
	 * Static, so every DailyStepStore instance shares this one monitor, and each method holds it
	 * while it touches helper or the database.
	 */
	static private final Object	lock	= new Object();

	public DailyStepStore(Context context) {
		synchronized (lock) {
			final int DATABASE_VERSION = 2;
			// helper is inherited from StepStoreBase and is cast back to TodayWalkDbHelper
			// wherever the today-table queries are needed.
			helper = new TodayWalkDbHelper(context, DATABASE_VERSION);
		}
	}

	/*
	 * [更新] 当日の指定時の歩数と歩行時間を更新
	 */
	public boolean saveHour(long hour, long steps, long duration) {
		// The key is the getDayStartMillis time with only the hour of day replaced. The hour
		// should be 0-23, because lenient Calendar turns 24 into 00 of the next day.
		long updateTime = PedometerUtil.getDayStartMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(updateTime);
		// For hour 13 the key becomes the day start with its hour field set to 13, i.e. 13:00
		// local time of the current day.
		calendar.set(Calendar.HOUR_OF_DAY, (int) hour);
		updateTime = calendar.getTimeInMillis();
		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				// If the open fails, nothing is written and false is returned; the result of
				// updateRecord is not checked, so true only means the database opened.
				return false;
			}
			helper.updateRecord(db, updateTime, steps, duration);
			db.close();
		}
		return true;
	}

	/*
	 * [更新] 当日の指定時間の歩数と歩行時間をまとめて更新
	 */
	public boolean replaceDayHours(long updateDate, HourRecord[] result) {
		// This Calendar is first set to the table's earliest timestamp to check the day, then
		// reused to build one key per hour of that day.
		final Calendar calendar = Calendar.getInstance();
		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return false;
			}
			try {
				// All 24 updates share one transaction. Any early return below skips
				// setTransactionSuccessful, so endTransaction in the finally block rolls back and
				// nothing is written.
				db.beginTransaction();
				Cursor cursor = ((TodayWalkDbHelper) helper).queryMinDate(db);
				if (cursor == null) {
					return false;
				}
				cursor.moveToFirst();
				// The minimum timestamp stands for the day the table holds, and exactly one result
				// row is required, otherwise false.
				if (cursor.getCount() != 1) {
					cursor.close();
					return false;
				}
				long minHour = cursor.getLong(0);
				if (!cursor.isClosed()) {
					cursor.close();
				}
				calendar.setTimeInMillis(minHour);
				// updateDate is a DateUtil date number; data for any other day is refused rather
				// than written over the stored day.
				if (updateDate != DateUtil.toDateNumberFromCalendar(calendar)) {
					//指定日とDBの日付が合わない場合
					return false;
				}

				// result needs at least 24 entries; a shorter array throws
				// ArrayIndexOutOfBoundsException out of this method, after the finally block has
				// rolled back.
				for (int hour = 0; hour < 24; hour++) {
					// Only the hour field changes; minutes, seconds and milliseconds stay as they
					// were in the table's earliest timestamp.
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					long updateTime = calendar.getTimeInMillis();
					helper.updateRecord(db, updateTime, result[hour].steps, result[hour].duration);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return true;
	}

	/*
	 * [出力] 当日の歩数と歩行時間のエクスポート
	 */
	public boolean exportDay(OutputStream out, long updateDate) {
		// Any exception, such as PedometerException from getFirstHourTime or IOException from out,
		// is turned into false.
		try {
			synchronized (lock) {
				Calendar calendar = Calendar.getInstance();
				// getFirstHourTime and getTodaySteps take lock again while it is held here; Java
				// monitors are reentrant, so this does not block.
				calendar.setTimeInMillis(this.getFirstHourTime());
				if (DateUtil.toDateNumberFromCalendar(calendar) != updateDate) {
					//テーブルの日付と指定日が異なる場合は出力しない
					return false;
				}
				HourRecord[] result = getTodaySteps();
				long totalSteps = PedometerUtil.sumTotals(result)[0];
				if (totalSteps == 0) {
					//最新のデータで且つ0歩の場合はCSV形式で出力しない
					return true;
				}

				StringBuilder sb = new StringBuilder();
				// The leading newline, then the date, then 24 steps and 24 durations, each after a
				// comma, give the 49 fields that importDayLine and importCsv expect.
				sb.append("\n" + updateDate);
				for (int hour = 0; hour < result.length; hour++) {
					sb.append("," + result[hour].steps);
				}
				for (int hour = 0; hour < result.length; hour++) {
					sb.append("," + result[hour].duration);
				}
				out.write(sb.toString().getBytes());
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public boolean importDayLine(String line) {
		// An empty line is success with nothing written, e.g. the "" that importCsv returns when
		// the CSV had no line for the current day.
		if ("".equals(line)) {
			return true;
		}
		synchronized (lock) {
			String[] splited = line.split(",");
			// Field 0 is the date number, fields 1-24 are hourly steps and fields 25-48 are hourly
			// durations.
			if (splited.length != 49) {
				return false;
			}
			try {
				HourRecord[] hourlyRecords = new HourRecord[24];
				for (int hour = 0; hour < 24; hour++) {
					hourlyRecords[hour] = new HourRecord();
					hourlyRecords[hour].steps = Long.valueOf(splited[hour + 1]);
					hourlyRecords[hour].duration = Long.valueOf(splited[hour + 25]);
				}
				// A non-numeric field throws NumberFormatException before any write, and the catch
				// returns false; replaceDayHours re-enters the same reentrant lock.
				return replaceDayHours(Long.valueOf(splited[0]), hourlyRecords);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Exception", e);
				return false;
			}
		}
	}

	/*
	 * [取得] テーブルの全ての値を取得(当日以外含む)
	 */
	public HourRecord[] getTodaySteps() {
		// Rows of any day are read and placed in slots 0..count-1 in cursor order, not by the hour
		// in their timestamp; slots without a row stay zero.
		final int VALID_HOUR = 24;
		HourRecord[] result = new HourRecord[VALID_HOUR];
		for (int i = 0; i < VALID_HOUR; i++) {
			result[i] = new HourRecord();
		}

		synchronized (lock) {
			// getReadableDatabase is not wrapped in a try, so an open failure surfaces as
			// SQLiteException to the caller.
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = ((TodayWalkDbHelper) helper).queryAll(db);
			if (cursor == null) {
				db.close();
				return result;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count == 0) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				return result;
			}
			for (int hour = 0; hour < count; hour++) {
				result[hour].steps = cursor.getLong(0);
				result[hour].duration = cursor.getLong(1);
				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return result;
	}

	/*
	 * [取得] 当日の指定時間の歩数と歩行時間を取得
	 */
	public HourRecord[] getTodayHours() throws PedometerException {
		// The range runs from the day start to 23:00 of the same day, which is the key of the last
		// hourly row.
		long start = PedometerUtil.getDayStartMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		long end = calendar.getTimeInMillis();

		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = ((TodayWalkDbHelper) helper).queryRange(db, start, end);
			if (cursor == null) {
				db.close();
				// Here a null cursor or an empty range becomes an exception, whereas getTodaySteps
				// returns all zeros for both.
				throw new SQLiteException();
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count == 0) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				throw new PedometerException("本日テーブルが0件");
			}

			final int VALID_HOUR = 24;
			HourRecord[] result = new HourRecord[VALID_HOUR];
			for (int i = 0; i < VALID_HOUR; i++) {
				result[i] = new HourRecord();
			}
			for (int hour = 0; hour < count; hour++) {
				result[hour].steps = cursor.getLong(0);
				result[hour].duration = cursor.getLong(1);
				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			return result;
		}
	}

	/*
	 * [初期化] テーブルの全ての値を初期化
	 */
	public boolean clearHourly() {
		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "SQLiteException", e);
				return false;
			}
			try {
				// Clearing and inserting the placeholder rows share one transaction, so if either
				// throws, both are rolled back and the old rows stay.
				db.beginTransaction();
				helper.clearAll(db);
				((TodayWalkDbHelper)helper).insertDayPlaceholders(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}

			return true;
		}
	}

	/*
	 * [取得] テーブルに存在する最小の時間を取得
	 */
	public long getFirstHourTime() throws PedometerException {
		// -1 is never returned: every path that does not read a row throws first.
		long retVal = -1;

		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = ((TodayWalkDbHelper) helper).queryMinDate(db);
			if (cursor == null) {
				db.close();
				throw new SQLiteException();
			}
			cursor.moveToFirst();
			// Zero or several rows throw PedometerException; exportDay catches it and returns
			// false.
			if (cursor.getCount() != 1) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				throw new PedometerException("最小時間が1件以外");
			}
			retVal = cursor.getLong(0);
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return retVal;
	}
}
