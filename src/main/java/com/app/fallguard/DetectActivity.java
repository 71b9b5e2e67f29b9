/*
 * Displays one alert's message and time, and keeps showing the newest alert while the screen stays
 * open. The static context is non-null only between onCreate and onDestroy, so other code can tell
 * whether the screen is open. While the receiver is registered, each "com.detect" broadcast
 * replaces the shown text with that broadcast's "msg" and "time" extras, the same extras the
 * starting intent uses.
 */
package com.app.fallguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows an alert's message and time. While it is open, context is set and MyFirebaseMessagingService
 * hands it new alerts as "com.detect" broadcasts.
 */
public class DetectActivity extends AppCompatActivity {

    /**
     * Cleared in onDestroy, so it never points at a destroyed screen.
     */
    public static Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAlert(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect);
        context = this;
        showAlert(getIntent());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.detect"));
    }

    private void showAlert(Intent intent) {
        ((TextView) findViewById(R.id.textMessageBody)).setText(intent.getStringExtra("msg"));
        ((TextView) findViewById(R.id.txtTimeStamp)).setText(intent.getStringExtra("time"));
    }

    @Override
    protected void onDestroy() {
        // Must pair with the register call in onCreate. Without it, the broadcast manager would
        // keep referencing this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        context = null;
        super.onDestroy();
    }
}
