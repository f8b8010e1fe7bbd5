package x;

import android.content.Context;
import android.os.Process;

/** Stand-in for the Android support library's ContextCompat: the two members the app calls. */
public final class ContextCompat {
    private ContextCompat() {}

    /** Whether this process holds the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** The colour resource's value. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
