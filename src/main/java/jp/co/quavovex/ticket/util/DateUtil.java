/*
 * Truncates a timestamp to midnight of its calendar day in the Asia/Tokyo zone.
 */
package jp.co.quavovex.ticket.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 日付のユーティリティ
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 指定時刻の日の 00:00:00.000（日本時間）を返す
     *
     * @param millis 時刻（ミリ秒）
     * @return その日の0時（ミリ秒）
     */
    public static long zeroAdjust(long millis) {
        // The zone is fixed, so the device's default zone has no effect; for example 23:30 Tokyo
        // time (14:30 UTC) maps to 00:00 Tokyo that same day, which is 15:00 UTC of the day
        // before.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
