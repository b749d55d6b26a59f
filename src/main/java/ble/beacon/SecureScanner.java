package ble.beacon;

import android.bluetooth.BluetoothAdapter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ble.beacon.linc.sdk.XBeaconSecureScannerSDK;

/**
 * Scans for the next frame of one rotating-ID beacon and decrypts its real major and minor
 * (SecureScanCallback).
 */
public class SecureScanner {

    final BluetoothAdapter adapter;
    final byte[] serviceUuid;
    final byte[] salt;
    final byte[] iv;
    final XBeaconSecureScannerSDK.DecryptCallback listener;
    boolean found;

    public SecureScanner(BluetoothAdapter adapter, byte[] serviceUuid, byte[] salt, byte[] iv,
                         XBeaconSecureScannerSDK.DecryptCallback listener) {
        this.adapter = adapter;
        this.serviceUuid = serviceUuid;
        this.salt = salt;
        this.iv = iv;
        this.listener = listener;
    }

    public void start() {
        adapter.startLeScan(new SecureScanCallback(this));
    }

    /** The AES key for a key salt, derived as for BeaconScanner's frames. */
    byte[] deriveKey(byte[] keySalt) {
        return BeaconScanner.deriveKey(keySalt);
    }

    /** Decrypts data of any length with AES in counter mode from a zero counter. */
    byte[] decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
