/*
 * Robolectric tests for the subscription screens and channel creation against TestServer. setUp
 * starts the server and logs in a user. TestServer.channel creates a FallChannel row for that user
 * with is_subscribe "1" or "0" and returns it as a map. open starts home and picks a drawer item,
 * and isSubscribe reads a row's current flag back from Backendless. The tests check that
 * subscriptions list only "1" rows and that deleting one unsubscribes it. They check that the
 * other list searches regardless of case and can subscribe. They also check that a created or
 * edited channel returns to the subscriptions list through the activity result.
 */
package com.app.fallguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fallguard.model.ModelChannel;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.persistence.DataQueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private BackendlessUser user;
    private MainHomeNavigationActivity home;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Kept so the tests can create channel rows owned by this user.
        user = TestServer.loggedInUser("Kitchen");
    }

    private ListView open(int item) throws Exception {
        // Starts a new home screen on each call. The field keeps the latest one so tests can read
        // its views and preferences.
        home = Robolectric.setupActivity(MainHomeNavigationActivity.class);
        // nav_menu3 opens the subscriptions list and nav_menu4 opens the list of channels not yet
        // subscribed, as these tests use them.
        MainHomeNavigationActivityTest.open(home, item);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (ListView) fragment.getView().findViewById(R.id.lvData);
    }

    private static String name(ListView list, int position) {
        return ((ModelChannel) list.getAdapter().getItem(position)).getChannelName();
    }

    private static String isSubscribe(Map row) {
        // Looks the row up again by objectId, so the flag reflects the server rather than the map
        // captured at creation.
        DataQueryBuilder query = DataQueryBuilder.create().setWhereClause("objectId='" + row.get("objectId") + "'");
        return (String) Backendless.Data.of("FallChannel").find(query).get(0).get("is_subscribe");
    }

    @Test
    public void subscriptionsListSubscribedRowsAndDeleteUnsubscribes() throws Exception {
        Map kitchen = TestServer.channel(user, "Kitchen", "1");
        TestServer.channel(user, "Garden", "0");
        ListView list = open(R.id.nav_menu3);
        // The list loads asynchronously, so the adapter stays null until the first response
        // arrives.
        TestServer.waitFor(() -> list.getAdapter() != null);
        // Garden's "0" row is left out, so only Kitchen shows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kitchen", name(list, 0));

        // On the subscriptions list, this button unsubscribes. The flag becomes "0", the saved
        // channel list empties, and the empty view appears.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnSubscribeChannel).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("0", isSubscribe(kitchen));
        assertTrue(new FallGuardPreference(home).getLoggedUserChannel().isEmpty());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.emptySubscriptions).getVisibility());
    }

    @Test
    public void moreChannelsFiltersAndAddSubscribes() throws Exception {
        TestServer.channel(user, "Kitchen", "1");
        Map garden = TestServer.channel(user, "Garden", "0");
        TestServer.channel(user, "Hall", "0");
        ListView list = open(R.id.nav_menu4);
        TestServer.waitFor(() -> list.getAdapter() != null);
        // Only the two unsubscribed rows, Garden and Hall, appear here.
        assertEquals(2, list.getAdapter().getCount());

        EditText search = (EditText) home.findViewById(R.id.input_search);
        // "gAR" matches Garden, showing that the search ignores case and matches part of a name.
        search.setText("gAR");
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Garden", name(list, 0));
        // Clearing the search brings both rows back.
        search.setText("");
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);

        // Position 0 is Garden. Subscribing sets its flag to "1", removes it from this list, and
        // appends it after Kitchen in the saved channel list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnSubscribeChannel).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Hall", name(list, 0));
        assertEquals("1", isSubscribe(garden));
        assertEquals("[Kitchen, Garden]", new FallGuardPreference(home).getLoggedUserChannel().toString());
    }

    @Test
    public void createdChannelShowsInSubscriptionsAndEditChangesIt() throws Exception {
        ListView list = open(R.id.nav_menu3);
        home.findViewById(R.id.img_createnew).performClick();
        IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        // Home starts creation with request code 200. receiveResult below passes the same intent
        // back.
        assertEquals(200, create.requestCode);
        CreateChannel creator = Robolectric.buildActivity(CreateChannel.class, create.intent).setup().get();
        // An empty name sets an error and keeps the screen open, with nothing saved.
        creator.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((EditText) creator.findViewById(R.id.input_channelName)).getError());
        assertFalse(creator.isFinishing());

        ((EditText) creator.findViewById(R.id.input_channelName)).setText("Hall");
        creator.findViewById(R.id.btn_submit).performClick();
        // The save is asynchronous, so the screen finishing is what shows the server has answered.
        TestServer.waitFor(creator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        // Delivered by hand because Robolectric does not route one activity's result to another.
        // RESULT_OK makes home reload the list.
        shadowOf(home).receiveResult(create.intent, Activity.RESULT_OK, null);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Hall", name(list, 0));

        // Tapping a row opens CreateChannel for editing, with the row passed as JSON, so the name
        // field starts as Hall.
        list.getAdapter().getView(0, null, list).performClick();
        IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        CreateChannel editor = Robolectric.buildActivity(CreateChannel.class, edit.intent).setup().get();
        EditText name = (EditText) editor.findViewById(R.id.input_channelName);
        assertEquals("Hall", name.getText().toString());
        name.setText("Hallway");
        editor.findViewById(R.id.btn_submit).performClick();
        TestServer.waitFor(editor::isFinishing);
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, null);
        TestServer.waitFor(() -> "Hallway".equals(name(list, 0)));
        // Still one row, because the save carried the row's objectId and updated it instead of
        // adding a new one.
        assertEquals(1, list.getAdapter().getCount());
    }
}
