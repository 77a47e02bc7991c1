/*
 * Checks NativeNotificationManager through Robolectric's alarm and notification shadows:
 * SetNotification is expected to schedule an exact RTC_WAKEUP alarm per id, and firing that alarm
 * to post a notification with the given title, text, ticker, channel and icons that opens
 * UnityPlayerActivity. SetRepeat decides between interval 0 and the interval given, so each test
 * sets it before scheduling. The schedule helper fixes every other argument and varies only id,
 * delay, interval and title.
 */
package telvirex.co.jp.notification;

import static example.UnityHostExample.fireNextAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void schedule(int id, long millis, long interval, String title) {
        // Ticker and text carry the id, so the tests can tell which notification's content was
        // posted.
        NativeNotificationManager.SetNotification(id, millis, interval, Color.BLUE, "ticker " + id, title,
                "text " + id, "app_icon", "app_icon", "default", 1, 1, 1);
    }

    @Test
    public void oneShotAlarmPostsTheNotification() throws Exception {
        NativeNotificationManager.SetRepeat(0);
        // Read before scheduling, so the expected trigger time can be compared with a tolerance.
        long now = System.currentTimeMillis();
        schedule(7, 60000, 0, "Stamina full");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // WINDOW_EXACT means the alarm was set for one exact time, not a delivery window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(0, alarm.interval);
        // The trigger should be about now plus 60000 ms; 5000 ms allows for the time between
        // reading now and scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);

        fireNextAlarm();
        Notification notification = notifications.getNotification(7);
        assertEquals("Stamina full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker 7", notification.tickerText.toString());
        assertEquals("default", notification.getChannelId());
        // The small icon should be the drawable named app_icon, looked up by name in the app's own
        // package.
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification should open UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void repeatingAlarmKeepsTheInterval() {
        NativeNotificationManager.SetRepeat(1);
        schedule(1, 60000, 3600000, "Hourly");
        // With SetRepeat(1) the 3600000 ms interval stays on the alarm.
        assertEquals(3600000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void eachIdShowsItsOwnContent() throws Exception {
        NativeNotificationManager.SetRepeat(0);
        schedule(1, 60000, 0, "First");
        schedule(2, 120000, 0, "Second");
        // Both alarms are fired, and each notification must keep its own title and text rather
        // than the other id's.
        fireNextAlarm();
        fireNextAlarm();
        assertEquals("First", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text 2", notifications.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesOnlyThatIdsAlarm() {
        NativeNotificationManager.SetRepeat(0);
        schedule(1, 60000, 0, "First");
        schedule(2, 120000, 0, "Second");
        NativeNotificationManager.CancelNotification(2);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The remaining alarm's PendingIntent carries request code 1, the id of the notification
        // kept.
        assertEquals(1, shadowOf(left.get(0).operation).getRequestCode());
    }
}
