/*
 * Converts between date strings and Unix times in seconds, and formats timestamps for display. The
 * parsers return 0 for empty or "0" input and turn parse errors into a RuntimeException. The
 * formatTimeForStrAndZoneOffset wrappers catch that exception and map it to 0, and they divide
 * milliseconds by 1000. The formatting methods take seconds, multiply by 1000 and format in the
 * device's default time zone and locale.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valnotor.machat.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	public static void getTimeZoneName(int timeZoneOffset) {
		int hours = timeZoneOffset/1000/60/60;
	}
	/**
	 * 
	 * @param load_time
	 * @return  returns millisecond time
	 */
	private static long showTimeToLoadTime(String load_time) {
		long millTime = 0;
		if (TextUtils.isEmpty(load_time)||"0".equals(load_time)) {
			return millTime;
		}
		// The pattern uses the default locale, so the month abbreviation must match that language;
		// the default zone's raw offset is added so local midnight maps to UTC midnight of the
		// same date, ignoring daylight saving.
		SimpleDateFormat formatter = new SimpleDateFormat ("MMM,dd,yyyy");
		try {
			Date date = formatter.parse(load_time);
			millTime = date.getTime() + TimeZone.getDefault().getRawOffset();
		} catch (ParseException e) {
			e.printStackTrace();
			throw new RuntimeException("输入的时间格式不对");
		}
		return millTime;
	}
	
	/**
	 * 
	 * @param load_time  
	 * @param format : "yyyy-MM-dd-HH-mm"
	 * @return
	 */
	public static long showTimeToLoadTime(String load_time,String format) {
		long millTime = 0;
		if (TextUtils.isEmpty(load_time)||"0".equals(load_time)) {
			return millTime;
		}
		// No offset is added here, so the result is the instant of that wall-clock time in the
		// default zone; with "yyyy-MM-dd-HH-mm" it reverses getTimeStringForAstrolabe.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		try {
			Date date = formatter.parse(load_time);
			millTime = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			throw new RuntimeException("输入的时间格式不对");
		}
		return millTime;
	}
	
	public static long formatTimeForStrAndZoneOffset(String dateString) {
		long dateTime;
		long millisecond;
		try {
			millisecond = showTimeToLoadTime(dateString);
			// Milliseconds become whole seconds, and any failure, including the parse error
			// rethrown above, yields 0.
			dateTime = millisecond/1000;
		} catch (Exception e) {
			dateTime = 0;
		}
		return dateTime;
	}
	
	public static long formatTimeForStrAndZoneOffset(String dateString,String format) {
		long dateTime;
		long millisecond;
		try {
			millisecond = showTimeToLoadTime(dateString,format);
			dateTime = millisecond/1000;
		} catch (Exception e) {
			dateTime = 0;
		}
		return dateTime;
	}
	
	public static int getMillForHHmm(String dateString) {
		int dateTime;
		if (TextUtils.isEmpty(dateString)) {
			return 0;
		}
		try {
			long millisecond;
			// KK is hour 0-11 with an AM/PM marker parsed in the default locale, and the missing
			// date defaults to 1 January 1970; adding the raw offset gives seconds since midnight,
			// e.g. "01:30 PM" gives 13*3600+30*60 = 48600 when the zone's 1970 offset equals its
			// raw offset.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("KK:mm a");
			Date date;
			
			
			try {
				date = dateFormat.parse(dateString);
				
				millisecond = date.getTime()/1000 + TimeZone.getDefault().getRawOffset()/1000;
				
			} catch (ParseException e) {
				e.printStackTrace();
				throw new RuntimeException("输入的时间格式不对");
			}
			// A value outside int range makes valueOf throw, and the outer catch then returns 0.
			dateTime = Integer.valueOf(""+millisecond);
		} catch (Exception e) {
			dateTime = 0;
		}
	
		return dateTime;
	}
	
	public static String getTimeStringForAstrolabe(long stamp) {
		stamp *= 1000;
		String time = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		try {
			time = format.format(new Date(stamp));
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback text for a timestamp that cannot be formatted, in the same pattern as
			// normal output.
			time = "1970-01-01-00-00";
		}
		return time;
	}
	/**
	 * 传入一个时间戳并按照与当前时间的对比返回相应的时间格式字符串
	 * @param context 上下文
	 * @param stamp 时间戳
	 * @return 时间戳所对应时间的字符串
	 */
	public static String getTimeStringForUnix(Context context,long stamp) {
		
		String time = "";
		try {
			stamp *= 1000;
			
			long currentTime = System.currentTimeMillis();
			
			// Buckets by elapsed time: under a minute, minutes, hours, under two days as
			// yesterday, otherwise a date; e.g. 5,400,000 ms elapsed is 90 minutes, so the hour
			// branch prints 1. A future stamp gives a negative difference and lands in the first
			// bucket.
			if (currentTime - stamp < 1000 * 60) {
				time = context.getResources().getString(R.string.time_just_now);
			} else if (currentTime - stamp < 1000 * 60 * 60) {
				time = (currentTime - stamp) / (1000 * 60) + context.getResources().getString(R.string.time_minute) + " " + context.getResources().getString(R.string.time_before);
			} else if (currentTime - stamp < 1000 * 60 * 60 * 24) {
				time = (currentTime - stamp) / (1000 * 60) / 60 + context.getResources().getString(R.string.time_hour) + " " + context.getResources().getString(R.string.time_before);
			} else if (currentTime - stamp < 1000 * 60 * 60 * 24 * 2) {
				time = context.getResources().getString(R.string.time_yesterday);
			} else {
				Date date = new Date(stamp);

				String locale = Locale.getDefault().getLanguage();
				SimpleDateFormat format;
				String reg = "MMM dd,yyyy";
				try {
					// Chinese locales get a year-month-day pattern; every other language uses the
					// abbreviated month form.
					if ("zh".equals(locale.toLowerCase())) {
						reg = "yyyy年MM月dd日";
					}
				} catch (Exception e) {
					
				}
				format = new SimpleDateFormat(reg);
				time = format.format(date);
			}
		} catch (Exception e) {
			
		}
		// Stays the empty string if anything above throws, since the outer catch does nothing.
		return time;
	}
}
