/*
 * Static, stateless helpers that convert and format values: most parsers fall back to 0 or a
 * default instead of throwing, and other methods group digits for currency text, URL- and
 * Base64-decode text, and format or parse dates. Dates use SimpleDateFormat in the device's
 * default locale and time zone. Other helpers rewrite phone-number prefixes and convert between dp
 * and pixels from the display metrics. Each method stands alone, except convertDpToPixelInt, which
 * truncates its result through parseInteger(double).
 */
package com.zalvorio.carposmobile.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataTypeUtil {
    /**
     * '+' becomes a space and %XX escapes are read as UTF-8 bytes, so "a+b%20c" gives "a b c"; a
     * malformed escape raises IllegalArgumentException, which is not caught here.
     */
    public static String getURLDecode(String strValue) {
        String strDecode = null;
        try {
            strDecode = URLDecoder.decode(strValue, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strDecode;
    }

    /**
     * Reads the MediaStore DATA column of the first row, so the query must return at least one row
     * that carries that column; the cursor is closed in every case.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    /***
     * 문자열 값이 Y, TRUE, YES 중 하나이면 true 를 반환하는 메소드
     */
    public static boolean getBoolean(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // Upper-casing first makes the match case-insensitive, so "y", "Yes" and "true" all give
        // true.
        return (s.toUpperCase().equals("Y") || s.toUpperCase().equals("TRUE") || s.toUpperCase().equals("YES"));
    }

    public static boolean isEmptyString(String text) {
        // Besides null and blank text, the literal word "null" (after trimming, case-sensitive)
        // counts as empty, so " null " is empty but "NULL" is not.
        return (text == null || text.trim().equals("null") || ((text.trim()).length() <= 0));
    }

    /**
     * Same decoding as getURLDecode, but null input or a charset failure gives null instead of a
     * logged stack trace.
     */
    public static String urlDecode(String strString) {
        if (strString == null) {
            return null;
        }

        try {
            return URLDecoder.decode(strString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    public static boolean isTablet(Context context) {
        // Masks out the screen size class; both the large and xlarge classes count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    public static boolean isWorkDay() {
        // True for Monday to Friday in the device's default time zone.
        return !(getNowDayOfWeek() == Calendar.SUNDAY || getNowDayOfWeek() == Calendar.SATURDAY);
    }
    public static int getNowDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK); // 1(sunday) - 7(saturday)
    }

    public static String getCurrencyString(String junsu) {
        // Grouping uses the default locale's separator, unlike getCurrency, which forces ',';
        // non-integer text such as "12.5" throws NumberFormatException from parseInt.
        int input = Integer.parseInt(junsu);
        DecimalFormat decim = new DecimalFormat("#,###");
        return decim.format(input);
    }

    /**
     * Both this and isNull map null to "" and trim everything else.
     */
    public static String toString(Object input) {
        if (input == null) return "";

        return input.toString().trim();
    }

    public static String isNull(String input) {
        if (input == null) {
            return "";
        }
        return input.trim();
    }

    public static boolean parseBoolean(String input, boolean iDefault) {
        try {
            // Boolean.parseBoolean gives true only for "true" in any case; null and any other text
            // give false.
            return Boolean.parseBoolean(input);
        } catch (Exception e) {
            return iDefault;
        }
    }

    public static int parseInteger(String input) {
        try {
            // parseInt does not trim, so "12 " and null both end in the catch and give 0.
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseHexInteger(String input) {
        try {

            // Integer.decode reads a sign and radix prefix: "0x1F" and "#1F" give 31, "010" is
            // octal and gives 8; null or bad text gives 0.
            return Integer.decode(input);

        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInteger(double input) {
        try {
            // intValue truncates toward zero (2.9 gives 2, -2.9 gives -2), NaN gives 0 and
            // out-of-range values clamp to the int limits.
            return new Double(input).intValue();

        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Formats with no fraction digits and the default half-even rounding, so "1234567.6" gives
     * "1,234,568"; non-numeric text comes back unchanged.
     */
    public static String getCurrency(String sInputData) {
        String outputData = "";
        DecimalFormat mNumberFormat = new DecimalFormat("#,##0");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forces ',' as the grouping separator whatever the default locale's symbol is.
        symbols.setGroupingSeparator(',');

        mNumberFormat.setGroupingSize(3);
        mNumberFormat.setDecimalFormatSymbols(symbols);

        try {
            outputData = mNumberFormat.format(Double.parseDouble(sInputData)).toString();

        } catch (NumberFormatException e) {
            outputData = sInputData;
        }

        return outputData;
    }

    /**
     * Same formatting as the String overload: 9876543.21 gives "9,876,543", and 1234.5 rounds
     * half-even to "1,234".
     */
    public static String getCurrency(double dInputData) {
        String outputData = "";

        DecimalFormat mNumberFormat = new DecimalFormat("#,##0");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');

        mNumberFormat.setGroupingSize(3);
        mNumberFormat.setDecimalFormatSymbols(symbols);

        try {
            outputData = mNumberFormat.format(dInputData).toString();

        } catch (NumberFormatException e) {
            outputData = String.valueOf(dInputData);
        }
        return outputData;
    }

    public static double parseDouble(String input) {
        try {

            // Double.parseDouble tolerates surrounding whitespace, so " 1.5 " gives 1.5; null or
            // bad text gives 0.0.
            return Double.parseDouble(input);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static float parseFloat(String input) {
        try {

            return Float.parseFloat(input);
        } catch (Exception e) {
            return 0.0F;
        }
    }

    public static float parseFloat(Double dNumber) {
        try {

            // String.valueOf on a null Double yields the text "null", which fails to parse and
            // gives 0.0F; other values are narrowed to float precision.
            return Float.parseFloat(String.valueOf(dNumber));
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /**
     * Expects Base64 text wrapping URL-encoded text: null gives "", and a Base64 or URL-decoding
     * failure gives null.
     */
    public static String base64Decoding(String data) {

        if (data == null) {
            return "";
        }

        String _defaultCharsetName = "UTF-8";

        try {

            byte[] encoded = Base64.decode(data, Base64.DEFAULT);
            // The decoded bytes are read with the platform default charset before being
            // URL-decoded as UTF-8, so a '+' in the payload becomes a space.
            String encodedString = new String(encoded);
            return URLDecoder.decode(encodedString, _defaultCharsetName);
        } catch (Exception e) {
            return null;
        }
    }

    public static String base64Encoding(String data) {
        if (data == null) {
            return "";
        }

        String _defaultCharsetName = "UTF-8";

        try {

            // Base64.DEFAULT inserts a line break every 76 output characters and at the end; the
            // text is not URL-encoded first, so passing the result to base64Decoding also
            // URL-decodes it and may change '+' or '%' characters.
            byte[] encoded = Base64.encode(data.getBytes(), Base64.DEFAULT);

            return new String(encoded, _defaultCharsetName);

        } catch (Exception e) {
            return null;
        }
    }

// ------------------------------------------- Date --------------------------------------------

    public static String getNow(String iDateFormat) {

        String sFormat;

        // Null, empty or "default" in any case selects the "yyyy-MM-dd HH:mm:ss" pattern.
        if (iDateFormat == null || iDateFormat.length() == 0 || iDateFormat.toUpperCase().equals("DEFAULT")) {
            sFormat = "yyyy-MM-dd HH:mm:ss";
        } else {
            sFormat = iDateFormat;
        }

        SimpleDateFormat aFormat = new SimpleDateFormat(sFormat);
        Date iTime = Calendar.getInstance().getTime();
        return aFormat.format(iTime);
    }

    public static String getDateTime(long lTime, String iDateFormat) {
        String sFormat;

        // A zero timestamp is treated as no value and gives "" rather than the epoch.
        if (lTime == 0) {
            return "";
        }

        if (iDateFormat == null || iDateFormat.length() == 0) {
            // The fallback pattern gives 14 digits with no separators.
            sFormat = "yyyyMMddHHmmss";
        } else {
            sFormat = iDateFormat;
        }

        SimpleDateFormat aFormat = new SimpleDateFormat(sFormat);
        return aFormat.format(new Date(lTime));
    }

    public static Date getStringToDateTime(String sDateTime, String iDateFormat) {
        if (sDateTime.isEmpty()) {
            return null;
        }
        Date getDateTime = null;

        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing; an unparseable string gives null.
        SimpleDateFormat aFormat = new SimpleDateFormat(iDateFormat);

        try {
            getDateTime = aFormat.parse(sDateTime);
        } catch (ParseException e) {

        }


        return getDateTime;
    }


    /**
     * Re-renders a date string from one pattern into another; either pattern falls back to
     * "yyyy-MM-dd HH:mm:ss" when null or empty, and any parse or pattern failure gives "".
     */
    public static String convertDateFormat(String inTime, String inFormat, String outFormat) {
        Date oDate = null;
        String oTime = "";

        String new_inFormat;
        String new_outFormat;

        try {

            if (inTime == null || inTime.length() == 0) {
                return "";
            }

            if (inFormat == null || inFormat.length() == 0) {
                new_inFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                new_inFormat = inFormat;
            }

            if (outFormat == null || outFormat.length() == 0) {
                new_outFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                new_outFormat = outFormat;
            }

            SimpleDateFormat aFormat = new SimpleDateFormat(new_inFormat);


            oDate = aFormat.parse(inTime);

            SimpleDateFormat bFormat = new SimpleDateFormat(new_outFormat);
            oTime = bFormat.format(oDate);
        } catch (Exception ex) {

        }

        return oTime;
    }


    public static String convertPhoneNoFormat(String input) {

        if (input == null) return "";

        // A leading "00" loses only its first character, so "0082..." becomes "082..."; a "+82"
        // prefix is replaced by a single "0", so "+82" followed by digits d becomes "0d".
        if (input.startsWith("00")) {
            return input.substring(1);
        } else if (input.startsWith("+82")) {
            return "0" + input.substring(3);
        }

        return input;
    }

    public static float convertDpToPixel(Resources pResources, float dp) {
        DisplayMetrics metrics = pResources.getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale: at 480 dpi, 10 dp is 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    public static int convertDpToPixelInt(Resources pResources, float dp) {
        DisplayMetrics metrics = pResources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        // Truncates rather than rounds: at 420 dpi, 10 dp is 26.25 px and gives 26.
        return parseInteger(px);
    }

    public static float convertPixelsToDp(Resources pResources, float px) {
        DisplayMetrics metrics = pResources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px is 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static int getStatusBarHeight(Resources pResources) {
        int result = 0;
        int resourceId = pResources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no such dimension, and the height then
        // stays 0.
        if (resourceId > 0) {
            result = pResources.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
