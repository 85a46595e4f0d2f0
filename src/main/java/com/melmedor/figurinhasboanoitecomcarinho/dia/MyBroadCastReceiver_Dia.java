package com.melmedor.figurinhasboanoitecomcarinho.dia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadCastReceiver_Dia extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Script", "-> MyBroadCastReceiver_Dia.java");
        // FLAG_NO_CREATE returns null when no feed PendingIntent exists, so alarmNotSet is
        // true when scheduling has not happened yet.
        boolean alarmNotSet = (PendingIntent.getBroadcast(context, 0,
                new Intent("ALARME_FEED_DIA_figurinhasboanoitecomcarinho"),
                PendingIntent.FLAG_NO_CREATE) == null);
        // The first delivery schedules the alarms, and later deliveries show the feed.
        if (alarmNotSet) {
            MyService_Dia.enqueueScheduling(context, new Intent()); //fazendo o alarme
        } else {
            Feed_Dia.enqueueFeed(context, new Intent());
        }
    }
}
