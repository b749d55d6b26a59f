/*
 * Looks for advertisements that carry the scanner's 16-byte service UUID. The first time one also
 * matches the scanner's salt, it decrypts a four-byte block to report major and minor to the
 * listener. The block is two advertised bytes plus the scanner's two IV bytes. The scanner's found
 * flag is shared state that blocks any later report.
 */
package ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

class SecureScanCallback implements BluetoothAdapter.LeScanCallback {
    final SecureScanner scanner;

    SecureScanCallback(SecureScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }
        // Tries start offsets 2 to 5 and checks the two marker bytes at index + 2 and index + 3.
        // The length check keeps index + 23 readable. The first marker match ends the search
        // whether or not its UUID matches.
        for (int index = 2; index <= 5 && index + 23 < scanRecord.length; index++) {
            // scanning for secure service uuid
            if ((scanRecord[index + 2] & 0xff) == 0x02 && (scanRecord[index + 3] & 0xff) == 0x15) {
                byte[] serviceUuid = new byte[16];
                System.arraycopy(scanRecord, index + 4, serviceUuid, 0, 16);
                if (Arrays.equals(scanner.serviceUuid, serviceUuid)) {
                    if (! scanner.found) {
                        byte[] keyFragment = new byte[] { scanRecord[index + 20], scanRecord[index + 21] };
                        byte[] encrypted = new byte[] { scanRecord[index + 22], scanRecord[index + 23] };
                        // Only the first salt byte is compared. The key salt pairs the second
                        // advertised fragment byte with the scanner's second salt byte.
                        if (scanner.salt[0] == keyFragment[0]) {
                            byte[] keySalt = new byte[] { keyFragment[1], scanner.salt[1] };
                            byte[] data = new byte[] { encrypted[0], encrypted[1], scanner.iv[0], scanner.iv[1] };
                            byte[] decrypted = scanner.decrypt(data, scanner.deriveKey(keySalt));
                            // Big-endian: decrypted {0x01, 0x02, 0x00, 0x05} gives major 258 and
                            // minor 5.
                            int major = ((decrypted[0] & 0xFF) << 8) + (decrypted[1] & 0xFF);
                            int minor = ((decrypted[2] & 0xFF) << 8) + (decrypted[3] & 0xFF);
                            scanner.listener.onSuccess(major, minor);
                            scanner.found = true;
                        }
                    }
                }
                break;
            }
        }
    }
}
