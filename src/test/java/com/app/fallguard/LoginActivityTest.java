/*
 * Robolectric tests drive the login screen against the local server that TestServer starts. Each
 * test launches LoginActivity through the package's launch intent, fills in or leaves empty the
 * email and password fields, and clicks login. It then checks the started activity, the toast, the
 * field error or what FallGuardPreference now holds. Server replies arrive off the main thread, so
 * any assertion that depends on them goes through TestServer.waitFor, which keeps idling the main
 * looper until the condition holds.
 */
package com.app.fallguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.fallguard.util.FallGuardPreference;
import com.backendless.BackendlessUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the SDK is initialised before any activity is built; the
        // server itself is created only once per JVM.
        TestServer.start();
    }

    private LoginActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.app.fallguard");
        // Fails early if the manifest's launcher entry is not LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist and any redirect made on
        // launch has already fired, which savedLoginGoesStraightHome relies on.
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private LoginActivity logIn(BackendlessUser user, String password) {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.input_email)).setText(user.getEmail());
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void logsInSavesTheUserAndOpensHome() throws Exception {
        BackendlessUser user = TestServer.newUser("A");
        LoginActivity activity = logIn(user, "secret1");

        // peek leaves the intent queued, so the getNextStartedActivity call below still sees it.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainHomeNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FallGuardPreference preference = new FallGuardPreference(activity);
        assertEquals(user.getEmail(), preference.getLoggedUser().getEmail());
        // TestServer.newUser stored channel "A" on the user, so the saved channel list is expected
        // to start with it.
        assertEquals("A", preference.getLoggedUserChannel().get(0));
    }

    @Test
    public void wrongPasswordShowsTheFault() throws Exception {
        LoginActivity activity = logIn(TestServer.newUser("A"), "wrong");

        TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid login or password.", ShadowToast.getTextOfLatestToast());
        // A failed login must not navigate anywhere.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedLoginGoesStraightHome() {
        // Only the logged-in flag is written, with no user saved; launching alone must redirect,
        // with no wait on the network.
        new FallGuardPreference(RuntimeEnvironment.getApplication()).saveLogging(true);
        LoginActivity activity = launch();
        assertEquals(MainHomeNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFieldShowsItsError() throws Exception {
        LoginActivity activity = launch();
        // Both fields are empty, so validation must stop the click, and the error is checked at
        // once, without waiting for the server.
        activity.findViewById(R.id.btn_login).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.input_email)).getError());
    }
}
