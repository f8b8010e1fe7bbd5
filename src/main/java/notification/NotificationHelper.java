/*
 * Turns a string map from a message into a posted notification, plus a group summary for results,
 * after checking the runtime permission, the system switch and stored per-type toggles. Fields are
 * resolved through PayloadUtil with fallback chains and then hashed into a hex id. That id serves
 * as the notification tag, the request code, the intent action suffix and the key of a shared
 * de-duplication map, so an identical payload arriving within eight seconds is dropped. Result
 * payloads get custom collapsed and expanded layouts inside one group with a summary, while other
 * payloads use big text. A SecurityException while posting undoes this call's de-duplication mark
 * so the payload can be shown on a later try.
 */
package notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.baazi777.pukh001.MainActivity;
import com.baazi777.pukh001.R;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds Android notifications for message payloads.
 */
public abstract class NotificationHelper {
    /**
     * Length of the de-duplication window in milliseconds; a repeat of the same payload is dropped
     * when it arrives less than this long after the last shown copy.
     */
    private static final int FOREGROUND_DUPLICATE_WINDOW_MS = 8_000;
    /**
     * Shared across calls; its entries map each tap id to the time it was last shown, and every
     * access here synchronizes on the cache object.
     */
    public static final DedupCache cache =
            new DedupCache(2);

    /** Makes the whole text bold. */
    public static SpannableString bold(String value) {
        SpannableString string = new SpannableString(value);
        // Empty text gets no span, since Android rejects a zero-length span with
        // exclusive-exclusive flags.
        if (!value.isEmpty()) {
            string.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    value.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return string;
    }

    /** Fills a result layout with the game title, the result and its time. */
    public static RemoteViews buildCustomView(
            Context context,
            int layout,
            String title,
            String result,
            String resultTime
    ) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // Locale.US keeps uppercasing independent of the device locale, so for example a lowercase
        // i does not become a dotted capital under a Turkish locale.
        views.setTextViewText(R.id.notification_game_title, bold(title.toUpperCase(Locale.US)));
        views.setTextViewText(R.id.notification_number, bold(result.toUpperCase(Locale.US)));
        views.setTextViewText(R.id.notification_time, resultTime);
        return views;
    }

    /** Shows a notification for the payload unless it is disabled or a recent duplicate. */
    public static void showNotification(Context context, HashMap<String, String> messageData) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting notifications is a runtime grant only from API 33; below that it is treated as
        // already given.
        boolean canPost = Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;
        boolean appEnabled = manager.areNotificationsEnabled();
        Map<String, Boolean> preferences = new HashMap<>();
        SharedPreferences stored = context.getSharedPreferences(
                "baazi_pukh001_notification_preferences",
                Context.MODE_PRIVATE
        );
        // Each known key defaults to true, so a toggle the user never touched counts as on.
        for (String key : PayloadUtil.KEYS) {
            preferences.put(key, stored.getBoolean(key, true));
        }
        // Only an explicit false disables, so a key absent from the map, which reads as null, also
        // counts as on.
        boolean enabled = appEnabled && canPost && !Boolean.FALSE.equals(preferences.get("main_notif"));
        if (enabled) {
            // The type is lowercased so that, for example, "Jackpot" still selects the jackpot
            // toggle; a type matching no branch needs only the main toggle.
            String type = PayloadUtil.getString("type", "", messageData).toLowerCase(Locale.US);
            if ("starline".equals(type)) {
                enabled = !Boolean.FALSE.equals(preferences.get("starline_notif"));
            } else if ("jackpot".equals(type)) {
                enabled = !Boolean.FALSE.equals(preferences.get("jackpot_notif"));
            } else if ("game".equals(type)
                    || "main_game".equals(type)
                    || PayloadUtil.isResult(messageData)) {
                enabled = !Boolean.FALSE.equals(preferences.get("game_notif"));
            }
        }
        if (!enabled) return;

        boolean result = PayloadUtil.isResult(messageData);
        // The title falls back from "title" to "notification_title" to a fixed default, and the
        // body likewise falls back from "body" to "message" to "notification_body" to empty.
        String title = PayloadUtil.getString(
                "title",
                PayloadUtil.getString("notification_title", "ACMEPLAY", messageData),
                messageData
        );
        String body = PayloadUtil.getString(
                "body",
                PayloadUtil.getString(
                        "message",
                        PayloadUtil.getString("notification_body", "", messageData),
                        messageData
                ),
                messageData
        );
        // A result card shows gameName, which falls back to the resolved title.
        String gameName = PayloadUtil.getString("gameName", title, messageData);
        String resultValue = PayloadUtil.getString("result", "", messageData);
        String resultTime = PayloadUtil.getString("resultTime", "", messageData);
        // A non-result payload with no body and no title key has nothing to show, so it is dropped
        // before any hashing or de-duplication.
        if (!result && body.isEmpty() && !messageData.containsKey("title") && !messageData.containsKey("notification_title")) return;

