package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: the phone's Bluetooth radio as Robolectric plays it, and iBeacon frames. */
public final class Radio {

    public static final String LINC_UUID = "f4a6628e-647b-4794-8f12-3d24686081a8";

    private Radio() {
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The scan callbacks registered on the adapter whose class has this simple name. */
    public static List<BluetoothAdapter.LeScanCallback> callbacks(String simpleName) {
        List<BluetoothAdapter.LeScanCallback> found = new ArrayList<>();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            if (callback.getClass().getSimpleName().equals(simpleName)) {
                found.add(callback);
            }
        }
        return found;
    }

    /** An iBeacon scan record: uuid at 9, major at 25, minor at 27, tx power at 29. */
    public static byte[] iBeacon(String uuid, int major, int minor, int txPower, int length) {
        byte[] record = new byte[length];
        byte[] prefix = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(prefix, 0, record, 0, prefix.length);
        UUID id = UUID.fromString(uuid);
        for (int i = 0; i < 8; i++) {
            record[9 + i] = (byte) (id.getMostSignificantBits() >>> (56 - 8 * i));
            record[17 + i] = (byte) (id.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    /** A Linc advertisement: flags, a 128-bit service uuid, then maker data 0x5471 with payload. */
    public static byte[] lincFrame(int... payload) {
        byte[] record = new byte[25 + payload.length];
        byte[] header = {0x02, 0x01, 0x05, 0x11, 0x07};
        System.arraycopy(header, 0, record, 0, header.length);
        record[21] = (byte) (payload.length + 3);
        record[22] = (byte) 0xFF;
        record[23] = 0x71;
        record[24] = 0x54;
        for (int i = 0; i < payload.length; i++) {
            record[25 + i] = (byte) payload[i];
        }
        return record;
    }

    /** Encrypts as a Linc beacon does: AES keyed with the MD5 digest of the salt, zero IV for CTR. */
    public static byte[] encrypt(String transformation, byte[] salt, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(salt), "AES");
        if (transformation.contains("CTR")) {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        return cipher.doFinal(data);
    }

    /** Idles the main looper until the condition holds, for up to the given seconds. */
    public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in " + seconds + " s");
    }
}
