/*
 * Thin wrappers over android.util.Log that take the tag from the caller object's runtime class, so
 * a subclass instance logs under the subclass name.
 */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.util.Arrays;

/**
 * ログ出力ユーティリティ
 * <p>
 * Each line is tagged with the caller's class name.
 * </p>
 */
public class LogUtil {
    public static void d(Object caller, String message) {
        Log.d(caller.getClass().getName(), message);
    }

    public static void i(Object caller, String message) {
        Log.i(caller.getClass().getName(), message);
    }

    public static void w(Object caller, String message) {
        Log.w(caller.getClass().getName(), message);
    }

    public static void w(Object caller, Exception e) {
        Log.w(caller.getClass().getName(), e);
    }

    public static void e(Exception e) {
        // With no caller object, index 1 of a fresh stack trace is the method that called e, and
        // its class becomes the tag.
        Log.e(new Throwable().getStackTrace()[1].getClassName(), e.toString(), e);
    }

    /**
     * ログ用の文字列化
     * @param value 値（null 可）
     * @return ログに出せる文字列
     */
    public static String extract(String value) {
        // String.valueOf turns null into the text "null" instead of throwing.
        return String.valueOf(value);
    }

    public static String extract(String[] values) {
        // Arrays.toString gives text like "[a, b]", and "null" for a null array.
        return Arrays.toString(values);
    }
}
