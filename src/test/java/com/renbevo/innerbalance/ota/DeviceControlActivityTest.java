/*
 * Runs a firmware update end to end inside Robolectric. Setup records a recent BLE sensor flagged
 * for a firmware update and turns off the after-session mood question, so showing a session report
 * offers the update at once. acceptUpdate answers both prompts, opens DeviceControlActivity from
 * the intent the report started, and plays the sensor through the Bluetooth shadows with the GATT
 * services a test supplies. With the full OTA service every written chunk is kept and compared
 * with the raw firmware image; without that service, or without its notify characteristic, the
 * screen reports failure and the stored firmware version stays as it was.
 */
package com.renbevo.innerbalance.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belletra.libota.bleGlobalVariables;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.fragments.IBPromptDialogFragment;
import com.renbevo.innerbalance.fragments.SessionReportFragment;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;
import com.renbevo.innerbalance.utils.SensorPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The firmware update as the session report offers it, with Robolectric's Bluetooth shadows
 * playing the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    /**
     * Used both in the saved recent-sensor list and to fetch the shadowed remote device, so the
     * two refer to the same sensor.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    // Closed after the test: left alive, a later test's day/night change would recreate them.
    private ActivityController<MainActivity> mainController;
    private ActivityController<DeviceControlActivity> otaController;
    private MainActivity main;
    /**
     * Collects every value written to the OTA write characteristic during a test, in order.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void rememberSensorWithOldFirmware() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        SensorPreference sensors = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        // The failure tests expect sensors[0].firmwareVersion to read "1.0" afterwards, as
        // recorded here.
        sensors.addSensorToRecent(SensorPreference.DeviceType.BLE, SensorPreference.DeviceModel.IB, ADDRESS, "2.0", "1.0", "IB sensor", 80, -1);
        // The flag is saved together with the sensor so the report finds it when it opens.
        sensors.firmwareUpdate = true;
        sensors.savePreference(BaseActivity.getSharedPreference());
        // The update is then offered as the report opens rather than after the mood question.
        MoodSelectionPreference mood = MoodSelectionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        mood.shownAfterSession = false;
        mood.savePreference(BaseActivity.getSharedPreference());
    }

    @After
    public void closeActivities() {
        // otaController is set only by acceptUpdate, so tests that stop at the prompt have nothing
        // to close here.
        if (otaController != null) {
            otaController.close();
        }
        mainController.close();
    }

    /**
     * Runs every task queued on the main looper, so dialogs and fragment transactions take effect
     * before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finished session's report, shown as BaseActivity shows it; returns the update prompt, if any.
     */
    private IBPromptDialogFragment showReport(String uuid) {
        // The report gets its session two ways: saved as a row under the uuid passed in its
        // arguments, and set as the application's current session.
        Session session = new Session();
        session.session_uuid = uuid;
        session.user = ((IBApplication) main.getApplication()).user;
        session.challengeLevel = 1;
        session.save();
        ((IBApplication) main.getApplication()).session = session;
        Bundle args = new Bundle();
        args.putString("ACTION", "RESULT");
        args.putString("SESSION_UUID", uuid);
        SessionReportFragment report = SessionReportFragment.getNewInstance();
        report.setArguments(args);
        // Shown as a dialog; idling lets it open and show any update prompt before prompt()
        // searches for one.
        report.show(main.getSupportFragmentManager(), "SessionReportFragment");
        idle();
        return prompt();
    }

    // Found by class: the report shows its second prompt from the first one's listener.
    private IBPromptDialogFragment prompt() {
        // Returns the first prompt fragment the manager holds, or null when none is shown; after
        // the first answer this finds the second prompt.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IBPromptDialogFragment) {
                return (IBPromptDialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Both prompts answered yes; the screen the report starts is opened on the sensor, which has
     * the given services.
     */
    private DeviceControlActivity acceptUpdate(BluetoothGattService... services) {
        // Each pass finds the prompt again, since the second one is a new fragment, and idling
        // lets the next one appear.
        for (int i = 0; i < 2; i++) {
            prompt().getView().findViewById(R.id.btnRight).performClick();
            idle();
        }
        // The intent is checked to name DeviceControlActivity and then used to build that
        // activity, so the extras it carries reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        otaController = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        DeviceControlActivity ota = otaController.get();

        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // The activity's connection is the first GATT client on the shadowed device; services and
        // notification permission are added to it before the connection is reported.
        ShadowBluetoothGatt gatt = shadowOf(device.getBluetoothGatts().get(0));
        for (BluetoothGattService service : services) {
            gatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                gatt.allowCharacteristicNotification(characteristic);
            }
        }
        // Only after this connection change and the idle that follows do the tests read the
        // screen's results.
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return ota;
    }

    /**
     * The sensor's OTA service: version 1.0 in the descriptor, and every chunk written is kept.
     */
    private BluetoothGattService otaService() {
        BluetoothGattService service = new BluetoothGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor version = new BluetoothGattDescriptor(bleGlobalVariables.UUID_VERSION_DESCRIPTER, BluetoothGattDescriptor.PERMISSION_READ);
        // The two bytes are the version the screen formats through ota_version, compared in the
        // test as 1 and 0.
        version.setValue(new byte[]{1, 0});
        notify.addDescriptor(version);
        service.addCharacteristic(notify);
        // An anonymous subclass copies each value set on the write characteristic into received
        // before storing it, so the whole written stream can be compared afterwards.
        service.addCharacteristic(new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.write(value, 0, value.length);
                return super.setValue(value);
            }
        });
        return service;
    }

    private static String text(DeviceControlActivity ota, int id) {
        return ((TextView) ota.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptedUpdateSendsTheWholeImageAndIsNotOfferedAgain() throws IOException {
        showReport("first");
        DeviceControlActivity ota = acceptUpdate(otaService());

        assertEquals("IB sensor", text(ota, R.id.txtDeviceName));
        assertEquals(ota.getString(R.string.ota_version, 1, 0), text(ota, R.id.txtVersion));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (InputStream in = ota.getResources().openRawResource(R.raw.ib_firmware)) {
            // The raw firmware resource is read byte by byte to the end of the stream, giving the
            // exact image the sensor should have received.
            for (int b; (b = in.read()) >= 0; ) {
                image.write(b);
            }
        }
        // Byte-for-byte equality shows every chunk was written once and in order.
        assertArrayEquals(image.toByteArray(), received.toByteArray());
        ProgressBar progress = ota.findViewById(R.id.pbUpdate);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(ota.getString(R.string.ota_done), text(ota, R.id.txtStatus));

        // A second finished session shows no prompt, so a completed update clears the offer.
        assertNull(showReport("second"));
    }

    @Test
    public void sensorWithoutOtaServiceFailsAndKeepsOfferingTheUpdate() {
        showReport("first");
        // The only service offered has a random UUID, so no OTA service is found.
        DeviceControlActivity ota = acceptUpdate(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));

        assertEquals(ota.getString(R.string.ota_failed), text(ota, R.id.txtStatus));
        // The recorded firmware stays "1.0", so the update remains on offer.
        assertEquals("1.0", SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference()).sensors[0].firmwareVersion);
    }

    @Test
    public void sensorWithoutNotifyCharacteristicFailsAndKeepsOfferingTheUpdate() {
        showReport("first");
        // This OTA service has only the write characteristic, with no notify characteristic or
        // version descriptor.
        BluetoothGattService service = new BluetoothGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        DeviceControlActivity ota = acceptUpdate(service);

        assertEquals(ota.getString(R.string.ota_failed), text(ota, R.id.txtStatus));
        assertEquals("1.0", SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference()).sensors[0].firmwareVersion);
    }

    @Test
    public void theUpdatePromptAnswersWithYesOrNo() {
        IBPromptDialogFragment prompt = showReport("first");

        // Left reads no and right reads yes; acceptUpdate relies on the right button being yes.
        assertEquals(main.getString(R.string.no), ((TextView) prompt.getView().findViewById(R.id.btnLeft)).getText().toString());
        assertEquals(main.getString(R.string.yes), ((TextView) prompt.getView().findViewById(R.id.btnRight)).getText().toString());
    }
}