        // The id covers every field that shapes the notification or its tap, joined with NUL
        // characters so neighbouring fields cannot run together: "ab" then "c" and "a" then "bc"
        // give different strings. Unlike the displayed value, gameName here defaults to empty.
        String identity = PayloadUtil.getString("type", "", messageData) + '\0'
                + PayloadUtil.getString("title", PayloadUtil.getString("notification_title", "ACMEPLAY", messageData), messageData) + '\0'
                + PayloadUtil.getString("gameName", "", messageData) + '\0'
                + PayloadUtil.getString("result", "", messageData) + '\0'
                + PayloadUtil.getString("resultTime", "", messageData) + '\0'
                + PayloadUtil.getString("body", PayloadUtil.getString("message", PayloadUtil.getString("notification_body", "", messageData), messageData), messageData) + '\0'
                + PayloadUtil.getString("event_ref", "", messageData) + '\0'
                + PayloadUtil.getActionType(messageData) + '\0'
                + PayloadUtil.getString("action_url", "", messageData);
        String tapId;
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // value & 255 turns the signed byte into 0 to 255 before formatting, so byte -1 gives
            // "ff" rather than a sign-extended value; the 32 digest bytes give 64 hex characters.
            for (byte value : sha) builder.append(String.format(Locale.US, "%02x", value & 255));
            tapId = builder.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so reaching this branch means a broken
            // runtime rather than a bad payload.
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
        long now = System.currentTimeMillis();
        boolean shouldShow;
        synchronized (cache) {
            // Expired entries are purged first so the map holds only ids from the current window;
            // an entry stamped later than now, which happens when the clock moves back, is dropped
            // as well.
            cache.entries.entrySet().removeIf(entry -> now < entry.getValue()
                    || now - entry.getValue() >= FOREGROUND_DUPLICATE_WINDOW_MS);
            Long seen = cache.entries.get(tapId);
            // Check and insert happen under one lock, so of two concurrent calls with the same id
            // only one shows. For example, if a payload is shown at 1000 ms, a repeat at 5000 is
            // suppressed (4000 < 8000) and one at 9000 is shown (8000 >= 8000). A suppressed
            // repeat does not refresh the stamp.
            shouldShow = seen == null
                    || now < seen
                    || now - seen >= FOREGROUND_DUPLICATE_WINDOW_MS;
            if (shouldShow) {
                cache.entries.put(tapId, now);
            }
        }
        if (!shouldShow) return;
        // Results and other messages use separate channels; each is created only when it is
        // missing, and only on API 26 and later, where channels exist.
        String channelId = result ? "baazi_pukh001_results" : "baazi_pukh001_general";
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(channelId) == null) {
            String channelName = "baazi_pukh001_results".equals(channelId)
                    ? "ACMEPLAY Results"
                    : "ACMEPLAY updates";
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("baazi_pukh001_results".equals(channelId)
                    ? "ACMEPLAY result notifications"
                    : "ACMEPLAY updates and support");
            manager.createNotificationChannel(channel);
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Appending the id to the action makes intents for different payloads unequal under
        // Intent.filterEquals, which ignores extras; without it, FLAG_UPDATE_CURRENT would
        // overwrite the extras of an earlier notification's pending intent.
        launch.setAction("com.baazi777.pukh001.NOTIFICATION_TAP." + tapId);
        Bundle tap = new Bundle();
        tap.putString("action_type", PayloadUtil.getActionType(messageData));
        tap.putString("tap_id", tapId);
        // Only an apk_update action carries the URL and version name through to the activity.
        if ("apk_update".equals(PayloadUtil.getActionType(messageData))) {
            tap.putString("action_url", PayloadUtil.getString("action_url", "", messageData));
            tap.putString("version_name", PayloadUtil.getString("version_name", "", messageData));
        }
        launch.putExtra("baazi_pukh001.notification.tap", tap);
        // The request code is also derived from the id, and FLAG_IMMUTABLE keeps the extras fixed
        // once the pending intent is created.
        PendingIntent content = PendingIntent.getActivity(
                context,
                tapId.hashCode(),
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            // With GROUP_ALERT_CHILDREN the child notification alerts and the group summary stays
            // silent.
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
        }
        builder.setSmallIcon(R.drawable.ic_app_logo)
                .setContentTitle(result ? bold(gameName) : title)
                .setContentText(result ? bold(resultValue) : body)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(result
                        ? Notification.CATEGORY_STATUS
                        : Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(content);
        if (result) {
            // Result payloads use a custom layout in both collapsed and expanded state and join a
            // shared group, so several results stack under one summary.
            builder.setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(buildCustomView(
                            context,
                            R.layout.notification_collapsed,
                            gameName,
                            resultValue,
                            resultTime
                    ))
                    .setCustomBigContentView(buildCustomView(
                            context,
                            R.layout.notification_expanded,
                            gameName,
                            resultValue,
                            resultTime
                    ))
                    .setGroup("com.baazi777.pukh001.RESULT_NOTIFICATION");
            if (Build.VERSION.SDK_INT >= 26) builder.setColorized(true);
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        try {
            // Tag and id both come from the hash, so a repost of the same payload after the window
            // replaces the earlier notification rather than adding a second one.
            manager.notify(tapId, tapId.hashCode(), builder.build());
            if (result) {
                // The summary uses a fixed tag and id 0, so each result replaces the single group
                // summary, which then opens the latest result's intent.
                Notification.Builder summaryBuilder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, "baazi_pukh001_results")
                        : new Notification.Builder(context);
                if (Build.VERSION.SDK_INT >= 26) {
                    summaryBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
                }
                Notification summary = summaryBuilder
                        .setSmallIcon(R.drawable.ic_app_logo)
                        .setContentTitle("ACMEPLAY Results")
                        .setColor(ContextCompat.getColor(context, R.color.brand_red))
                        .setStyle(new Notification.InboxStyle()
                                .setBigContentTitle("ACMEPLAY Results")
                                .setSummaryText("ACMEPLAY • Results"))
                        .setGroup("com.baazi777.pukh001.RESULT_NOTIFICATION")
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setContentIntent(content)
                        .build();
                manager.notify("result_summary", 0, summary);
            }
        } catch (SecurityException ignored) {
            // The mark is removed only if it is still this call's stamp, so a newer call that
            // showed the same id in the meantime keeps its entry; the failed payload can then be
            // shown again within the window.
            synchronized (cache) {
                Long latest = cache.entries.get(tapId);
                if (latest != null && latest.equals(now)) {
                    cache.entries.remove(tapId);
                }
            }
        }
    }
}
