package ble.beacon;

import android.bluetooth.BluetoothDevice;

/**
 * A Linc beacon found by BeaconScanner, built up from the frames that its device sends.
 */
public class BeaconConnection {

    private final BluetoothDevice device;
    private String address;
    private String macAddress;
    private String uuid;
    private int major;
    private int minor;
    private int batteryLevel;

    public BeaconConnection(BluetoothDevice device, int major, int minor) {
        this.device = device;
        this.address = device.getAddress();
        this.major = major;
        this.minor = minor;
    }

    /** The address the beacon is known by. */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The address of the device that sent the frames. */
    public String getDeviceAddress() {
        return device.getAddress();
    }

    /** The beacon's own MAC address, read from its encrypted frame. */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
