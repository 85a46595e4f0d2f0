/*
 * Drives the app end to end and checks nothing. The launch broadcast's jobs run before the alarm
 * list is read, because those jobs create the alarms. Each alarm is then fired at once and its
 * jobs drained, and the notifications that were posted are printed last.
 */
package com.melmedor.figurinhasboanoitecomcarinho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Not a test (surefire's default includes leave it out): the README's start command. Under
 * Robolectric it plays the Android host and no more: it opens the app as the home screen would,
 * runs the jobs JobScheduler holds, delivers the alarms AlarmManager holds, and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher entry in the manifest decides which activity starts, so no class name is
        // hard-coded here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("start: " + launch.getComponent().getClassName());
        // setup() runs create, start and resume, and passing launch makes it the activity's
        // getIntent().
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        runJobs();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // %<t reuses the trigger time for date, time and zone; dividing by 3600000 ms per hour
            // turns INTERVAL_DAY (86400000) into 24.
            System.out.printf("alarm: first %tF %<tT %<tZ, every %d h, to %s; delivering it%n", alarm.getTriggerAtMs(),
                    alarm.getIntervalMs() / 3600000, shadowOf(alarm.operation).getSavedIntent());
            // send() fires the PendingIntent now, whatever its trigger time; runJobs then delivers
            // it and runs what it enqueues.
            alarm.operation.send();
            runJobs();
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (posted.isEmpty()) {
            System.out.println("notification: none");
        }
    }

    /** Delivers pending broadcasts, then runs each job JobScheduler holds through its service. */
    public static void runJobs() throws Exception {
        // Draining the main looper delivers queued broadcasts, whose receivers may enqueue jobs.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The list is queried again on each pass, so jobs enqueued by a running job also run
        // before this returns.
        while (!scheduler.getAllPendingJobs().isEmpty()) {
            JobInfo job = scheduler.getAllPendingJobs().get(0);
            // The job is cancelled before it runs; otherwise it would stay pending and be picked
            // again forever.
            scheduler.cancel(job.getId());
            System.out.println("job " + job.getId() + ": " + job.getService().getClassName());
            // Each job gets a fresh service instance that has only been through onCreate.
            Service service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                    .asSubclass(Service.class)).create().get();
            // getDeclaredMethod finds onHandleWork only if the concrete class declares it itself;
            // it is protected, hence setAccessible.
            Method work = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // An empty Intent is passed, so the handler sees no extras from the enqueued work.
            work.invoke(service, new Intent());
            // Broadcasts sent during the work are delivered here, before the next pending check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
