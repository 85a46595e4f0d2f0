/*
 * Opens the app, showing no layout; every creation sends one explicit broadcast, addressed by
 * class alone, to MyBroadCastReceiver_Dia.
 */
package com.melmedor.figurinhasboanoitecomcarinho.figurinhas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melmedor.figurinhasboanoitecomcarinho.dia.MyBroadCastReceiver_Dia;

/**
 * The app's start; its first broadcast to MyBroadCastReceiver_Dia schedules the daily alarms.
 */
public class EntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, including a relaunch, and the intent carries no action or
        // extras.
        sendBroadcast(new Intent(this, MyBroadCastReceiver_Dia.class));
    }
}
