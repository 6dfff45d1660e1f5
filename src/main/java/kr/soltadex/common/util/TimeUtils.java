/*
 * Formats the current or a shifted time as text, by default as "yyyy-MM-dd HH:mm:ss". Each method
 * builds its own SimpleDateFormat, because one shared instance would not be thread-safe. All of
 * them use the JVM's default time zone.
 */
package kr.soltadex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具：库中的时间都存为 "yyyy-MM-dd HH:mm:ss" 格式的字符串
 */
public class TimeUtils {
    public static final String DATETIME_FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeInString() {
        return getCurrentTimeInString(DATETIME_FORMAT_DATE);
    }

    /**
     * 当前时间，按给定格式
     */
    public static String getCurrentTimeInString(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * 毫秒时间戳转成 yyyy-MM-dd HH:mm:ss
     */
    public static String getTime(long millis) {
        return new SimpleDateFormat(DATETIME_FORMAT_DATE).format(new Date(millis));
    }

    /**
     * 当前时间加上 hours 小时（传负数即为若干小时之前），格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getBeforeTime(int hours) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over day boundaries: -3 at 01:00 gives 22:00 on the previous day.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return new SimpleDateFormat(DATETIME_FORMAT_DATE).format(calendar.getTime());
    }

    /**
     * 给定时间加上 hours 小时（可为小数、负数），按 format 解析和输出
     */
    public static String getHourAfter(double hours, String time, String format) throws ParseException {
        // The same format is used to parse the input and to print the result, so an input that
        // does not fit it throws ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Hours become milliseconds, rounded: 1.5 gives 5400000 and -0.25 gives -900000.
        long millis = dateFormat.parse(time).getTime() + Math.round(hours * 3600 * 1000);
        return dateFormat.format(new Date(millis));
    }
}
