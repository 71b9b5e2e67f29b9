/*
 * Robolectric tests for what happens when an alert push arrives, and for the stored-push list.
 * setUp seeds two local channels: one with a launcher-icon image and one whose image is the text
 * "null". receive feeds MyFirebaseMessagingService a message shaped like a topic push. Helpers
 * count stored rows through the content provider and posted notifications through the shadow
 * NotificationManager. The tests check that an alert for a known channel is stored even without a
 * login, but is notified and opened only for a logged-in user. They also check that the alert
 * screen and the notifications list react as the user sees them.
 */
package com.app.fallguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.database.PushettaDatabaseHelper;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.BackendlessUser;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Robolectric gives each test a fresh application and database, so setUp's rows never pile up
     * across tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SQLiteDatabase database = new PushettaDatabaseHelper(app).getWritableDatabase();
        ContentValues channel = new ContentValues();
        channel.put("name", "Kitchen");
        channel.put("image", "drawable://" + R.mipmap.ic_launcher);
        database.insert("channel", null, channel);
        // A channel without an image, stored as the home sync stores it.
        channel.put("name", "Hall");
        // The literal text "null", not SQL NULL. The first test expects this to produce a
        // notification without a large icon.
        channel.put("image", "null");
        database.insert("channel", null, channel);
    }

    private void logIn() {
        BackendlessUser user = new BackendlessUser();
        user.setEmail("ann@example.com");
        // Saved the same way LoginActivity saves a login, so the service sees a logged-in user.
        new FallGuardPreference(app).saveLoggedUser(new Gson().toJson(user));
        new FallGuardPreference(app).saveLogging(true);
    }

    private static void receive(String channel, String message) {
        Bundle data = new Bundle();
        // "from" names the topic, "channel_name" names the same channel, and "alert_msg" carries
        // the text to show.
        data.putString("from", "/topics/" + channel);
        data.putString("alert_msg", message);
        data.putString("channel_name", channel);
        // Creates the service and calls onMessageReceived directly on the test thread, bypassing
        // Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private int stored() {
        // A null projection and null selection count every row in the push table.
        Cursor cursor = app.getContentResolver().query(PushMessageContentProvider.CONTENT_URI, null, null, null, null);
        return cursor.getCount();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int notifications() {
        return shadowOf(notificationManager()).getAllNotifications().size();
    }

    /**
     * Reads the first posted notification, so callers first make sure exactly one is present.
     */
    private Icon largeIcon() {
        return shadowOf(notificationManager()).getAllNotifications().get(0).getLargeIcon();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void alertForAKnownChannelIsStoredNotifiedAndOpened() throws Exception {
        logIn();
        receive("Kitchen", "Help detected!!");
        assertEquals(1, stored());
        // The notification is expected to be posted asynchronously, so the test polls instead of
        // asserting at once.
        TestServer.waitFor(() -> notifications() == 1);
        assertNotNull(largeIcon());
        // With no alert screen open, the service starts DetectActivity with the message and a
        // formatted time.
        Intent detect = shadowOf(app).getNextStartedActivity();
        assertEquals(DetectActivity.class.getName(), detect.getComponent().getClassName());
        assertEquals("Help detected!!", detect.getStringExtra("msg"));
        // The time extra must use the same yyyy-MM-dd HH:mm:ss form that UIHelpers parses.
        assertTrue(detect.getStringExtra("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // A channel missing from the local table is neither stored nor notified, so both counts
        // stay at 1.
        receive("Attic", "Help detected!!");
        assertEquals(1, stored());
        assertEquals(1, notifications());

        // Cleared so that largeIcon reads Hall's notification rather than Kitchen's.
        notificationManager().cancelAll();
        receive("Hall", "Falling detected!!");
        TestServer.waitFor(() -> notifications() == 1);
        // Hall's image text "null" produces a notification with no large icon.
        assertNull(largeIcon());
    }

    @Test
    public void withoutALoggedInUserTheAlertIsOnlyStored() {
        receive("Kitchen", "Help detected!!");
        assertEquals(1, stored());
        // Without a login nothing is posted and no screen is started, but the push row is still
        // written.
        assertEquals(0, notifications());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openAlertScreenTakesNewAlertsAndClearsItsContextOnClose() {
        logIn();
        Intent intent = new Intent(app, DetectActivity.class)
                .putExtra("msg", "Falling detected!!").putExtra("time", "2026-12-15 10:00:00");
        // setup drives the activity through create, start and resume, so the receiver is
        // registered before the push arrives.
        ActivityController<DetectActivity> controller = Robolectric.buildActivity(DetectActivity.class, intent).setup();
        DetectActivity screen = controller.get();
        assertEquals("Falling detected!!", text(screen.getWindow().getDecorView(), R.id.textMessageBody));
        assertEquals("2026-12-15 10:00:00", text(screen.getWindow().getDecorView(), R.id.txtTimeStamp));
        // While the screen is open, the static field points at it.
        assertSame(screen, DetectActivity.context);

        receive("Kitchen", "Shouting detected!!");
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With the screen open, the service broadcasts to it instead of starting a second
        // DetectActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Shouting detected!!", text(screen.getWindow().getDecorView(), R.id.textMessageBody));

        // Destroying the activity runs onDestroy, which unregisters the receiver and clears
        // context.
        controller.pause().stop().destroy();
        assertNull(DetectActivity.context);
    }

    @Test
    public void notificationsListNewestFirstDeleteARowsChannelAndClearAll() throws Exception {
        // The home screen talks to TestServer, so the server and a logged-in user must be ready
        // before home starts.
        TestServer.start();
        TestServer.loggedInUser("");
        // Rows are inserted oldest first, so the list, sorted by descending _id, shows them in
        // reverse. Only the Garden push has a preview image.
        String[][] pushes = {{"Kitchen", "zero", "2026-01-01 08:00:00", null}, {"Kitchen", "first", "2026-01-02 13:04:05", null},
                {"Garden", "second", "2026-01-03 09:00:00", "drawable://" + R.drawable.ic_checked}};
        for (String[] push : pushes) {
            ContentValues values = new ContentValues();
            values.put("channel_name", push[0]);
            values.put("body", push[1]);
            values.put("date_created", push[2]);
            values.put("preview_url", push[3]);
            // Inserted through the provider, so the rows land where FragmentPushes reads them.
            app.getContentResolver().insert(PushMessageContentProvider.CONTENT_URI, values);
        }
        MainHomeNavigationActivity home = Robolectric.setupActivity(MainHomeNavigationActivity.class);
        // Home shows the pushes fragment in content_frame without any drawer selection.
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(R.id.lvData);
        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // Position 0 holds the last insert, "second".
        assertEquals("second", text(newest, R.id.textMessageBody));
        ImageView icon = (ImageView) newest.findViewById(R.id.iconChannel);
        // The preview loads asynchronously. The wait ends once the icon is no longer the launcher
        // default.
        TestServer.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.mipmap.ic_launcher);
        // The row is recycled for a push without an image.
        View kitchen = list.getAdapter().getView(1, newest, list);
        // Recycling the row must reset the icon to the launcher default, or Garden's image would
        // stay on the Kitchen row.
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Kitchen", text(kitchen, R.id.textChannelName));
        // The list shows times as dd MMM yyyy hh:mm:ss a, so 13:04:05 becomes 01:04:05 PM.
        assertEquals("02 Jan 2026 01:04:05 PM", text(kitchen, R.id.txtTimeStamp));

        // Deleting a row removes every push of that row's channel. Both Kitchen pushes go, leaving
        // only Garden's, and the list shrinks with the store.
        kitchen.findViewById(R.id.llDelete).performClick();
        assertEquals(1, stored());
        assertEquals(1, list.getAdapter().getCount());

        // The fragment's delete item must appear in the toolbar's menu.
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete));
        shadowOf(home).clickMenuItem(R.id.action_delete);
        // The delete action asks for confirmation in a SweetAlert dialog, and confirming clears
        // every stored push.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(0, stored());
        assertEquals(0, list.getAdapter().getCount());
        // With no rows left, the ListView shows its empty view.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.emptySubscriptions).getVisibility());
    }
}
