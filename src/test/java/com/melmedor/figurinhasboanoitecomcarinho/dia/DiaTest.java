/*
 * Checks the daily flow under Robolectric. Opening the app enqueues job 11, which schedules two
 * day-repeating RTC_WAKEUP alarms at 19:00. Broadcasting to the receiver afterwards enqueues job
 * 22. Firing the first alarm posts notification 200 only at hours 19 and 20. Each test fakes the
 * local hour by swapping the default time zone, and the after-hook undoes both that and the static
 * job wiring.
 */
package com.melmedor.figurinhasboanoitecomcarinho.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.melmedor.figurinhasboanoitecomcarinho.Launcher;
import com.melmedor.figurinhasboanoitecomcarinho.R;
import com.melmedor.figurinhasboanoitecomcarinho.figurinhas.EntryActivity;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DiaTest {
    /**
     * JUnit makes a new instance for each test, so this holds the zone from before that test
     * changed it.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restore() throws Exception {
        TimeZone.setDefault(saved);
        // JobIntentService keeps each class's JobScheduler in a static map that outlives the test.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Puts "now" at the given local hour by choosing the default time zone. */
    private static void atHour(int hour) {
        // This maps the hour gap into -12..+11. For example, to get 19 at UTC hour 2: 19-2+12=29,
        // floorMod 24 gives 5, minus 12 gives -7, and UTC 02:00 at GMT-07:00 is 19:00 the previous
        // day.
        int offset = Math.floorMod(hour - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d always prints a sign and two digits, so -7 becomes the custom ID "GMT-07:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private static void assertOnlyPendingJob(int id) {
        // Queued broadcasts are delivered first, so the jobs they enqueue are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(id, jobs.get(0).getId());
    }

    /** Opens the app and runs the scheduling job it enqueues, as the host would. */
    private static List<ScheduledAlarm> startAt(int hour) throws Exception {
        atHour(hour);
        Robolectric.buildActivity(EntryActivity.class).setup();
        // The app's launch broadcast must enqueue exactly one job, id 11, before anything runs.
        assertOnlyPendingJob(11);
        Launcher.runJobs();
        return shadowOf(getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static void assertFirstTrigger(int daysAhead, ScheduledAlarm alarm) {
        // Calendar.getInstance and %tF both use the zone that atHour set, so the dates compare in
        // the same local day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        assertEquals(String.format("%tF 19:00:00", day), String.format("%tF %<tT", alarm.getTriggerAtMs()));
    }

    @Test
    public void startSchedulesTwoDailyAlarmsOnceThenEnqueuesTheFeed() throws Exception {
        List<ScheduledAlarm> alarms = startAt(8);
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertFirstTrigger(0, alarm);
        }
        Intent receiver = new Intent(getApplication(), MyBroadCastReceiver_Dia.class);
        // filterEquals compares action, component, data, type and categories but not extras: the
        // first alarm targets the receiver by class, the second by action.
        assertTrue(shadowOf(alarms.get(0).operation).getSavedIntent().filterEquals(receiver));
        assertTrue(shadowOf(alarms.get(1).operation).getSavedIntent()
                .filterEquals(new Intent("ALARME_FEED_DIA_figurinhasboanoitecomcarinho")));

        // Once the alarms exist, the same broadcast must leave only job 22 pending, not job 11
        // again.
        getApplication().sendBroadcast(receiver);
        assertOnlyPendingJob(22);
    }

    @Test
    public void duringHour19TheFirstTriggerIsTomorrow() throws Exception {
        // At hour 19, 19:00 today has already begun, so both first triggers move to tomorrow;
        // startAt(8) gives today.
        for (ScheduledAlarm alarm : startAt(19)) {
            assertFirstTrigger(1, alarm);
        }
    }

    @Test
    public void deliveryNotifiesAtHours19And20Only() throws Exception {
        ScheduledAlarm daily = startAt(8).get(0);
        NotificationManager manager = getApplication().getSystemService(NotificationManager.class);
        // Hours 18 and 21 sit just outside the window, and 19 and 20 inside it.
        for (int hour : new int[] {18, 19, 20, 21}) {
            atHour(hour);
            // Clearing first keeps a notification from the previous hour from satisfying the
            // lookup.
            manager.cancelAll();
            daily.operation.send();
            Launcher.runJobs();
            Notification posted = shadowOf(manager).getNotification(200);
            if (hour == 18 || hour == 21) {
                assertNull(posted);
                continue;
            }
            assertEquals("myChannel", posted.getChannelId());
            assertEquals("Boa Noite!!!", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
            assertEquals("Deseje Boa Noite para uma Pessoa Especial 💘 ",
                    posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Masking checks only auto-cancel, so any other flags are allowed.
            assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
            assertOpensEntryInNewTask(shadowOf(posted.contentIntent).getSavedIntent());

            // Inflating the custom RemoteViews and clicking icon_pop fires its click intent, which
            // the shadow application records as a started activity.
            posted.contentView.apply(getApplication(), null).findViewById(R.id.icon_pop).performClick();
            assertOpensEntryInNewTask(shadowOf(getApplication()).getNextStartedActivity());
        }
    }

    private static void assertOpensEntryInNewTask(Intent intent) {
        assertEquals(EntryActivity.class.getName(), intent.getComponent().getClassName());
        // Exact equality: no other flags may be set besides new-task and clear-task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
