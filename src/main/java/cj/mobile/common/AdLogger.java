/*
 * Writes debug-level messages to Android's log under the given tag.
 */
package cj.mobile.common;

import android.util.Log;

public class AdLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
