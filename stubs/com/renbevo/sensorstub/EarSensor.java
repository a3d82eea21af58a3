/*
 * Stands in for the ear sensor, the BLE pulse (PPG) clip the app reaches through RxAndroidBle's
 * RxBleClient. A run or test puts it in BaseActivity.rxBleClient before the first scan. It
 * advertises one sensor, answers the connection and the battery and version reads, and streams
 * the PPG that the heartbeat series it is given would produce; when the series runs out it stops
 * sending.
 */
package com.renbevo.sensorstub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.Single;

public class EarSensor extends RxBleClient {

    // The sensor's own PPG service and its notifying characteristic, and the standard GATT
    // characteristics it answers (Battery Level, Firmware and Hardware Revision String).
    static final UUID PPG_SERVICE = UUID.fromString("3c1f0001-8d6b-4c7e-9f2a-5b7e2d4a1c00");
    static final UUID PPG_CHARACTERISTIC = UUID.fromString("3c1f0002-8d6b-4c7e-9f2a-5b7e2d4a1c00");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    // 10-bit samples at 250 Hz, ten to a notification: 20 bytes fit the default MTU, and a
    // notification goes out every 40 ms.
    static final int SAMPLE_RATE = 250;
    static final int SAMPLES_PER_PACKET = 10;
    static final long PACKET_MS = 1000L * SAMPLES_PER_PACKET / SAMPLE_RATE;

    // Each beat is a pulse on the baseline: a 120 ms rise, then an exponential fall (300 ms).
    static final double BASELINE = 400, PULSE = 300, RISE_S = 0.12, FALL_S = 0.3;

    private final double[] beatTimes;
    private final int lastSample;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Device device = new Device();

    /**
     * Beat i comes intervalsMs[i] after beat i-1 (the first after the start of the stream). No
     * intervals: the sensor connects but sends nothing.
     */
    public EarSensor(int... intervalsMs) {
        beatTimes = new double[intervalsMs.length];
        double t = 0;
        for (int i = 0; i < intervalsMs.length; i++) {
            t += intervalsMs[i] / 1000.0;
            beatTimes[i] = t;
        }
        // The last pulse is sent until it has faded, a second after its beat.
        lastSample = intervalsMs.length == 0 ? 0 : (int) ((t + 1) * SAMPLE_RATE);
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        for (ScanFilter filter : scanFilters) {
            if (filter.getServiceUuid() != null && !PPG_SERVICE.equals(filter.getServiceUuid().getUuid())) {
                return Observable.never();
            }
        }
        // Seen at once, then the scan runs on until the app stops it.
        return Observable.just(new ScanResult(device, -60, SystemClock.elapsedRealtimeNanos(),
                ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null)).concatWith(Observable.never());
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {
        return true;
    }

    // The rest of the client is not used by the app.

    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<State> observeStateChanges() {
        throw new UnsupportedOperationException();
    }

    @Override
    public State getState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {
        throw new UnsupportedOperationException();
    }

    private class Device implements RxBleDevice {

        @Override
        public String getName() {
            return "Ear sensor";
        }

        @Override
        public String getMacAddress() {
            return "00:11:22:33:44:55";
        }

        /**
         * Connected at once; the link holds until the app disposes of it.
         */
        @Override
        public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
            return Observable.create(emitter -> emitter.onNext(connection()));
        }

        @Override
        public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout operationTimeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() {
            throw new UnsupportedOperationException();
        }

        @Override
        public RxBleConnection.RxBleConnectionState getConnectionState() {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.bluetooth.BluetoothDevice getBluetoothDevice() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The app reads characteristics and sets up the PPG notification by UUID; those two calls are
     * answered, and the rest of RxBleConnection's many calls are refused.
     */
    private RxBleConnection connection() {
        return (RxBleConnection) Proxy.newProxyInstance(RxBleConnection.class.getClassLoader(),
                new Class<?>[]{RxBleConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("readCharacteristic") && args[0] instanceof UUID) {
                        return read((UUID) args[0]);
                    }
                    if (method.getName().equals("setupNotification") && PPG_CHARACTERISTIC.equals(args[0])) {
                        return Observable.just(ppg());
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private Single<byte[]> read(UUID characteristic) {
        if (BATTERY_LEVEL.equals(characteristic)) {
            return Single.just(new byte[]{80});
        } else if (FIRMWARE_REVISION.equals(characteristic)) {
            return Single.just("1.1.3".getBytes(StandardCharsets.UTF_8));
        } else if (HARDWARE_REVISION.equals(characteristic)) {
            return Single.just("2.0".getBytes(StandardCharsets.UTF_8));
        }
        return Single.error(new IllegalArgumentException("No characteristic " + characteristic));
    }

    /**
     * One notification per packet, paced on the main looper, until the series has been sent.
     */
    private Observable<byte[]> ppg() {
        return Observable.create(emitter -> {
            Runnable send = new Runnable() {
                int sample;

                @Override
                public void run() {
                    if (sample >= lastSample) {
                        return;
                    }
                    ByteBuffer packet = ByteBuffer.allocate(2 * SAMPLES_PER_PACKET).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                        packet.putShort((short) ppgAt(sample++));
                    }
                    emitter.onNext(packet.array());
                    handler.postDelayed(this, PACKET_MS);
                }
            };
            handler.postDelayed(send, PACKET_MS);
            emitter.setCancellable(() -> handler.removeCallbacks(send));
        });
    }

    /**
     * The ADC value at sample n: the baseline plus the pulses of the beats of the last 3 s.
     */
    private int ppgAt(int n) {
        double t = (double) n / SAMPLE_RATE;
        double v = BASELINE;
        for (double beat : beatTimes) {
            double d = t - beat;
            if (d < 0 || d > 3) {
                continue;
            }
            v += d < RISE_S ? PULSE * (1 - Math.cos(Math.PI * d / RISE_S)) / 2 : PULSE * Math.exp(-(d - RISE_S) / FALL_S);
        }
        return (int) Math.max(0, Math.min(1023, v));
    }
}
