/*
 * Runs a BeaconConnection through its GATT session. Connecting starts service discovery, and
 * discovery starts a chain of characteristic reads. Each read stores one attribute in the
 * connection's shared map and requests the next read. When a secret and nonce are present, the
 * chain ends by decrypting the lock value, passing it to touchBeacon and setting configured. Once
 * configured, most reads only record their value, but nonce and lock reads still chain into an
 * unlock. Failed connections are retried up to five times by disabling the adapter and scheduling
 * an AdapterRestartTask. Handled successful writes notify listeners and then call advance().
 */
package ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

class GattCallback extends BluetoothGattCallback {
    /**
     * The connection whose listeners, retry counter, gatt handle, nonce, secret, configured flag
     * and attribute map this callback reads and updates.
     */
    final BeaconConnection manager;

    GattCallback(BeaconConnection manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A successful connect is reported before discovery starts. A success status with any
        // state other than connected falls through both branches and does nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (manager.listener != null) {
                manager.listener.onConnectionSuccess();
            }
            gatt.discoverServices();
        }  else if (status != BluetoothGatt.GATT_SUCCESS) {
            // retryCount on the connection limits retries to five. It is incremented even when the
            // adapter is already off and nothing is scheduled.
            if (manager.retryCount < 5) {
                Log.d("+++", "retry");
                if (manager.gatt != null) {
                    // The old GATT handle is closed before the adapter is switched off.
                    manager.gatt.close();
                }
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) {
                    // The task scheduled 1500 ms later receives this callback, the adapter and a
                    // second Timer t for its own work.
                    mBluetoothAdapter.disable();
                    final Timer stateTimer = new Timer();
                    final Timer t = new Timer();
                    stateTimer.schedule(new AdapterRestartTask(this, mBluetoothAdapter, t), 1500);
                }
                manager.retryCount++;
            } else {
                Log.d("+++", "Max retry count!!");
                // Once five retries are used up, the connection is torn down and the failure is
                // reported.
                manager.disconnect();
                if (manager.listener != null) {
                    manager.listener.onConnectionFailure();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Discovery resets configured and creates a new attributes map, so every discovery runs
        // the whole read chain from its first characteristic. The discovery status is not checked.
        manager.configured = false;
        manager.attributes = new HashMap<>();
        manager.readCharacteristic("ABCBE138-A00C-6B8E-7D44-4B63A80170C3");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] characteristicValue = characteristic.getValue();
        if (status == BluetoothGatt.GATT_SUCCESS && characteristicValue != null) {
            // nextUuid is read at the end whenever a branch falls through; each setup branch below
            // overwrites it with the next step of the chain.
            String nextUuid = "26B8A2DC-544D-008E-C343-5D8FAC910C6E";
            // When configured, a nonce read stores the nonce and then reads the lock
            // characteristic. The lock read sends its decrypted value through touchBeacon, so an
            // unlock runs again without the setup chain. If the secret or nonce is null, nothing
            // happens.
            if (manager.configured && characteristic.getUuid().compareTo(UUID.fromString("85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED")) == 0) {
                manager.nonce = characteristicValue;
                manager.readCharacteristic("F94E54B3-E2EF-49F0-9EAB-31C478AECA04");
                return;
            } else if (manager.configured && characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
                if (manager.secret != null && manager.nonce != null) {
                    byte[] beaconLock = manager.decrypt(characteristicValue, manager.nonce, manager.secret);
                    manager.touchBeacon("F94E54B3-E2EF-49F0-9EAB-31C478AECA04", beaconLock);
                    return;
                }
                return;
            } else if (characteristic.getUuid().compareTo(UUID.fromString("ABCBE138-A00C-6B8E-7D44-4B63A80170C3")) == 0) {
                // The first 16 bytes are formatted as an 8-4-4-4-12 string and parsed with
                // UUID.fromString, so the stored attribute is lower case. A value shorter than 16
                // bytes throws.
                UUID uuid = UUID.fromString(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                        characteristicValue[0],characteristicValue[1],characteristicValue[2],characteristicValue[3],
                        characteristicValue[4],characteristicValue[5],characteristicValue[6],characteristicValue[7],
                        characteristicValue[8],characteristicValue[9],characteristicValue[10],characteristicValue[11],
                        characteristicValue[12],characteristicValue[13],characteristicValue[14],characteristicValue[15]));
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_UUID, uuid.toString());
                if (!manager.configured) {
                    nextUuid = "26B8A2DC-544D-008E-C343-5D8FAC910C6E";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("26B8A2DC-544D-008E-C343-5D8FAC910C6E")) == 0) {
                // Major is stored as a decimal string built from two little-endian bytes, e.g.
                // {0x02, 0x01} gives "258"; minor below uses the same layout.
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_MAJOR, String.format("%d", (((characteristicValue[1] & 0xFF) << 8) | (characteristicValue[0] & 0xFF))));
                if (!manager.configured) {
                    nextUuid = "0ACEA172-2A76-69A7-4E49-302ED371F6A8";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("0ACEA172-2A76-69A7-4E49-302ED371F6A8")) == 0) {
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_MINOR, String.format("%d", (((characteristicValue[1] & 0xFF) << 8) | (characteristicValue[0] & 0xFF))));
                if (!manager.configured) {
                    nextUuid = "E205929F-E016-ECBC-024B-62F0658FDACD";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("E205929F-E016-ECBC-024B-62F0658FDACD")) == 0) {
                // Measured power uses the signed byte, so 0xC5 is stored as "-59".
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_MEASURED_POWER, String.format("%d", characteristicValue[0]));
                if (!manager.configured) {
                    nextUuid = "EB1A067C-1F2C-4F9A-99E2-17D003C07E34";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("EB1A067C-1F2C-4F9A-99E2-17D003C07E34")) == 0) {
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_ADV_INTERVAL, String.format("%d", characteristicValue[0]));
                if (!manager.configured) {
                    nextUuid = "3806A4B1-9BB0-4137-8F2B-31AC46744967";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3806A4B1-9BB0-4137-8F2B-31AC46744967")) == 0) {
                // The unsigned byte is clamped to at least 5, e.g. 0x02 becomes 5. The & 0xFF
                // already keeps it at most 255.
                int value = Math.max(5, characteristicValue[0] & 0xFF);
                value = Math.min(255, value); // should be 5 ~ 255
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_MGMT_ADV_INTERVAL, String.format("%d", value));
                if (!manager.configured) {
                    // privacy control is only read when this service is present
                    if (gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3")) == null) {
                        nextUuid = "DC126B47-5F7B-4233-86B0-790316BD54D9";
                    } else {
                        nextUuid = "3756D74E-0FAE-4AE0-9531-41281A653DBD";
                    }
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3756D74E-0FAE-4AE0-9531-41281A653DBD")) == 0) {
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_PRIVACY_CONTROL, String.format("%d", characteristicValue[0]));
                if (!manager.configured) {
                    nextUuid = "DC126B47-5F7B-4233-86B0-790316BD54D9";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("DC126B47-5F7B-4233-86B0-790316BD54D9")) == 0) {
                // For example, {0x01, 0x00} is stored as "1".
                manager.attributes.put(BeaconConnection.BeaconAttribute.BEACON_LOCK_STATE, String.format("%d", (characteristicValue[1] << 8) | characteristicValue[0]));
                if (!manager.configured) {
                    if (manager.listener != null) {
                        // The listener gets the same map object that later reads keep writing
                        // into, and it gets it before the nonce and lock reads.
                        manager.listener.onGetManagedAttributes(manager.attributes);
                    }
                    nextUuid = "85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED")) == 0) {
                manager.nonce = characteristicValue;
                if (!manager.configured) {
                    nextUuid = "F94E54B3-E2EF-49F0-9EAB-31C478AECA04";
                } else {
                    return;
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
                // Setup ends here. With a secret and nonce, the lock value is decrypted, passed to
                // touchBeacon and configured is set. Without them, configured stays false and the
                // chain stops.
                if (!manager.configured && manager.secret != null && manager.nonce != null) {
                    byte[] beaconLock = manager.decrypt(characteristicValue, manager.nonce, manager.secret);
                    manager.touchBeacon("F94E54B3-E2EF-49F0-9EAB-31C478AECA04", beaconLock);
                    manager.configured = true;
                }
                return;
            } else {
                // Other characteristics are only printed to standard output.
                System.out.println(String.format("No action for ch: %s ", characteristic.getUuid().toString()));
                return;
            }
            // Reached only by setup branches that set nextUuid and did not return.
            manager.readCharacteristic(nextUuid);
        } else {
            // A failed status or a null value ends the chain here.
            Log.d("+++", "Read Characteristic Fail");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] characteristicValue = characteristic.getValue();
        Log.d("+++", "onCharacteristicWrite status:" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write here reports a set attribute, then writes {0x01, 0x00} to the
            // lock-state characteristic through touchBeacon. It returns without calling advance().
            if (characteristic.getUuid().compareTo(UUID.fromString("31AFF97A-EA93-4FF7-AEE2-9808F695EB09")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
                byte[] factoryReset = {0x01, 0x00};
                manager.touchBeacon("DC126B47-5F7B-4233-86B0-790316BD54D9", factoryReset);
                return;
            } else if (characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
                Log.d("+++", "onCharacteristicWrite: access key");
                if (manager.secureListener != null) {
                    manager.secureListener.onUnLockBeacon();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("DC126B47-5F7B-4233-86B0-790316BD54D9")) == 0
                    && manager.secureListener != null) {
                // The first written byte picks the callback: 0x01 enables, 0x00 disables, and any
                // other value notifies nothing. Without a secure listener, a lock-state write
                // reaches the final else and returns without advance().
                if (characteristicValue[0] == (byte) 0x01) {
                    manager.secureListener.onEnableSecureConfiguration();
                } else if (characteristicValue[0] == 0x00) {
                    manager.secureListener.onDisableSecureConfiguration();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3756D74E-0FAE-4AE0-9531-41281A653DBD")) == 0) {
                // Privacy writes are reported only when the privacy service exists; otherwise the
                // method returns without calling advance().
                if (gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3")) == null) {
                    return;
                }
                if (characteristicValue[0] == (byte) 0x01 && manager.privacyListener != null) {
                    manager.privacyListener.onEnablePrivacyControl();
                } else if (characteristicValue[0] == 0x00 && manager.privacyListener != null) {
                    manager.privacyListener.onDisablePrivacyControl();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("ABCBE138-A00C-6B8E-7D44-4B63A80170C3")) == 0) {
                // Each attribute write from here on notifies the general listener. Like the
                // access-key and lock-state writes, they then fall through to advance().
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("26B8A2DC-544D-008E-C343-5D8FAC910C6E")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("0ACEA172-2A76-69A7-4E49-302ED371F6A8")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("E205929F-E016-ECBC-024B-62F0658FDACD")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("EB1A067C-1F2C-4F9A-99E2-17D003C07E34")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3806A4B1-9BB0-4137-8F2B-31AC46744967")) == 0) {
                if (manager.listener != null) {
                    manager.listener.onSetManagedAttribute();
                }
            } else {
                // Unrecognised successful writes return without calling advance().
                return;
            }
            // Reached only for handled writes that did not return early.
            manager.advance();
        } else if (characteristic.getUuid().compareTo(UUID.fromString("957B3A81-7B13-4063-9C7A-962B19B950A9")) == 0) {
            // Failed writes are logged only for this one characteristic; other failures are
            // silent.
            Log.e(manager.tag, "finalizing configuration is fail");
        }
    }

    /**
     * Characteristic notifications are ignored.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }
}
