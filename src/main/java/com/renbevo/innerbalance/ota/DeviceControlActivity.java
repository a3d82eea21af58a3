package com.renbevo.innerbalance.ota;

import com.renbevo.innerbalance.activities.BaseActivity;

/**
 * Firmware update of the "IB" sensor named by the extras DEVICE_NAME and DEVICE_ADDRESS.
 */
public class DeviceControlActivity extends BaseActivity {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
}
