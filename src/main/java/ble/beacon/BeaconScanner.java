package ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ble.beacon.linc.sdk.BeaconCallback;

/**
 * Scans for Linc beacons: BeaconScanCallback collects the frames of each device into a
 * BeaconConnection and hands the complete ones to the listener.
 */
public class BeaconScanner {

    final BluetoothAdapter adapter;
    final List<BeaconConnection> beacons = new ArrayList<>();
    BeaconCallback listener;
    private BeaconScanCallback scanCallback;

    public BeaconScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public void startScanLinBeacon(Context context, BeaconCallback callback) {
        listener = callback;
        scanCallback = new BeaconScanCallback(this);
        adapter.startLeScan(scanCallback);
    }

    /** Stops the scan that startScanLinBeacon started, if any. */
    public void stopScanLinBeacon() {
        if (scanCallback != null && adapter != null) {
            adapter.stopLeScan(scanCallback);
            scanCallback = null;
        }
    }

    /** The AES key of an encrypted frame: the MD5 digest of its salt. */
    static byte[] deriveKey(byte[] salt) {
        try {
            return MessageDigest.getInstance("MD5").digest(salt);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts one AES block. */
    static byte[] decrypt(byte[] encrypted, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(encrypted);
    }
}
