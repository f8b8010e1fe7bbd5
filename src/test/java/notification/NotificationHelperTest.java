/*
 * Tests NotificationHelper.showNotification with Robolectric, giving it payload maps and reading
 * back what the NotificationManager shadow holds. They cover a general notification and its tap
 * bundle, a result notification with custom views and a group summary, and the payloads that are
 * dropped: by a stored switch, by a missing permission, by empty content or as a repeat. The
 * helper's static dedup cache persists across tests, so it is cleared before each one.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.baazi777.pukh001.MainActivity;
import com.baazi777.pukh001.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void grantAndForget() {
        // Each test starts with the notification permission granted, because the helper posts
        // nothing without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The cache is static, so a payload shown by an earlier test would otherwise be suppressed
        // here as a repeat.
        NotificationHelper.cache.entries.clear();
    }

    private static HashMap<String, String> payload(String... pairs) {
        HashMap<String, String> data = new HashMap<>();
        // Arguments alternate between key and value, so an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private List<Notification> posted() {
        // The shadow lists only notifications that are still posted, so cancelAll empties this
        // list.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void generalPayloadIsPostedAndItsTapOpensTheApp() throws Exception {
        // The payload's upper-case action_type should come out lower-cased in the tap bundle.
        NotificationHelper.showNotification(app, payload("title", "Update", "body", "Version 2 is out",
                "action_type", "APK_UPDATE", "action_url", "https://example.test/app.apk", "version_name", "2.0"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("baazi_pukh001_general", notification.getChannelId());
        assertEquals("Update", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Version 2 is out", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Robolectric records the started intent instead of launching it, so the test builds
        // MainActivity from that intent to check that the bundle reaches the activity.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Bundle tap = Robolectric.buildActivity(MainActivity.class, started).setup().get()
                .getIntent().getBundleExtra("baazi_pukh001.notification.tap");
        assertEquals("apk_update", tap.getString("action_type"));
        // The tap id must be exactly 64 lower-case hex characters.
        assertTrue(tap.getString("tap_id").matches("[0-9a-f]{64}"));
        assertEquals("https://example.test/app.apk", tap.getString("action_url"));
        assertEquals("2.0", tap.getString("version_name"));
    }

    @Test
    public void resultPayloadShowsCustomViewsAndTheSummary() throws Exception {
        NotificationHelper.showNotification(app, payload("gameName", "kalyan night", "result", "open 5",
                "resultTime", "9:30 PM", "action_url", "https://example.test"));

        // A result payload posts two notifications: itself and a group summary with tag
        // "result_summary" and id 0.
        assertEquals(2, posted().size());
        Notification summary = shadowOf(manager).getNotification("result_summary", 0);
        assertTrue(summary.isGroupSummary());
        // The test does not assume the list's order and takes whichever posted notification is not
        // the summary.
        Notification notification = posted().get(posted().get(0) == summary ? 1 : 0);
        assertEquals("baazi_pukh001_results", notification.getChannelId());
        assertEquals(notification.getGroup(), summary.getGroup());
        for (RemoteViews views : new RemoteViews[] {notification.contentView, notification.bigContentView}) {
            FrameLayout shown = new FrameLayout(app);
            // Each RemoteViews is inflated into a real parent so that its TextViews can be read,
            // once for the collapsed view and once for the expanded one.
            shown.addView(views.apply(app, shown));
            CharSequence game = ((TextView) shown.findViewById(R.id.notification_game_title)).getText();
            assertEquals("KALYAN NIGHT", game.toString());
            // The game name must be upper-cased and carry a bold StyleSpan, not just plain text.
            StyleSpan[] spans = ((Spanned) game).getSpans(0, game.length(), StyleSpan.class);
            assertEquals(Typeface.BOLD, spans[0].getStyle());
            assertEquals("OPEN 5", ((TextView) shown.findViewById(R.id.notification_number)).getText().toString());
            assertEquals("9:30 PM", ((TextView) shown.findViewById(R.id.notification_time)).getText().toString());
        }
        // Only "apk_update" taps carry the URL.
        notification.contentIntent.send();
        Bundle tap = shadowOf(app).getNextStartedActivity().getBundleExtra("baazi_pukh001.notification.tap");
        // With no action_type in the payload, the bundle holds the empty string rather than
        // nothing.
        assertEquals("", tap.getString("action_type"));
        assertFalse(tap.containsKey("action_url"));
    }

    @Test
    public void dropsSwitchedOffUnpermittedEmptyAndRepeatedPayloads() {
        // The helper reads its on/off switches from this preferences file, and mode 0 is
        // MODE_PRIVATE.
        SharedPreferences switches = app.getSharedPreferences("baazi_pukh001_notification_preferences", 0);
        HashMap<String, String> hello = payload("title", "Hello");

        switches.edit().putBoolean("main_notif", false).commit();
        NotificationHelper.showNotification(app, hello);
        switches.edit().putBoolean("main_notif", true).putBoolean("game_notif", false).commit();
        // With game_notif off, a result payload is dropped even though main_notif is back on.
        NotificationHelper.showNotification(app, payload("result", "12"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.showNotification(app, hello);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A general payload with an empty body and no title is dropped as having nothing to show.
        NotificationHelper.showNotification(app, payload("body", "", "type", "general"));
        assertEquals(0, posted().size());

        // The first allowed showing is what records this payload's tap id in the cache.
        NotificationHelper.showNotification(app, hello);
        assertEquals(1, posted().size());
        manager.cancelAll();
        // Cancelling the notification does not clear the cache, so the same payload within the
        // window is still dropped as a repeat.
        NotificationHelper.showNotification(app, hello);
        assertEquals(0, posted().size());
        // Once the last showing is 8 s old, the same payload is shown again.
        NotificationHelper.cache.entries.replaceAll((tapId, shown) -> shown - 8_000);
        // Only the stored times were moved back by 8000 ms, so the repeat is judged by the cache's
        // timestamps, not by what is posted.
        NotificationHelper.showNotification(app, hello);
        assertEquals(1, posted().size());
    }
}
