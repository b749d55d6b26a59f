package ble.beacon.linc.sdk;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.UUID;

import ble.beacon.SecureScanner;

/**
 * Resolves the real major and minor of a rotating-ID Linc beacon from its next frame.
 */
public class XBeaconSecureScannerSDK {

    public interface DecryptCallback {
        void onSuccess(int major, int minor);
    }

    private final Context context;

    public XBeaconSecureScannerSDK(Context context) {
        this.context = context;
    }

    /**
     * Scans for the next frame of the beacon seen with this uuid, major and minor: the major's
     * bytes are the salt and the minor's the iv of its encrypted frame.
     */
    public void decrypt(String uuid, int major, int minor, DecryptCallback callback) {
        UUID id = UUID.fromString(uuid);
        byte[] serviceUuid = ByteBuffer.allocate(16)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
        byte[] salt = { (byte) (major >> 8), (byte) major };
        byte[] iv = { (byte) (minor >> 8), (byte) minor };
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        new SecureScanner(manager.getAdapter(), serviceUuid, salt, iv, callback).start();
    }
}
