/*
 * Stands in for the ear sensor on a USB cable, as the app meets it through Android's UsbManager.
 * A run or test puts it in place of the USB service (under Robolectric: setSystemService on the
 * application's ShadowContextImpl) before pressing Play. It lists the one attached sensor, asks
 * the user's leave (who allows it when asked), opens it, and answers bulk reads with the PPG
 * packets that EarSensor computes from the heartbeat series it is given.
 */
package com.renbevo.sensorstub;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.polidea.rxandroidble2.scan.ScanSettings;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

public class UsbEarSensor extends UsbManager {

    // The ids the app looks for; one vendor-specific interface with one bulk IN endpoint.
    static final int VENDOR_ID = 0x3C1F, PRODUCT_ID = 0x0001;

    private final UsbDevice device;
    private final EarSensor sensor;
    private boolean permitted;

    /**
     * The PPG of beats intervalsMs apart, as EarSensor sends it.
     */
    public UsbEarSensor(Context context, int... intervalsMs) {
        super(context, null);
        UsbInterface stream = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        stream.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new UsbInterface[]{stream});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, null, "Ear sensor",
                "3.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        sensor = new EarSensor(intervalsMs);
    }

    @Override
    public HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> devices = new HashMap<>();
        devices.put(device.getDeviceName(), device);
        return devices;
    }

    @Override
    public boolean hasPermission(UsbDevice device) {
        return permitted;
    }

    @Override
    public void requestPermission(UsbDevice device, PendingIntent pi) {
        permitted = true;
    }

    @Override
    public UsbDeviceConnection openDevice(UsbDevice device) {
        if (!permitted) {
            throw new SecurityException("No permission for " + device.getDeviceName());
        }
        return new Connection();
    }

    /**
     * Open, the sensor streams: EarSensor's packets, paced on the main looper, wait here for the
     * app's reads until it closes.
     */
    private class Connection extends UsbDeviceConnection {
        private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        private final Disposable stream;

        Connection() {
            super(device);
            stream = sensor.scanBleDevices(new ScanSettings.Builder().build()).firstOrError()
                    .flatMapObservable(result -> result.getBleDevice().establishConnection(false))
                    .flatMap(connection -> connection.setupNotification(EarSensor.PPG_CHARACTERISTIC))
                    .flatMap(notifications -> notifications)
                    .subscribe(packets::offer);
        }

        /**
         * The next packet to come within the timeout; -1 as Android gives for a timeout, or when
         * the reading thread is interrupted.
         */
        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                byte[] packet = packets.poll(timeout, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    return -1;
                }
                System.arraycopy(packet, 0, buffer, 0, Math.min(length, packet.length));
                return Math.min(length, packet.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Override
        public void close() {
            stream.dispose();
        }
    }
}
