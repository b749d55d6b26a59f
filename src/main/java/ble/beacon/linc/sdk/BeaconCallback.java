/*
 * Logs each beacon it receives at debug level, with its major, minor and battery level; the tests
 * subclass it and call super to keep that line.
 */
package ble.beacon.linc.sdk;

import android.util.Log;

import ble.beacon.BeaconConnection;

/**
 * Receives the Linc beacons that BeaconScanner completes.
 */
public class BeaconCallback {

    public void onDiscoveryBeacon(BeaconConnection beacon) {
        Log.d("BeaconCallback", "discovered " + beacon.getMajor() + "-" + beacon.getMinor()
                + " battery " + beacon.getBatteryLevel());
    }
}
