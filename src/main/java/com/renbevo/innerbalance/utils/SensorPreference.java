/*
 * Keeps a shared SensorPreference with the recently used sensors and device settings, stored in
 * SharedPreferences as JSON under the key "SensorPreference", the class's simple name. getInstance
 * lazily creates the shared instance, readPreference replaces it with the stored copy, and
 * savePreference writes the instance it is called on. Only @Expose fields are written or read, so
 * the static instance field and maxDevicesToRetain never reach storage. The two recent-list
 * methods rebuild sensors so that the chosen sensor sits at index 0.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class SensorPreference {
    static SensorPreference sensorPreference;

    @Expose
    public Sensor[] sensors;
    /**
     * Caps sensorsFound in addSensorToRecent, so a new address replaces the previous sensor
     * instead of joining it.
     */
    final int maxDevicesToRetain = 1;

    @Expose()
    public int sensorsFound = 0;

    @Expose()
    public boolean classroomMode = false;

    @Expose
    public boolean analytics = false;

    @Expose
    public boolean analyticsConsentShown = false;

    @Expose
    public boolean firmwareUpdate = false;

    @Expose
    public float ppgScale = 4.f;

    @Expose
    public int ibisTOSkip = 5;

    @Expose
    public float sampleRate = 250.f;

    @Expose
    public int ppgFirThresholds = 51;

    @Expose
    public int ppgFirHysteresis = 4;

    @Expose
    public int usbTimeout = 100;

    @Expose
    public boolean shareLog = false;

    public enum DeviceType {
        BLE,
        USB;
    }

    public enum DeviceModel {
        IB,
        CP,
        UNKNOWN;
    }

    public class Sensor {
        @Expose()
        public String deviceAddress;

        @Expose()
        public String hardwareVersion;

        @Expose()
        public String firmwareVersion;

        @Expose()
        public String deviceName;

        @Expose()
        public int lastBatteryLevel = -1;

        @Expose
        public int sensorLocation = -1;

        @Expose
        public DeviceModel deviceModel = DeviceModel.IB;

        @Expose
        public DeviceType deviceType;

    }

    /**
     * Moves the entry at index to the front while the others keep their order, so [A, B, C] with
     * index 2 becomes [C, A, B]. Needs sensorsFound of at least 1 and index below it.
     */
    public void setSensorToRecent(final int index) {
        final Sensor[] sensors = new Sensor[sensorsFound];
        sensors[0] = this.sensors[index];
        int j = 1;
        for (int i = 0; i < sensorsFound; ++i) {
            if (i != index) {
                sensors[j++] = this.sensors[i];
            }
        }
        this.sensors = sensors;
    }

    /**
     * deviceAddress must not be null, since it is compared with equals. A known address leaves
     * sensorsFound as is, while a new one raises it, capped at maxDevicesToRetain: from 0 a first
     * sensor gives 1, and a second, different address gives 2, cut back to 1, so the array ends up
     * holding only the new sensor.
     */
    public void addSensorToRecent(final DeviceType type, final DeviceModel model, final String deviceAddress, final String hardwareVersion, final String firmwareVersion, final String deviceName, final int lastBatteryLevel, final int sensorLocation) {
        boolean found = false;
        for (int i = 0; i < sensorsFound; ++i) {
            if (deviceAddress.equals(this.sensors[i].deviceAddress)) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (++this.sensorsFound > maxDevicesToRetain) {
                sensorsFound = maxDevicesToRetain;
            }
        }
        final Sensor[] sensors = new Sensor[sensorsFound];
        Sensor sensor = new Sensor();
        sensor.deviceAddress = deviceAddress;
        sensor.hardwareVersion = hardwareVersion;
        sensor.firmwareVersion = firmwareVersion;
        sensor.deviceName = deviceName;
        sensor.lastBatteryLevel = lastBatteryLevel;
        sensor.sensorLocation = sensorLocation;
        sensor.deviceType = type;
        sensor.deviceModel = model;
        sensors[0] = sensor;
        // copy the remaining recent sensors, skipping the one just moved to the front
        for (int i = 0, j = 1; j < sensorsFound; ++i) {
            if (deviceAddress.equals(this.sensors[i].deviceAddress)) {
                ++i;
            }
            sensors[j++] = this.sensors[i];
        }
        this.sensors = sensors;
    }
    public static SensorPreference getInstance() {
        if (sensorPreference == null) {
            sensorPreference = new SensorPreference();
        }

        return sensorPreference;
    }

    public void savePreference(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(this);
        prefsEditor.putString(this.getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public SensorPreference readPreference(SharedPreferences prefs) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        // An absent key reads as an empty string, which Gson parses to null, so a fresh default
        // instance is used; callers must keep the returned object, because the receiver is not
        // updated.
        String json = prefs.getString(this.getClass().getSimpleName(), "");
        SensorPreference deviceListRetain = gson.fromJson(json, this.getClass());

        if (deviceListRetain != null) {
            sensorPreference = deviceListRetain;
        } else {
            sensorPreference = new SensorPreference();
        }

        return sensorPreference;
    }

    /**
     * Deletes only the stored JSON; the in-memory shared instance keeps its values until
     * readPreference runs again.
     */
    public void reset(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(this.getClass().getSimpleName());
        prefsEditor.commit();
    }
}
