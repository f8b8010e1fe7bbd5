/*
 * Static helpers that read a string-to-string payload map and treat a missing key and an empty
 * value alike, so presence checks become emptiness tests.
 */
package notification;

import java.util.Locale;
import java.util.Map;

/**
 * Reads values from message payloads.
 */
public abstract class PayloadUtil {
    /** The stored switches that turn notifications on or off, all on by default. */
    public static final String[] KEYS = {"main_notif", "starline_notif", "jackpot_notif", "game_notif"};

    /** The payload's value for the key when present and not empty, else the fallback. */
    public static String getString(String key, String fallback, Map<String, String> data) {
        String value = data.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** A payload carrying a result is shown as a result notification. */
    public static boolean isResult(Map<String, String> data) {
        // A blank "result" gives the empty fallback just as a missing one does, so neither counts
        // as a result.
        return !getString("result", "", data).isEmpty();
    }

    /** The tap's action type, lower-cased; empty when absent. */
    public static String getActionType(Map<String, String> data) {
        // Locale.US keeps lower-casing the same on every device, so "APK_UPDATE" always becomes
        // "apk_update".
        return getString("action_type", "", data).toLowerCase(Locale.US);
    }
}
