/*
 * Caches a connected BluetoothGatt, the notify, write and read characteristics of the OTA service,
 * and the version descriptor on the notify characteristic, all looked up once in bleInterfaceInit.
 * Each later method checks its cached handle and returns false if init has not succeeded or that
 * handle was absent. Otherwise it returns the boolean from the matching BluetoothGatt call, which
 * reports only whether the request was started.
 */
package com.belletra.libota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * BluetoothLeInterface
 * This class is used as a layered interface between physical Bluetooth LE and quintic Bluetooth LE OTA dfu module.
 * Call bleInterfaceInit with a connected BluetoothGatt before using the read, write and notification methods.
 */


public abstract class BluetoothLeInterface {
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private BluetoothGattCharacteristic mReadCharacteristic = null;
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattDescriptor mVersionDescriptor = null;

    public boolean bleInterfaceInit(BluetoothGatt gatt) {
        if(gatt == null){
            return false;
        }

        mBluetoothGatt = gatt;

        BluetoothGattService gattOTAService = mBluetoothGatt.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE);

        if (gattOTAService == null) {
            // Clearing the gatt makes every other method return false, even if characteristics
            // cached by an earlier successful init remain.
            mBluetoothGatt = null;
            return false;
        }

        // Any of these lookups may yield null while init still returns true, so a missing
        // characteristic fails only its own method.
        mNotifyCharacteristic = gattOTAService.getCharacteristic(bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC);
        mWriteCharacteristic  = gattOTAService.getCharacteristic(bleGlobalVariables.UUID_OTA_WRITE_CHARACTERISTIC);
        mReadCharacteristic = gattOTAService.getCharacteristic(bleGlobalVariables.UUID_OTA_READ_CHARACTERISTIC);
        mVersionDescriptor = mNotifyCharacteristic == null ? null : mNotifyCharacteristic.getDescriptor(bleGlobalVariables.UUID_VERSION_DESCRIPTER);

        return true;
    }

    public boolean writeOTACharacteristic(byte[] writedata) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null || writedata == null) {
            return false;
        }

        // The value is stored on the characteristic object first because writeCharacteristic sends
        // whatever value it currently holds.
        mWriteCharacteristic.setValue(writedata);
        boolean ret =  mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);

        return ret;
    }

    public boolean readOTACharacteristic() {
        if (mBluetoothGatt == null || mReadCharacteristic == null) {
            return false;
        }

        return mBluetoothGatt.readCharacteristic(mReadCharacteristic);
    }

    public boolean setOTACharacteristicNotification(boolean enable){
        if (mBluetoothGatt == null || mNotifyCharacteristic == null) {
            return false;
        }
        // This enables delivery of notifications on this side only and does not write the remote
        // descriptor.
        return mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic, enable);
    }



    public boolean readOTADescriptor() {
        if (mBluetoothGatt == null || mVersionDescriptor == null) {
            return false;
        }

        return mBluetoothGatt.readDescriptor(mVersionDescriptor);
    }


}
