package com.lge.octopus.tentacles.ble.peripheral;

/**
 * BLE peripheral side: the camera's control service as the central (CentralImpl) expects it.
 */
public interface Peripheral {
    void initialize();
    void finish();
}
