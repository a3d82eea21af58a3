/*
 * Reports a scan timeout to the activity at most once: it skips the report when scanningTimeOut is
 * already set, and otherwise sets the flag after reporting.
 */
package com.renbevo.innerbalance.activities;

class ScanTimeoutIfPendingRunnable implements Runnable {
    final BaseActivity activity;
    final String deviceName;
    final boolean scanOnly;
    final boolean showScanDeviceListOnConnectFailure;

    ScanTimeoutIfPendingRunnable(BaseActivity act, String devName, boolean scnOnly, boolean showListOnFail) {
        activity = act;
        deviceName = devName;
        scanOnly = scnOnly;
        showScanDeviceListOnConnectFailure = showListOnFail;
    }

    @Override
    public void run() {
        // Unlike ScanTimeoutFinishRunnable, this leaves the scanner dialog, the preferences and
        // flowDisposable untouched.
        if (!this.activity.scanningTimeOut) {
            this.activity.scanningTimeout(this.deviceName, this.scanOnly, this.showScanDeviceListOnConnectFailure);
            this.activity.scanningTimeOut = true;
        }
    }
}
