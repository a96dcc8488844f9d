/*
 * URL-decodes text as UTF-8, turning '+' into spaces and %XX escapes into characters, and returns
 * "" if the charset is unsupported.
 */
package com.zalvorio.carposmobile.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtils {

    public static String decode(String msg) {
        String result = "";
        try {
            result = URLDecoder.decode(msg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
