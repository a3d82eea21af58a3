package com.renbevo.innerbalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends CloudTestBase {

    // Closed after the test: left alive, a later test's day/night change would recreate it.
    private ActivityController<SignUpActivity> controller;

    @After
    public void closeActivity() {
        controller.close();
    }

    private SignUpActivity register(String firstName) {
        controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        int[] fields = {R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtPassword, R.id.txtConfirmPassword};
        String[] values = {firstName, "Lee", "bea@example.com", "secret2", "secret2"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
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
        assertEquals(app.user.user_uuid, prefs.getString("User_Uuid", null));
    }

    @Test
    public void emptyFirstNameIsRefused() throws Exception {
        SignUpActivity activity = register("");

        assertEquals(activity.getString(R.string.Firstname_length_error), alertMessage());
        assertEquals("0", app.user.user_uuid);
    }
}
