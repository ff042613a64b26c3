/*
 * Wall-clock time in milliseconds since the epoch, used for request timestamps and session
 * lengths.
 */
package sdk.main.core;

public class UtilsTime {
    public static long currentTimestampMs() {
        return System.currentTimeMillis();
    }
}
