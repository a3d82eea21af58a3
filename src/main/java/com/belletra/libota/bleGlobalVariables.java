package com.belletra.libota;

import java.util.UUID;

/**
 * GATT identifiers of the sensor's OTA firmware-update service, read by BluetoothLeInterface.
 *
 * The real values belong to the sensor's GATT documentation, which is not part of this project.
 * These are made-up placeholders (a fixed base with the last group counting 1 to 5), so an OTA
 * service is only found on a device, such as a stand-in, that advertises these same UUIDs.
 */
public class bleGlobalVariables {
    public static final UUID UUID_QUINTIC_OTA_SERVICE =
            UUID.fromString("0f7a0000-0000-4000-8000-000000000001");
    /** Notify characteristic; it also carries the firmware version descriptor. */
    public static final UUID UUID_OTA_NOTIFY_CHARACTERISTIC =
            UUID.fromString("0f7a0000-0000-4000-8000-000000000002");
    /** Write characteristic for the firmware image data. */
    public static final UUID UUID_OTA_WRITE_CHARACTERISTIC =
            UUID.fromString("0f7a0000-0000-4000-8000-000000000003");
    /** Read characteristic of the OTA service. */
    public static final UUID UUID_OTA_READ_CHARACTERISTIC =
            UUID.fromString("0f7a0000-0000-4000-8000-000000000005");
    /** Descriptor on the notify characteristic that holds the firmware version. */
    public static final UUID UUID_VERSION_DESCRIPTER =
            UUID.fromString("0f7a0000-0000-4000-8000-000000000004");
}
