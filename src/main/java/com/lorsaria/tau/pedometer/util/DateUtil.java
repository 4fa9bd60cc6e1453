package com.lorsaria.tau.pedometer.util;

import java.util.Calendar;

public class DateUtil {
	
	
	/**
	 * 日付から日付数値に変換する
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @return 日付数値
	 */
	public static long toDateNumber(int year, int month, int day) {
		// Packs a date as YYYYMMDD, e.g. month 4, day 5 ends in 0405. Month is 1-based here.
		return (long) (year * 10000) + month * 100 + day; 
	}
	
	public static long toMonthStart(long date) {
		// Keeps year and month and sets the day to 01.
		return date / 100 * 100  + 1;
	}
	
	/**
	 * カレンダー時間から日付数値を取得する
	 * @param calendar 
	 * @return 日付数値
	 */
	public static long toDateNumberFromCalendar(Calendar calendar) {
		// Calendar.MONTH is zero-based, hence the +1.
		return (long) (calendar.get(Calendar.YEAR) * 10000) + 
				(calendar.get(Calendar.MONTH) + 1) * 100 +
				calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 同じ月かどうかを確認する
	 * @param date1 日付1
	 * @param date2 日付2
	 * @return 同じ月の場合にtrue
	 */
	public static boolean isSameMonth(long date1, long date2) {
		// Compares the YYYYMM part only.
		return date1 / 100 == date2 / 100;
	}
	
	/**
	 * カレンダーから日時のIDを生成する
	 * @param calendar 時間情報
	 * @return ID
	 */
	public static String toDateTimeKey(Calendar calendar) {
		//日部分
		String dateString = String.valueOf(toDateNumberFromCalendar(calendar));
		//時間部分
		long timeKey = (long) (calendar.get(Calendar.HOUR_OF_DAY) * 10000) +
				(calendar.get(Calendar.MINUTE) * 100) +
				calendar.get(Calendar.SECOND);
		// The time part is not zero-padded, so 09:05:03 becomes 90503 and midnight becomes 0. Key
		// length therefore varies with the hour.
		return dateString + String.valueOf(timeKey);
	}
	
	/**
	 * Inverse of toDateNumber, returning {year, month, day}.
	 */
	public static int[] splitDate(long dateNum) {
		int year = (int) (dateNum / 10000);
		int month = (int) (dateNum % 10000 / 100);
		int date = (int) (dateNum % 100);
		return new int[]{year, month, date};
	}
}
