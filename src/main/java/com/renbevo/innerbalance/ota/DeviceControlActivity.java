package com.renbevo.innerbalance.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belletra.libota.BluetoothLeInterface;
import com.belletra.libota.IVersionCallback;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SensorPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Firmware update of the "IB" sensor named by the extras DEVICE_NAME and DEVICE_ADDRESS.
 *
 * The session report has released the app's own connection (BaseActivity.disposeAll()) before
 * starting this screen, so the sensor is free to connect to here. Connect, discover the OTA
 * service, turn its notifications on, read and show the sensor's version, then send the image
 * one chunk per acknowledged write. The steps run one at a time because the gatt handles one
 * operation at a time.
 */
public class DeviceControlActivity extends BaseActivity implements IVersionCallback {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    // The version of res/raw/ib_firmware.bin; the session report offers the update to a sensor
    // with any other version.
    static final String IMAGE_VERSION = "1.1.3";
    // A write fits the default ATT MTU of 23 bytes less its 3-byte header.
    static final int CHUNK_SIZE = 20;

    // The gatt calls back on a binder thread; every step is taken on the main thread instead.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The library's calls need nothing overridden; it only has to be bound to the gatt.
    private final BluetoothLeInterface ota = new BluetoothLeInterface() {
    };

    private String deviceAddress;
    private BluetoothGatt gatt;
    private byte[] image;
    private int chunksSent;
    private boolean finished;

    private TextView txtVersion, txtStatus;
    private ProgressBar pbUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        ((TextView) findViewById(R.id.txtDeviceName)).setText(getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
        txtVersion = findViewById(R.id.txtVersion);
        txtStatus = findViewById(R.id.txtStatus);
        pbUpdate = findViewById(R.id.pbUpdate);

        try {
            image = readImage();
        } catch (IOException e) {
            fail();
            return;
        }
        pbUpdate.setMax((image.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        txtStatus.setText(R.string.ota_connecting);

        deviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = manager.getAdapter().getRemoteDevice(deviceAddress).connectGatt(this, false, gattCallback);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        super.onDestroy();
    }

    private byte[] readImage() throws IOException {
        try (InputStream in = getResources().openRawResource(R.raw.ib_firmware)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        fail();
                    }
                } else {
                    // A lost link ends an update still going; after the last chunk the sensor
                    // restarts into its new firmware, and fail() then does nothing.
                    fail();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                // Notifications are only turned on here in the app (the library writes nothing to
                // the sensor for it); the version descriptor is read next.
                if (status != BluetoothGatt.GATT_SUCCESS || !ota.bleInterfaceInit(gatt)
                        || !ota.setOTACharacteristicNotification(true) || !ota.readOTADescriptor()) {
                    fail();
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Read now: the descriptor's value may change before the posted step runs.
            byte[] version = descriptor.getValue();
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS || version == null || version.length < 2) {
                    fail();
                    return;
                }
                // The version descriptor holds the major version, then the sub version, a byte each.
                onCallback(version[0] & 0xFF, version[1] & 0xFF);
                txtStatus.setText(getString(R.string.ota_sending, 0));
                sendNextChunk();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail();
                    return;
                }
                chunksSent++;
                pbUpdate.setProgress(chunksSent);
                if (chunksSent == pbUpdate.getMax()) {
                    succeed();
                } else {
                    txtStatus.setText(getString(R.string.ota_sending, 100 * chunksSent / pbUpdate.getMax()));
                    sendNextChunk();
                }
            });
        }
    };

    /**
     * The sensor's version, as read from its version descriptor.
     */
    @Override
    public void onCallback(int majorVersion, int subVersion) {
        txtVersion.setText(getString(R.string.ota_version, majorVersion, subVersion));
    }

    private void sendNextChunk() {
        int from = chunksSent * CHUNK_SIZE;
        if (!ota.writeOTACharacteristic(Arrays.copyOfRange(image, from, Math.min(from + CHUNK_SIZE, image.length)))) {
            fail();
        }
    }

    /**
     * The sensor now runs the image's version, so the session report stops offering the update.
     */
    private void succeed() {
        finished = true;
        sensorPreference = SensorPreference.getInstance().readPreference(getSharedPreference());
        for (SensorPreference.Sensor sensor : sensorPreference.sensors) {
            if (deviceAddress.equals(sensor.deviceAddress)) {
                sensor.firmwareVersion = IMAGE_VERSION;
            }
        }
        sensorPreference.savePreference(getSharedPreference());
        txtStatus.setText(R.string.ota_done);
        gatt.disconnect();
    }

    /**
     * Ends the update where it stands; the sensor keeps its version in the preferences, so the
     * report offers the update again.
     */
    private void fail() {
        if (finished) {
            return;
        }
        finished = true;
        txtStatus.setText(R.string.ota_failed);
        if (gatt != null) {
            gatt.disconnect();
        }
    }
}
