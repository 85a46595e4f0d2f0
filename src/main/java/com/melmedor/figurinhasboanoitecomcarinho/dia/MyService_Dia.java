/*
 * Schedules two daily repeating alarms at 19:00 the first time it runs. It uses the existence of
 * the action's PendingIntent as a marker. Creating that intent also makes MyBroadCastReceiver_Dia
 * see the alarm as set, so later broadcasts enqueue Feed_Dia instead of this service. Both alarms
 * are inexact, wake the device and repeat every INTERVAL_DAY.
 */
package com.melmedor.figurinhasboanoitecomcarinho.dia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.Calendar;

public class MyService_Dia extends JobIntentService {
    public static void enqueueScheduling(Context context, Intent work) {
        // Job id 11 identifies this service's work.
        enqueueWork(context, MyService_Dia.class, 11, work);
        Log.i("Script", "-> MyService_Dia.java");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // FLAG_NO_CREATE only looks up an existing intent, so null means nothing is scheduled yet.
        boolean alarmNotSet = (PendingIntent.getBroadcast(this, 0,
                new Intent("ALARME_FEED_DIA_figurinhasboanoitecomcarinho"),
                PendingIntent.FLAG_NO_CREATE) == null);

        if (alarmNotSet) {
            Intent intent_Feed = new Intent("ALARME_FEED_DIA_figurinhasboanoitecomcarinho");
            // Creating this pending intent is what flips later FLAG_NO_CREATE checks to non-null.
            PendingIntent pendingIntent_Feed = PendingIntent.getBroadcast(this, 0,
                    intent_Feed,0);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent_Receiver = new Intent(this, MyBroadCastReceiver_Dia.class);
            PendingIntent pendingIntent_Receiver =
                    PendingIntent.getBroadcast(this, 0, intent_Receiver, 0);

            //As 19:00
            Calendar c = Calendar.getInstance();
            int hrs = c.get(Calendar.HOUR_OF_DAY);

            // At 19:30 the first trigger moves to tomorrow 19:00. At 10:00 it is today 19:00. At
            // 21:00 it is also today 19:00, an hour already passed.
            if (hrs == 19) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            c.set(Calendar.HOUR_OF_DAY, 19);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            if (Build.VERSION.SDK_INT < 23) {
                // One alarm targets the receiver class directly, the other broadcasts the action
                // intent.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent_Receiver);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent_Feed);
            } else {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent_Receiver);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent_Feed);
            }
        }
    }
}
