/*
 * Reports a scan timeout to the activity each time it runs, passing the device name and both flags
 * unchanged, without reading or setting scanningTimeOut.
 */
package com.renbevo.innerbalance.activities;

class ScanTimeoutRunnable implements Runnable {
    final BaseActivity activity;
    final String deviceName;
    final boolean scanOnly;
    final boolean showScanDeviceListOnConnectFailure;

    ScanTimeoutRunnable(BaseActivity act, String devName, boolean scnOnly, boolean showListOnFail) {
        activity = act;
        deviceName = devName;
        scanOnly = scnOnly;
        showScanDeviceListOnConnectFailure = showListOnFail;
    }

    @Override
    public void run() {
        this.activity.scanningTimeout(this.deviceName, this.scanOnly, this.showScanDeviceListOnConnectFailure);
    }
}
