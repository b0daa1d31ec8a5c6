/*
 * Holds the seed accounts' emails and shared password and three helpers used in this order: reset
 * before each test, login to act as a seed user, and waitFor to pump the main looper until
 * background results are posted.
 */
package com.zensatro.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zensatro.ZensaTroClient;
import com.zensatro.backend.Backend;

import java.util.function.BooleanSupplier;
import org.robolectric.util.ReflectionHelpers;

/** What every test of the app needs: the backend stand-in, a clean start, and waiting for tasks. */
public final class TestApp {
    public static final String VENDOR = "vendor@example.com";
    public static final String CLIENT = "client@example.com";
    public static final String PASSWORD = "password";

    private TestApp() {
    }

    /**
     * The backend stand-in running with its seed data, the app logged out, and the state that the
     * app keeps in statics (they outlive one test in Robolectric's sandbox) dropped.
     */
    public static void reset() {
        Backend.ensureRunning();
        // The server must be running first, because reset sends it a control request.
        Backend.reset();
        ZensaTroClient.logout();
        // Clearing the cached description makes the next read load it again.
        ReflectionHelpers.setStaticField(ZensaTroClient.class, "_applicationDescription", null);
    }

    /** Logs in as the user would, through the client (the login screen does the same). */
    public static void login(String email) {
        // A failed login throws here, so the test fails where it logs in, not at a later
        // assertion.
        if (!ZensaTroClient.getClient().authenticate(email, PASSWORD).isValid()) {
            throw new AssertionError("login failed for " + email);
        }
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks work on background threads and
     * post their results to the main looper.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds. The condition is checked after each idle, so one already
        // true returns at once; the 10 ms sleep gives background threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
