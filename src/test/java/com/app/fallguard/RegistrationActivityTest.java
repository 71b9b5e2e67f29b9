/*
 * Robolectric tests for the sign-up form against the TestServer backend. The first test seeds the
 * Channel table and waits for the activity to prefill the channel field. It then picks channels in
 * the dialog, submits a valid form, and checks that the user is saved as logged in with the chosen
 * channels before home opens. The second test submits an empty form, mismatched passwords and a
 * too-short password, checks each error, and checks that no user reached the server.
 */
package com.app.fallguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.persistence.DataQueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private RegistrationActivity activity;
    /**
     * JUnit builds a new instance per test, so each test registers an address that no earlier test
     * on the shared server has used.
     */
    private final String email = UUID.randomUUID() + "@example.com";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * activity must be set before this is called.
     */
    private void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void fillForm(String password, String confirmation) {
        fill(R.id.input_first_name, "Ann");
        fill(R.id.input_familty, "Lee");
        fill(R.id.input_email, email);
        fill(R.id.input_mobile_number, "555 0100");
        fill(R.id.input_password, password);
        fill(R.id.input_conformation, confirmation);
    }

    @Test
    public void pickedChannelsAreRegisteredAndTheUserOpensHome() throws Exception {
        // The picker count of 3 below assumes the Channel table holds only these rows, since a
        // find with no where clause returns every row.
        for (String name : new String[] {"A", "B", "C"}) {
            Map row = new HashMap();
            row.put("channelName", name);
            Backendless.Data.of("Channel").save(row);
        }
        activity = Robolectric.setupActivity(RegistrationActivity.class);
        EditText channels = (EditText) activity.findViewById(R.id.input_channelName);
        // The channels load after creation, and the field is expected to be prefilled with the
        // first one, "A".
        TestServer.waitFor(() -> "A".equals(channels.getText().toString()));

        activity.findViewById(R.id.llSelectchannel).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.lvChannel);
        assertEquals(3, list.getAdapter().getCount());
        // getView builds a fresh row for position 1 ("B") and clicks it; "A" stays picked, so Done
        // joins the two as "A, B".
        list.getAdapter().getView(1, null, list).performClick();
        picker.findViewById(R.id.imgDone).performClick();
        assertEquals("A, B", channels.getText().toString());

        fillForm("secret1", "secret1");
        activity.findViewById(R.id.btn_submit).performClick();
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainHomeNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FallGuardPreference preference = new FallGuardPreference(activity);
        assertEquals(email, preference.getLoggedUser().getEmail());
        assertEquals("Ann Lee", preference.getLoggedUser().getProperty("name"));
        // The saved channel list keeps the order in which the channels were picked.
        assertEquals(Arrays.asList("A", "B"), preference.getLoggedUserChannel());
        // The logged-in flag is set too, which sends later launches of LoginActivity straight
        // home.
        assertTrue(preference.getLogging());
    }

    @Test
    public void invalidFormsAreRefusedAndSendNothing() throws Exception {
        activity = Robolectric.setupActivity(RegistrationActivity.class);
        // Submitting an empty form stops at the first-name error.
        activity.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.input_first_name)).getError());

        fillForm("secret1", "secret2");
        activity.findViewById(R.id.btn_submit).performClick();
        // A password mismatch is reported as a toast, not as a field error.
        assertEquals(activity.getString(R.string.error_match_password), ShadowToast.getTextOfLatestToast());

        // Three characters fall below the four-character minimum named in the expected error.
        fillForm("abc", "abc");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("between 4 and 10 alphanumeric characters",
                ((EditText) activity.findViewById(R.id.input_password)).getError().toString());

        // Idles the looper once, so that any request queued by the clicks would have run before
        // the check that nothing was sent.
        TestServer.waitFor(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The email is put straight into a field='value' clause; a UUID address contains no quote
        // that would break it.
        DataQueryBuilder query = DataQueryBuilder.create().setWhereClause("email='" + email + "'");
        // No Users row with this email proves that no register call reached the server.
        assertTrue(Backendless.Data.of(BackendlessUser.class).find(query).isEmpty());
    }
}
