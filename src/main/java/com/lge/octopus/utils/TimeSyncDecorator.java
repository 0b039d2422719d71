package com.lge.octopus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Turns a 3-byte control code into a 13-byte code that carries the local time.
 */
public class TimeSyncDecorator {

	private static final String TAG = TimeSyncDecorator.class.getSimpleName();
	private static final int CONTROL_CODE_ORG_LENGTH = 3;
	private static final int CONTROL_CODE_TIME_SYNC_LENGTH = 13;

	/**
	 * @param orgControlCode : [0]domain code, [1]product code, [2]control code
	 * @return byte[] control code with the current time appended
	 */
	public static byte[] addTimeSyncBytes(byte[] orgControlCode) {
		// Any length other than 3 returns the input unchanged, so callers get back either 3 or 13
		// bytes.
		if (orgControlCode.length != CONTROL_CODE_ORG_LENGTH) {
			Logging.e(TAG, "addTimeSyncBytes() : controlCode length is not " + CONTROL_CODE_ORG_LENGTH + ", length= " + orgControlCode.length);
			return orgControlCode;
		}
		byte[] controlCode = new byte[CONTROL_CODE_TIME_SYNC_LENGTH];
		// Locale.US keeps the digits ASCII for the parseInt calls; ZZZZZ gives an offset such as
		// "+09:00" on Android, "+0900" on a desktop JVM.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmssZZZZZ", Locale.US);

		String strNow = sdf.format(new Date());
		byte[] byteNow = strNow.getBytes();
		Logging.e(TAG, "addTimeSyncBytes() : - strNow = " + strNow  + ", byteNow.length = " + byteNow.length);
		// For a time token "093005+09:00": hour 9, minute 30, second 5, sign '+', then offset
		// hours 9 and minutes 0.
		StringTokenizer st = new StringTokenizer(strNow, " ");
		String ymd = st.nextToken();
		String time = st.nextToken();
		// The year is split into two values below 100, such as 20 and 24, so each one fits in a
		// byte.
		String year1 = ymd.substring(0, 2);
		String year2 = ymd.substring(2, 4);
		String month = ymd.substring(4, 6);
		String day = ymd.substring(6, 8);
		String hour = time.substring(0, 2);
		String minute = time.substring(2, 4);
		String second = time.substring(4, 6);
		String zone1 = time.substring(6, 7);
		String zone2 = time.substring(7, 9);
		// The offset minutes are the last two characters, after the colon where there is one.
		String zone3 = time.substring(time.length() - 2);
		int num_year1 = Integer.parseInt(year1);
		int num_year2 = Integer.parseInt(year2);
		int num_month = Integer.parseInt(month);
		int num_day = Integer.parseInt(day);
		int num_hour = Integer.parseInt(hour);
		int num_minute = Integer.parseInt(minute);
		int num_second = Integer.parseInt(second);
		byte[] byte_zone1 = zone1.getBytes();
		int num_zone2 = Integer.parseInt(zone2);
		int num_zone3 = Integer.parseInt(zone3);

		int pos =0;
		/*
		 * 0 : domain code
		 * 1 : product code
		 * 2 : control code
		 */
		controlCode[pos++] = orgControlCode[0];		// domain code
		controlCode[pos++] = orgControlCode[1];		// product code
		controlCode[pos++] = orgControlCode[2];		// control code
		controlCode[pos++] = (byte) num_year1;
		controlCode[pos++] = (byte) num_year2;
		controlCode[pos++] = (byte) num_month;
		controlCode[pos++] = (byte) num_day;
		controlCode[pos++] = (byte) num_hour;
		controlCode[pos++] = (byte) num_minute;
		controlCode[pos++] = (byte) num_second;
		// The sign is stored as its ASCII character, '+' or '-'.
		controlCode[pos++] = byte_zone1[0];
		controlCode[pos++] = (byte) num_zone2;
		controlCode[pos++] = (byte) num_zone3;

		return controlCode;
	}
}
