package com.renbevo.innerbalance.fragments;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SensorPreference;

/**
 * The Version page of Settings: the app's version, the sensor remembered from the last connection,
 * a scan for the sensor that starts no session, and the sensor switches that the session, its
 * report and the analytics read.
 */
public class SettingsVersionFragment extends Fragment {

    private static SettingsVersionFragment settingsVersionFragment;

    View view;
    TextView txtAppVersion, txtSensorName, txtSensorAddress, txtSensorFirmware, txtSensorHardware,
            txtSensorBattery, txtSensorModel, txtSensorType;
    Switch swClassroomMode, swAnalytics, swFirmwareUpdate, swShareLog;

    /**
     * One shared instance: the scan's timeout runnable refreshes the page through it.
     */
    public static SettingsVersionFragment getInstance() {
        if (settingsVersionFragment == null) {
            settingsVersionFragment = new SettingsVersionFragment();
        }
        return settingsVersionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_version, container, false);

        // As on the sibling pages, the back row shows only on phones.
        if (BaseActivity.isPhone()) {
            view.findViewById(R.id.vgBack_settings_version).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.vgBack_settings_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A scan that starts no session: the sensor picked is read and remembered, and the page
        // refreshed when the scan ends.
        view.findViewById(R.id.txtScanSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).scanForSensor();
            }
        });

        txtAppVersion = view.findViewById(R.id.txtAppVersion);
        txtSensorName = view.findViewById(R.id.txtSensorName);
        txtSensorAddress = view.findViewById(R.id.txtSensorAddress);
        txtSensorFirmware = view.findViewById(R.id.txtSensorFirmware);
        txtSensorHardware = view.findViewById(R.id.txtSensorHardware);
        txtSensorBattery = view.findViewById(R.id.txtSensorBattery);
        txtSensorModel = view.findViewById(R.id.txtSensorModel);
        txtSensorType = view.findViewById(R.id.txtSensorType);
        swClassroomMode = view.findViewById(R.id.swClassroomMode);
        swAnalytics = view.findViewById(R.id.swAnalytics);
        swFirmwareUpdate = view.findViewById(R.id.swFirmwareUpdate);
        swShareLog = view.findViewById(R.id.swShareLog);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.sensorPreference = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        swClassroomMode.setChecked(BaseActivity.sensorPreference.classroomMode);
        swAnalytics.setChecked(BaseActivity.sensorPreference.analytics);
        swFirmwareUpdate.setChecked(BaseActivity.sensorPreference.firmwareUpdate);
        swShareLog.setChecked(BaseActivity.sensorPreference.shareLog);
        populateUI();
    }

    /**
     * The switches are saved on leaving, like the sibling pages. The preference is read afresh so
     * that a sensor remembered by a scan meanwhile is kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = BaseActivity.getSharedPreference();
        SensorPreference sensorPreference = SensorPreference.getInstance().readPreference(prefs);
        sensorPreference.classroomMode = swClassroomMode.isChecked();
        // Choosing here is the user's answer on analytics, so the consent need not be asked again.
        if (sensorPreference.analytics != swAnalytics.isChecked()) {
            sensorPreference.analytics = swAnalytics.isChecked();
            sensorPreference.analyticsConsentShown = true;
        }
        sensorPreference.firmwareUpdate = swFirmwareUpdate.isChecked();
        sensorPreference.shareLog = swShareLog.isChecked();
        sensorPreference.savePreference(prefs);
        BaseActivity.sensorPreference = sensorPreference;
    }

    /**
     * Shows the app version and the most recent sensor of BaseActivity.sensorPreference. Called on
     * the main thread, also when a scan-only scan ends while this page is shown.
     */
    public void populateUI() {
        // As the support mail gives it: without a leading "v".
        String versionName = getString(R.string.version_unknown);
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (versionName.startsWith("v")) {
                versionName = versionName.replaceFirst("v", "");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        txtAppVersion.setText(getString(R.string.version_app, versionName));

        SensorPreference.Sensor sensor = BaseActivity.sensorPreference.sensorsFound > 0 ? BaseActivity.sensorPreference.sensors[0] : null;
        txtSensorName.setText(getString(R.string.version_sensor_name, shown(sensor == null ? null : sensor.deviceName)));
        txtSensorAddress.setText(getString(R.string.version_sensor_address, shown(sensor == null ? null : sensor.deviceAddress)));
        txtSensorFirmware.setText(getString(R.string.version_sensor_firmware, shown(sensor == null ? null : sensor.firmwareVersion)));
        txtSensorHardware.setText(getString(R.string.version_sensor_hardware, shown(sensor == null ? null : sensor.hardwareVersion)));
        // -1 is the level of a sensor whose battery was never read.
        txtSensorBattery.setText(getString(R.string.version_sensor_battery,
                shown(sensor == null || sensor.lastBatteryLevel < 0 ? null : sensor.lastBatteryLevel + "%")));
        txtSensorModel.setText(getString(R.string.version_sensor_model, shown(sensor == null ? null : sensor.deviceModel)));
        txtSensorType.setText(getString(R.string.version_sensor_type, shown(sensor == null ? null : sensor.deviceType)));
    }

    private String shown(Object value) {
        return value == null ? getString(R.string.version_unknown) : value.toString();
    }
}
