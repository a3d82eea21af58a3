package com.renbevo.innerbalance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.renbevo.cloudstub.CloudServer;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.renbevo.innerbalance.webapi.IBAPIInterface;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The account and sync jobs run against the cloud stand-in, on the port the app's api_base_url
 * names, with one account on it.
 */
public abstract class CloudTestBase {

    protected static final String EMAIL = "ann@example.com", PASSWORD = "secret1";

    protected final CloudServer server = new CloudServer();
    protected IBApplication app;
    protected SharedPreferences prefs;
    protected String userUuid;

    @Before
    public void startCloud() throws Exception {
        server.start(CloudServer.DEFAULT_PORT);
        userUuid = server.addAccount(EMAIL, PASSWORD);
        app = (IBApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("IBSETTINGS", 0);
        // Each test starts the app afresh, but the executor keeps the time of the last sync in a
        // static field, which outlives a test in this JVM and would hold off the next sync.
        Field lastSync = IBAPIExecutor.class.getDeclaredField("lastSync");
        lastSync.setAccessible(true);
        lastSync.setLong(null, 0);
    }

    @After
    public void stopCloud() throws Exception {
        // A sync still running would go on counting in the next test's executor.
        waitFor(() -> !IBAPIExecutor.getInstance(app).isSyncInProgress());
        server.stop();
    }

    /**
     * Runs the main looper, where the app takes its HTTP answers, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String alertMessage() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString();
    }

    protected IBAPIInterface api() {
        return IBAPIExecutor.getInstance(app).getAPIInterface();
    }

    protected static RequestBody json(String json) {
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /**
     * The account signed in on this device as a sign-in leaves it, without the sync that follows.
     */
    protected User signIn() throws IOException {
        String reply = api().loginUser("other-device", json("{\"Email\":\"" + EMAIL + "\",\"Password\":\"" + PASSWORD + "\"}"))
                .execute().body().string();
        User user = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(reply, User.class);
        user.save();
        app.user = user.saveAsActiveUser(prefs);
        return user;
    }
}
