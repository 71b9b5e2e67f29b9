/*
 * Shared helpers for the Robolectric tests. start brings up one BackendlessStandIn per JVM and
 * initialises the SDK for the current test application, and waitFor polls a condition while
 * draining the main looper. The other helpers create a server-side user, a saved login and
 * FallChannel rows through blocking SDK calls, so every test must call start in @Before before
 * using them.
 */
package com.app.fallguard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.fallguard.constant.Constant;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.BackendlessStandIn;

/** Starts the Backendless stand-in once, points the app at it, and waits on the main looper. */
class TestServer {

    /**
     * Static, so every test class in the JVM reuses one server and its in-memory tables.
     */
    private static BackendlessStandIn server;

    static synchronized void start() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick any free port; url() reports the one actually bound.
            server = new BackendlessStandIn(0);
            System.setProperty("backendless.url", server.url());
        }
        // This runs on every call, because Robolectric gives each test a new Application object
        // and the SDK must be initialised again with it.
        Backendless.setUrl(Constant.SERVER_URL);
        Backendless.initApp(RuntimeEnvironment.getApplication(), Constant.APPLICATION_ID, Constant.API_KEY);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling plus a 20 ms sleep, about 10 seconds, so background threads
        // have time to post their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check, so a condition that never came true fails the test instead of
        // passing unnoticed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Registers a new user through the SDK; its password is "secret1". */
    static BackendlessUser newUser(String channel) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(UUID.randomUUID() + "@example.com");
        user.setPassword("secret1");
        user.setProperty("name", "Ann Lee");
        user.setProperty("phone", "555 0100");
        user.setProperty("channel", channel);
        return Backendless.UserService.register(user);
    }

    /** Registers a user, logs it in through the SDK and saves it as LoginActivity does. */
    static BackendlessUser loggedInUser(String channel) {
        // Relies on newUser's fixed password "secret1".
        BackendlessUser user = Backendless.UserService.login(newUser(channel).getEmail(), "secret1");
        FallGuardPreference preference = new FallGuardPreference(RuntimeEnvironment.getApplication());
        // The user is stored as Gson JSON, together with the logged-in flag below.
        preference.saveLoggedUser(new Gson().toJson(user));
        preference.saveLogging(true);
        return user;
    }

    /** Saves a FallChannel row for this user through the SDK. */
    static Map channel(BackendlessUser user, String name, String isSubscribe) {
        Map row = new HashMap();
        row.put("channelName", name);
        row.put("description", name + " alerts");
        row.put("user_email", user.getEmail());
        row.put("is_subscribe", isSubscribe);
        return Backendless.Data.of("FallChannel").save(row);
    }
}
