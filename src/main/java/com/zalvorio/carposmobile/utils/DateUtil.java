package com.zalvorio.carposmobile.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Values over 3600 use the hour pattern, and exactly 3600 uses minutes and seconds. The
     * seconds are formatted as an epoch Date in UTC, so the hours are those of the duration.
     */
    public static String getSecondsToTimeString(int lSeconds, String iDateFormat) {
        String sFormat = "";
        if (lSeconds > 3600) {
            sFormat = "H시간 m분";
        } else {
            sFormat = "m분 ss초";
        }
        SimpleDateFormat aFormat = new SimpleDateFormat(sFormat);
        aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date iTime = new Date(lSeconds*1000L);
        return aFormat.format(iTime);
    }
    public static String dateAdd(int lSeconds, String iDateFormat) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, lSeconds);
        SimpleDateFormat aFormat = new SimpleDateFormat(iDateFormat);
        return aFormat.format(cal.getTime());
    }
}
