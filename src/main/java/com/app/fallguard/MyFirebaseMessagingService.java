/*
 * Handles incoming Firebase data messages. onMessageReceived copies the alert text, channel name
 * and send time into a Bundle, and processNotificationData then looks the channel up in the local
 * database. Messages for an unknown channel are dropped. For a known channel the message is saved
 * through PushMessageContentProvider. When a user is logged in and the text contains an alert
 * keyword, a notification is posted and DetectActivity is told of the alert, by local broadcast if
 * it is running or by being started otherwise. sendNotification waits for ImageLoader to fetch the
 * channel icon and passes it through the icona field into the builder.
 */
package com.app.fallguard;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.database.PushettaDatabaseHelper;
import com.app.fallguard.model.ModelChannelData;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.BackendlessUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Notification messages
        // are only received here in onMessageReceived when the app is in the foreground.
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only data payloads are processed; a message that carries only a notification payload
            // does nothing here.
            String alert_message = remoteMessage.getData().get("alert_msg");
            String channel_name = remoteMessage.getData().get("channel_name");

            Bundle mBundle =new Bundle();
            mBundle.putString("alert_msg", alert_message);
            mBundle.putString("channel_name", channel_name);
            // The push type is always set to plain_push, so for a known channel
            // processNotificationData takes the branch that stores the message.
            mBundle.putString("push_type", "plain_push");
            // The send time in milliseconds, as text. processNotificationData replaces it with the
            // formatted receive time when it stores the message.
            mBundle.putString("google.sent_time", ""+remoteMessage.getSentTime());

            processNotificationData(mBundle);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

        }
    }

    private NotificationManager mNotificationManager;
    /**
     * Written by setIcon in the image callback and read right after by getIcon for the large icon;
     * it stays null when loading fails.
     */
    Bitmap icona = null;

    // Create and show a notification containing the received message.
    private void sendNotification(final String messaggio,final String titolo,final String urlicona) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainHomeNavigationActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainHomeNavigationActivity.class), 0);
        // Builds a resource URI so the notification plays the app's own tone from res/raw.
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mygeneratedtone);
        ImageSize targetSize = new ImageSize(50, 50);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A null or empty icon URL is passed as "". The notification is only built in the
        // callback, after the image request finishes.
        imageLoader.loadImage((urlicona == null || urlicona.isEmpty()) ? "" : urlicona, targetSize, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // An icon that can't be loaded still leaves the alert to be shown, without it.
                onLoadingComplete(imageUri, view, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setIcon(loadedImage);
                // A random id from 0 to 100 lets alerts usually stack. Two alerts that draw the
                // same id replace each other.
                int NOTIFICATION_ID = randInt(0, 100);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        MyFirebaseMessagingService.this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(getIcon())
                        .setContentTitle(titolo)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(
                                messaggio))
                        .setSound(alarmSound)
                        .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setAutoCancel(true)
                        .setContentText(messaggio);
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        });
    }
    private void setIcon(Bitmap i){
        icona = i;
    }
    private Bitmap getIcon(){
        return icona;
    }
    /**
     * For example, randInt(0, 100) calls nextInt(101), giving 0 to 100, then adds 0.
     */
    public static int randInt(int min, int max)
    {
        Random rand = new Random();
        // nextInt excludes the top value so we have to add 1 to make sure the
        // maximum value is included.
        return rand.nextInt((max - min) + 1) + min;
    }



    private void processNotificationData(Bundle extras)
    {
        String alert_msg = extras.getString("alert_msg");
        String channel_name = extras.getString("channel_name");
        String push_type = extras.getString("push_type");
        String time = extras.getString("google.sent_time");
        // These defaults stay in use only when push_type isn't plain_push, and then the title
        // reads "default".
        String titolo = "default";
        String urlicona = "default";
        PushettaDatabaseHelper pushettaDatabaseHelper = new PushettaDatabaseHelper(getApplicationContext());

        // A channel missing from the local table means the message is neither stored nor shown.
        ModelChannelData modelChannelData = pushettaDatabaseHelper.getChannelByname(channel_name);
        if(modelChannelData != null) {

                if(push_type != null && push_type.equalsIgnoreCase("plain_push")) {

                    titolo = modelChannelData.getChannelName();
                    urlicona = modelChannelData.getImage() + "";
                        /* Insert message in database*/
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    ContentValues values = new ContentValues();
                    values.put("body", alert_msg);
                    values.put("channel_name", channel_name);
                    values.put("channel_icon_image", modelChannelData.getImage() + "");
                    values.put("date_created", df.format(Calendar.getInstance().getTime()));
                    // The time becomes the local receive time, not the send time from the payload.
                    time = df.format(Calendar.getInstance().getTime());
                    values.put("preview_url", urlicona);

                    getContentResolver().insert(PushMessageContentProvider.CONTENT_URI, values);


                }

                BackendlessUser loggedUser = new FallGuardPreference(getApplicationContext()).getLoggedUser();
                // Needs a saved user, the login flag set, and a match in the lower-cased message
                // text. For example, "Falling Detected" matches "falling". Logout in
                // MainHomeNavigationActivity clears the user and the flag, so alerts stop after
                // it.
                if (loggedUser != null && new FallGuardPreference(getApplicationContext()).getLogging() && (alert_msg.toLowerCase().contains("falling") || alert_msg.toLowerCase().contains("walking") || alert_msg.toLowerCase().contains("help") || alert_msg.toLowerCase().contains("shouting")|| alert_msg.toLowerCase().contains("help detected!!")|| alert_msg.toLowerCase().contains("falling detected!!") || alert_msg.toLowerCase().contains("Shouting detected!!") || alert_msg.toLowerCase().contains("walking detected!!"))) {
                    sendNotification(alert_msg, titolo, urlicona);
                    // A non-null DetectActivity.context is taken to mean that screen is running,
                    // so it gets a local broadcast. Otherwise it is started, with NEW_TASK because
                    // a service has no task of its own.
                    if (DetectActivity.context != null) {
                        sendResult(alert_msg, time);
                    } else {
                        Intent notificationIntent = new Intent(getApplicationContext(), DetectActivity.class);
                        notificationIntent.setAction(Intent.ACTION_MAIN);
                        notificationIntent.putExtra("msg", alert_msg);
                        notificationIntent.putExtra("time", time);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                         startActivity(notificationIntent);
                    }
                }
            }

    }

    public void sendResult(String message,String time) {
        // DetectActivity's receiver listens for the action "com.detect". The message and time
        // extras are added only when the message is non-null.
        Intent intent = new Intent("com.detect");
        if(message != null){
            intent.putExtra("msg", message);
            intent.putExtra("time", time);
        }
        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);
    }


}
