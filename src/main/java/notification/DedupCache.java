/*
 * Keeps a public HashMap from tap id to last-shown time in milliseconds, which the notification
 * helper reads and updates.
 */
package notification;

import java.util.HashMap;
import java.util.Map;

/** Remembers when each tap id was last shown. Callers guard it with its own monitor. */
public final class DedupCache {
    public final Map<String, Long> entries;

    public DedupCache(int initialCapacity) {
        entries = new HashMap<>(initialCapacity);
    }
}
