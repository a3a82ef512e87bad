/*
 * Gives the wall-clock time in milliseconds since the epoch, taken from System.currentTimeMillis.
 */
package jp.co.valvilio.appmarket.common.android;

/**
 * 時間ユーティリティ
 */
public class TimeUtil {
    /**
     * @return 現在時刻（ミリ秒）
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
