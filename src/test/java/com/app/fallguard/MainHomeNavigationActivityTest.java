/*
 * Robolectric tests for the home screen, each starting with a user that TestServer has registered,
 * logged in and saved in FallGuardPreference. They cover the drawer header and the default
 * FragmentPushes, and the sync of the user's FallChannel rows into the local
 * PushettaDatabaseHelper tables. They also cover the double-back exit, the profile fragment, and
 * logout, which must wipe stored pushes, preferences and subscriptions before opening
 * LoginActivity. Results that depend on the server are polled with TestServer.waitFor.
 */
package com.app.fallguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.database.PushettaDatabaseHelper;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainHomeNavigationActivityTest {

    /**
     * A new user per test with a random email, so rows that earlier tests left on the shared
     * in-memory server never match it.
     */
    private BackendlessUser user;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Saved before any activity is built, because the header and the profile read the user
        // from preferences.
        user = TestServer.loggedInUser("Kitchen");
    }

    private MainHomeNavigationActivity home() {
        return Robolectric.setupActivity(MainHomeNavigationActivity.class);
    }

    /**
     * Selects a drawer item as a tap would; it is static and package-private so other test classes
     * can reuse it.
     */
    static void open(MainHomeNavigationActivity home, int item) throws Exception {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // A condition that is already true makes waitFor idle the main looper just once, which
        // commits the queued fragment transaction before the caller inspects it.
        TestServer.waitFor(() -> true);
    }

    @Test
    public void showsTheUserAndSyncsItsChannelsByName() throws Exception {
        // Kitchen is subscribed ("1") and Garden is not ("0"), yet both must be stored locally, as
        // the wait for size 2 shows; the returned map keeps its objectId, so saving it again later
        // updates the row.
        Map kitchen = TestServer.channel(user, "Kitchen", "1");
        TestServer.channel(user, "Garden", "0");
        MainHomeNavigationActivity home = home();
        NavigationView navigationView = (NavigationView) home.findViewById(R.id.navigation_view);
        assertEquals("Ann Lee", ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(user.getEmail(), ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_email)).getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPushes);

        PushettaDatabaseHelper helper = new PushettaDatabaseHelper(home);
        // The sync runs asynchronously after the activity is created.
        TestServer.waitFor(() -> helper.getAllSubcribe().size() == 2);
        kitchen.put("description", "changed");
        // The map carries its objectId, so this save changes the server row in place, and getData
        // then resyncs it.
        Backendless.Data.of("FallChannel").save(kitchen);
        home.getData();
        TestServer.waitFor(() -> "changed".equals(helper.getChannelByname("Kitchen").getDescription()));
        // The count stays at 2 after the resync, so rows are matched by name and updated, not
        // appended; an unknown name gives null.
        assertEquals(2, helper.getAllSubcribe().size());
        assertNull(helper.getChannelByname("Hall"));
    }

    @Test
    public void opensWithNoSavedUser() {
        new FallGuardPreference(RuntimeEnvironment.getApplication()).clearLoggedUser();
        // Building the home screen must not depend on a saved user.
        assertTrue(home().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPushes);
    }

    @Test
    public void backTwiceExits() {
        MainHomeNavigationActivity home = home();
        // The first back press must not finish the activity; only a second press in a row does.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void profileShowsTheSavedUser() throws Exception {
        MainHomeNavigationActivity home = home();
        // nav_menu2 is expected to show FragmentProfile in the content frame.
        open(home, R.id.nav_menu2);
        FragmentProfile profile = (FragmentProfile) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Ann Lee", ((TextView) profile.getView().findViewById(R.id.tv_name)).getText().toString());
        assertEquals(user.getEmail(), ((TextView) profile.getView().findViewById(R.id.tv_email)).getText().toString());
        // The phone number comes from the phone property that TestServer.newUser sets.
        assertEquals("555 0100", ((TextView) profile.getView().findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void logoutClearsEverythingAndOpensLogin() throws Exception {
        TestServer.channel(user, "Kitchen", "1");
        MainHomeNavigationActivity home = home();
        PushettaDatabaseHelper helper = new PushettaDatabaseHelper(home);
        // The test waits for the sync first, so an empty table afterwards proves that logout
        // cleared it, not that the sync had not yet run.
        TestServer.waitFor(() -> helper.getAllSubcribe().size() == 1);
        ContentValues push = new ContentValues();
        push.put("body", "help");
        // Gives logout a stored push to delete; only the body column is set.
        home.getContentResolver().insert(PushMessageContentProvider.CONTENT_URI, push);

        open(home, R.id.nav_menu5);
        // nav_menu5 opens a SweetAlert confirmation; the assertions below run without waiting, so
        // confirming must finish the logout synchronously.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        Cursor pushes = home.getContentResolver().query(PushMessageContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, pushes.getCount());
        assertNull(new FallGuardPreference(home).getLoggedUser());
        assertFalse(new FallGuardPreference(home).getLogging());
        assertTrue(helper.getAllSubcribe().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
