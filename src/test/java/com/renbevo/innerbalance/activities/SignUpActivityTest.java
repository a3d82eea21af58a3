/*
 * Runs the sign-up screen against the local HTTP server from CloudTestBase, which also supplies
 * app, prefs, waitFor and alertMessage. The register helper fills the five form fields and presses
 * submit, and each test then checks the app's user, the stored preferences or the alert that was
 * shown.
 */
package com.renbevo.innerbalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.renbevo.cloudstub.CloudServer;
import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends CloudTestBase {

    // Closed after the test: left alive, a later test's day/night change would recreate it.
    private ActivityController<SignUpActivity> controller;

    @After
    public void closeActivity() {
        // close() takes the activity through pause, stop and destroy.
        controller.close();
    }

    /**
     * Fills first name, last name, email, password and confirmation from two parallel arrays, in
     * that order; only the first name varies between tests.
     */
    private SignUpActivity register(String firstName) {
        controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        int[] fields = {R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtPassword, R.id.txtConfirmPassword};
        String[] values = {firstName, "Lee", "bea@example.com", "secret2", "secret2"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        // Submitting starts the request; the success test then waits with waitFor until the
        // activity is finishing before it reads any result.
        activity.findViewById(R.id.btnSubmit).performClick();
        return activity;
    }

    @Test
    public void createsTheAccountAndMakesItActive() throws Exception {
        SignUpActivity activity = register("Bea");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("bea@example.com", app.user.email);
        assertNotNull(app.user.userToken);
        // The new user's uuid must also be saved under User_Uuid, where the next start reads it.
        assertEquals(app.user.user_uuid, prefs.getString("User_Uuid", null));
    }

    @Test
    public void emptyFirstNameIsRefused() throws Exception {
        SignUpActivity activity = register("");

        assertEquals(activity.getString(R.string.Firstname_length_error), alertMessage());
        // The user uuid stays at "0", the value it has before any sign-up.
        assertEquals("0", app.user.user_uuid);
    }

    @Test
    public void refusedFieldShowsTheServersMessage() throws Exception {
        // The cloud stand-in refuses no field, so a server that answers 400 takes its port.
        server.stop();
        // Bound on loopback at the same port the cloud server used, so the app's requests reach it
        // unchanged.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CloudServer.DEFAULT_PORT), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"Response\":\"Last name is not valid\"}".getBytes(StandardCharsets.UTF_8);
            // Every path answers 400 with a JSON body whose Response field the app is expected to
            // show in its alert.
            exchange.sendResponseHeaders(400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try {
            register("Bea");

            assertEquals("Last name is not valid", alertMessage());
            assertEquals("0", app.user.user_uuid);
        } finally {
            // In finally, so the port is released even when an assertion fails; stop(0) does not
            // wait for open exchanges.
            refusing.stop(0);
        }
    }
}
