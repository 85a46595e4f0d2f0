/*
 * Posts a daily notification, but only if the queued work runs while the local hour is 19 or 20.
 * enqueueFeed puts work on the JobIntentService queue. onHandleWork checks the hour, then calls
 * showNotification. That method builds a notification with a custom layout whose icon and body
 * both open EntryActivity. It posts it under a fixed id on channel "myChannel", and first creates
 * that channel on Android 8.0 and later.
 */
package com.melmedor.figurinhasboanoitecomcarinho.dia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.melmedor.figurinhasboanoitecomcarinho.R;
import com.melmedor.figurinhasboanoitecomcarinho.figurinhas.EntryActivity;

import java.util.Calendar;

public class Feed_Dia extends JobIntentService {
    public static void enqueueFeed(Context context, Intent work) {
        // Job id 22 identifies this service's work and differs from the 11 used by MyService_Dia.
        enqueueWork(context, Feed_Dia.class, 22, work);
        Log.i("Script", "-> Feed_Dia.java");
    }

    private void showNotification() {

        Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon_app)).getBitmap();

        Intent de_Volta = new Intent(this, EntryActivity.class);
        // Opens EntryActivity in a fresh task, clearing whatever task that activity already had.
        de_Volta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent once; the tap target and the content
        // intent share it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, de_Volta, PendingIntent.FLAG_ONE_SHOT);

        RemoteViews voltar_Notifi = new RemoteViews(getPackageName(), R.layout.notification_diaria);
        // A tap on the icon_pop view inside the custom layout opens the same activity.
        voltar_Notifi.setOnClickPendingIntent(R.id.icon_pop, pendingIntent);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "myChannel");

        builder.setTicker(getString(R.string.app_name));
        // A time of zero plus setShowWhen(false) keeps any timestamp off the notification.
        builder.setWhen(0L);
        builder.setShowWhen(false);

        builder.setContentTitle("Boa Noite!!!");
        builder.setContentText("Deseje Boa Noite para uma Pessoa Especial 💘 ");
        NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
        big.bigText("Deseje Boa Noite para uma Pessoa Especial 💘...");
        builder.setStyle(big);
        builder.setSmallIcon(getApplicationInfo().icon);//diz o caminho da pra app imagem no app
        builder.setLargeIcon(largeIcon);
        builder.setAutoCancel(true);
        // Re-posting under the same id updates the notification without sounding again.
        builder.setOnlyAlertOnce(true);
        builder.setContent(voltar_Notifi);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();


        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 200;
        // Channels exist only from API 26; the builder above already names "myChannel", so the id
        // here must match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "myChannel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "myChannelName",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 200 makes a new post replace any earlier one still showing.
        notificationManager.notify(notificationId, notification);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Calendar c = Calendar.getInstance();
        int hrs = c.get(Calendar.HOUR_OF_DAY);

        // True only for hrs 19 or 20. At 18:59 hrs is 18 and nothing is shown, at 20:30 it is 20
        // and the notification is posted, and at 21:00 it is skipped.
        if (!(hrs < 19 || hrs > 20)) {
            showNotification();
        }
    }
}
