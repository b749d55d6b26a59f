/*
 * Parses BLE advertisement records for manufacturer-specific data with a fixed company id and
 * beacon info type 0x90, and merges each packet into the scanner's shared beacons collection. Four
 * sub-types each fill different fields. One carries the battery and sometimes major, minor and
 * UUID, and one carries the battery keyed by device address. One carries major and minor, and the
 * last is an encrypted block decrypted with a key derived from its own salt. After each matching
 * packet, every entry whose major, minor and battery are all non-zero goes to the scanner's
 * listener and is removed. An entry can therefore be built up over several packets before it is
 * reported.
 */
package ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Iterator;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * The scanner whose beacons collection and listener this callback reads and changes directly.
     */
    final BeaconScanner scanner;

    BeaconScanCallback(BeaconScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only a non-null record that begins with this exact five-byte prefix is parsed; any other
        // record is ignored without logging.
        if (scanRecord != null && scanRecord.length > 4 &&
                scanRecord[0] == 0x02 &&
                scanRecord[1] == 0x01 &&
                scanRecord[2] == 0x05 &&
                scanRecord[3] == 0x11 &&
                scanRecord[4] == 0x07) {
            // Logs the whole record as space-separated hex, e.g. bytes {0x02, 0x01} become "02 01
            // ".
            StringBuilder hex = new StringBuilder(scanRecord.length);
            for (byte sr : scanRecord) {
                hex.append(String.format("%02X ", sr));
            }
            Log.d("+++ scanRecord", hex.toString());
            int len;
            // walk the advertising structures, each prefixed by its length
            for (int i = 0; i < scanRecord.length - 3; i = i + len + 1) {
                // len counts the type byte plus the payload, so the next structure starts at i +
                // len + 1. The loop bound keeps index i + 3 inside the array for the four reads
                // here. A length of 0 moves i on by one byte.
                len = scanRecord[i] & 0xFF;
                int adType = scanRecord[i + 1] & 0xFF;
                int companyIdLowOctet = scanRecord[i + 2] & 0xFF;
                int companyIdHighOctet = scanRecord[i + 3] & 0xFF;
                // manufacturer specific data (type 0xFF) with company id 0x5471
                if (adType == 0xFF && companyIdLowOctet == 0x71 && companyIdHighOctet == 0x54) {
                    // A structure too short for the fields read below, or running past the end of
                    // the record, stops parsing of the whole record, not just this structure.
                    if (len < 5 || i + len >= scanRecord.length) {
                        return;
                    }
                    // data starts at the company id: data[0..1] is the company id, data[2] the
                    // info type, data[3] the sub-type. It is len bytes long, but only the len - 1
                    // payload bytes are copied, so its last slot stays 0.
                    byte[] data = new byte[len];
                    System.arraycopy(scanRecord, i + 2, data, 0, data.length - 1);
                    int beaconInfoType = data[2] & 0xFF;
                    if (beaconInfoType == 0x90) {
                        BeaconConnection beacon;
                        // Sub-type 0x00 carries the battery in data[4]. Only a structure of 28
                        // bytes or more also carries major in data[5..6], minor in data[7..8] and
                        // a 16-byte UUID in data[9..24].
                        if ((data[3] & 0xFF) == 0x00) {
                            int battery = data[4] & 0xFF;
                            if (len >= 28) {
                                // Big-endian: data[5] = 0x01 and data[6] = 0x02 give major 258.
                                int major = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
                                int minor = ((data[7] & 0xFF) << 8) | (data[8] & 0xFF);
                                String uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                                        data[9],data[10],data[11],data[12],data[13],data[14],data[15],data[16],
                                        data[17],data[18],data[19],data[20],data[21],data[22],data[23],data[24]);
                                beacon = new BeaconConnection(device, major, minor);
                                beacon.setBatteryLevel(battery);
                                beacon.setUuid(uuid);
                                // The long form adds a new entry without looking for an existing
                                // entry for this device.
                                scanner.beacons.add(beacon);
                            } else {
                                // The short form finds an existing entry by getAddress() and sets
                                // its battery only while it is still 0, so the first non-zero
                                // level is kept. With no match, a placeholder entry with major and
                                // minor 0 is added.
                                boolean exist = false;
                                for (BeaconConnection bacn : scanner.beacons) {
                                    if (bacn.getAddress().compareTo(device.getAddress()) == 0) {
                                        exist = true;
                                        beacon = bacn;
                                        if (beacon.getBatteryLevel() == 0) {
                                            beacon.setBatteryLevel(battery);
                                        }
                                        break;
                                    }
                                }
                                if (!exist) {
                                    beacon = new BeaconConnection(device, 0, 0);
                                    beacon.setBatteryLevel(battery);
                                    scanner.beacons.add(beacon);
                                }
                            }
                        } else if ((data[3] & 0xFF) == 0x80) {
                            // Sub-type 0x80 works like the short 0x00 case, but it matches by
                            // getDeviceAddress() and stores the device address on a new entry with
                            // setAddress.
                            int battery = data[4] & 0xFF;
                            boolean exist = false;
                            for (BeaconConnection bacn : scanner.beacons) {
                                if (bacn.getDeviceAddress().compareTo(device.getAddress()) == 0) {
                                    exist = true;
                                    beacon = bacn;
                                    if (beacon.getBatteryLevel() == 0) {
                                        beacon.setBatteryLevel(battery);
                                    }
                                    break;
                                }
                            }
                            if (!exist) {
                                beacon = new BeaconConnection(device, 0, 0);
                                beacon.setAddress(device.getAddress());
                                beacon.setBatteryLevel(battery);
                                scanner.beacons.add(beacon);
                            }
                        } else if ((data[3] & 0xFF) == 0x01) {
                            // Sub-type 0x01 is accepted only for lengths 14 to 27. Major and minor
                            // are little-endian here, e.g. data[10] = 0x02 and data[11] = 0x01
                            // give major 258.
                            if (len >= 28 || len < 14) {
                                return;
                            }
                            int major = ((data[11] & 0xFF) << 8) | (data[10] & 0xFF);
                            int minor = ((data[13] & 0xFF) << 8) | (data[12] & 0xFF);
                            boolean exist = false;
                            for (BeaconConnection bacn : scanner.beacons) {
                                if (bacn.getAddress().compareTo(device.getAddress()) == 0) {
                                    exist = true;
                                    beacon = bacn;
                                    // Major and minor on an existing entry change only while both
                                    // are still 0, so the first packet that sets them wins.
                                    if (beacon.getMajor() == 0 && beacon.getMinor() == 0) {
                                        beacon.setMajor(major);
                                        beacon.setMinor(minor);
                                    }
                                    break;
                                }
                            }
                            if (!exist) {
                                beacon = new BeaconConnection(device, major, minor);
                                scanner.beacons.add(beacon);
                            }
                        } else if ((data[3] & 0xFF) == 0x81) {
                            // 8-byte salt followed by a 16-byte encrypted payload
                            if (len < 29) {
                                return;
                            }
                            // The salt is data[4..11] and the ciphertext is data[12..27]; a len of
                            // at least 29 makes index 27 valid.
                            byte[] salt = new byte[] { data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11] };
                            byte[] encrypted = new byte[] { data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21], data[22], data[23], data[24], data[25], data[26], data[27] };
                            // The key is derived from each packet's own salt, so every encrypted
                            // packet is decrypted with its own key.
                            byte[] derivedKey = scanner.deriveKey(salt);
                            // Any exception from decryption or from reading the decrypted bytes is
                            // swallowed, so a bad packet leaves the collection unchanged.
                            try {
                                byte[] decrypted = BeaconScanner.decrypt(encrypted, derivedKey);
                                // The decrypted MAC is stored least-significant byte first, so
                                // bytes 5 down to 0 are printed. Major (bytes 6..7) and minor
                                // (bytes 8..9) are little-endian.
                                String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", decrypted[5], decrypted[4], decrypted[3], decrypted[2], decrypted[1], decrypted[0]);
                                int major = ((decrypted[7] & 0xFF) << 8) | (decrypted[6] & 0xFF);
                                int minor = ((decrypted[9] & 0xFF) << 8) | (decrypted[8] & 0xFF);
                                boolean exist = false;
                                for (BeaconConnection bacn : scanner.beacons) {
                                    if (bacn.getDeviceAddress().compareTo(device.getAddress()) == 0) {
                                        exist = true;
                                        beacon = bacn;
                                        if (beacon.getMajor() == 0 && beacon.getMinor() == 0) {
                                            beacon.setMajor(major);
                                            beacon.setMinor(minor);
                                            beacon.setMacAddress(mac);
                                        }
                                        break;
                                    }
                                }
                                if (!exist) {
                                    beacon = new BeaconConnection(device, major, minor);
                                    beacon.setMacAddress(mac);
                                    beacon.setAddress(device.getAddress());
                                    scanner.beacons.add(beacon);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // The pass covers every collected entry, not only the one just touched.
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // With no listener set, complete entries stay in the collection, and an
                        // entry with major or minor 0 is never reported.
                        for (Iterator<BeaconConnection> it = scanner.beacons.iterator(); it.hasNext(); ) {
                            BeaconConnection beaconTemp = it.next();
                            if (beaconTemp.getMajor() != 0 && beaconTemp.getMinor() != 0 && beaconTemp.getBatteryLevel() != 0) {
                                if (scanner.listener != null) {
                                    scanner.listener.onDiscoveryBeacon(beaconTemp);
                                    it.remove();
                                }
                            }
                        }
                        // Only the first matching 0x90 structure is handled; later structures in
                        // the record are not parsed.
                        return;
                    }
                }
            }
        }
    }

}
