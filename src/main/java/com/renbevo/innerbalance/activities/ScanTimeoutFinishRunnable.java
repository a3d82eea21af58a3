/*
 * Ends a sensor scan when posted as a task. It reports the timeout to the activity, marks
 * scanningTimeOut, and shows the scanner dialog's list mode chosen by the flag. For a scan-only
 * run it also refreshes the sensor preferences, and it then disposes the shared flowDisposable.
 */
package com.renbevo.innerbalance.activities;

import com.renbevo.innerbalance.fragments.SettingsVersionFragment;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.views.IBSensorScannerDialog;

class ScanTimeoutFinishRunnable implements Runnable {
    final BaseActivity activity;
    final String deviceName;
    final boolean scanOnly;
    final boolean showScanDeviceListOnConnectFailure;

    ScanTimeoutFinishRunnable(BaseActivity act, String devName, boolean scnOnly, boolean showListOnFail) {
        activity = act;
        deviceName = devName;
        scanOnly = scnOnly;
        showScanDeviceListOnConnectFailure = showListOnFail;
    }

    @Override
    public void run() {
        this.activity.scanningTimeout(this.deviceName, this.scanOnly, this.showScanDeviceListOnConnectFailure);
        // A later ScanTimeoutIfPendingRunnable on the same activity sees this flag and skips its
        // own report.
        this.activity.scanningTimeOut = true;
        if (this.showScanDeviceListOnConnectFailure) {
            IBSensorScannerDialog.showScanList(true);
        } else {
            IBSensorScannerDialog.showScanList(false);
        }
        if (this.scanOnly) {
            BaseActivity.sensorPreference = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
            // Sensor preferences are reloaded either way; only when the settings version fragment
            // is visible are they saved back and its UI repopulated.
            if (SettingsVersionFragment.getInstance().isVisible()) {
                BaseActivity.sensorPreference.savePreference(BaseActivity.getSharedPreference());
                SettingsVersionFragment.getInstance().populateUI();
            } else {
                BaseActivity.sensorPreference = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
            }
        }
        BaseActivity.flowDisposable.dispose();
    }
}
