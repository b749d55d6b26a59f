/*
 * Feeds hand-built advertising frames from Radio to BeaconScanner's scan callback and to the
 * secure scanner, then checks what reaches the listener. Each test starts a scan with a recording
 * BeaconCallback and fetches the single LeScanCallback registered on the shadow adapter. It then
 * calls that callback directly: scanner.beacons shows the beacons still waiting for frames, and
 * discovered holds the completed ones.
 */
package ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.taltalix.beaconcontentsdk.Radio.adapter;
import static tw.org.taltalix.beaconcontentsdk.Radio.iBeacon;
import static tw.org.taltalix.beaconcontentsdk.Radio.lincFrame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ble.beacon.linc.sdk.BeaconCallback;
import ble.beacon.linc.sdk.XBeaconSecureScannerSDK;
import tw.org.taltalix.beaconcontentsdk.Radio;

@RunWith(RobolectricTestRunner.class)
public class ScanCallbackRulesTest {

    /**
     * Completed beacons in the order the listener got them; the assertions read them by index.
     */
    private final List<BeaconConnection> discovered = new ArrayList<>();
    private final BeaconScanner scanner = new BeaconScanner(adapter());
    private final BluetoothDevice device = Radio.device("00:11:22:33:44:05", null);

    private BluetoothAdapter.LeScanCallback startLincScan() {
        // Stopping first leaves at most one callback on the adapter, which getSingleLeScanCallback
        // needs.
        scanner.stopScanLinBeacon();
        scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), new BeaconCallback() {
            @Override
            public void onDiscoveryBeacon(BeaconConnection beacon) {
                // Calling super keeps the default log line for each beacon.
                super.onDiscoveryBeacon(beacon);
                discovered.add(beacon);
            }
        });
        return shadowOf(adapter()).getSingleLeScanCallback();
    }

    @Test
    public void framesOfOneDeviceUpdateOneBeacon() {
        BluetoothAdapter.LeScanCallback callback = startLincScan();

        // Two status frames from one device must share one pending beacon, not make one each.
        callback.onLeScan(device, -60, lincFrame(0x90, 0x00, 70));
        callback.onLeScan(device, -60, lincFrame(0x90, 0x00, 90));
        assertEquals(1, scanner.beacons.size());
        // The 0x01 frame holds major and minor little-endian: E9 03 gives 0x03E9 = 1001 and 58 1B
        // gives 0x1B58 = 7000, which completes the beacon.
        callback.onLeScan(device, -60, lincFrame(0x90, 0x01, 0, 0, 0, 0, 0, 0, 0xE9, 0x03, 0x58, 0x1B));

        assertEquals(1, discovered.size());
        assertEquals(1001, discovered.get(0).getMajor());
        assertEquals(7000, discovered.get(0).getMinor());
        // The battery stays 70, from the first status frame, although the second one reported 90.
        assertEquals(70, discovered.get(0).getBatteryLevel());
        // Once a beacon is complete it is no longer pending.
        assertTrue(scanner.beacons.isEmpty());

        // A single 25-byte frame holds the battery at index 2 and major and minor big-endian at
        // 3-4 and 5-6 (03 E9 = 1001, 1B 58 = 7000), and it is reported at once.
        int[] longForm = new int[25];
        longForm[0] = 0x90;
        longForm[2] = 55;
        longForm[3] = 0x03;
        longForm[4] = 0xE9;
        longForm[5] = 0x1B;
        longForm[6] = 0x58;
        callback.onLeScan(device, -60, lincFrame(longForm));
        assertEquals(2, discovered.size());
        assertEquals(1001, discovered.get(1).getMajor());
        assertEquals(55, discovered.get(1).getBatteryLevel());

        // Stopping must take the callback off the adapter.
        scanner.stopScanLinBeacon();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void shortOrForeignFramesAreIgnored() {
        BluetoothAdapter.LeScanCallback callback = startLincScan();
        // An otherwise well-formed frame with byte 24 overwritten; the test expects it to be
        // dropped.
        byte[] foreign = lincFrame(0x90, 0x80, 70);
        foreign[24] = 0x55;

        // None of these may create or complete a beacon: a three-byte packet, the altered frame, a
        // bare type byte, a 0x01 frame two bytes shorter than the complete one above, and a 0x81
        // frame.
        callback.onLeScan(device, -60, new byte[] {0x02, 0x01, 0x05});
        callback.onLeScan(device, -60, foreign);
        callback.onLeScan(device, -60, lincFrame(0x90));
        callback.onLeScan(device, -60, lincFrame(0x90, 0x01, 0, 0, 0, 0, 0, 0, 0xE9, 0x03));
        callback.onLeScan(device, -60, lincFrame(0x90, 0x81, 1, 2, 3, 4, 5, 6, 7, 8));

        assertTrue(scanner.beacons.isEmpty());
        assertTrue(discovered.isEmpty());
    }

    @Test
    public void secureScanDecryptsOnlyTheMatchingFrameOnce() throws Exception {
        // Encrypts the plaintext 0, 42, 0, 7 with AES in counter mode. The last two sealed bytes
        // become the minor passed to decrypt, and the first two the minor of the frames below.
        byte[] sealed = Radio.encrypt("AES/CTR/NoPadding", new byte[] {0x56, 0x34}, new byte[] {0, 42, 0, 7});
        List<String> found = new ArrayList<>();
        // Major 0x1234 becomes the salt and sealed bytes 2-3 the iv; decrypt registers a
        // SecureScanner callback on the adapter, which is fetched next.
        new XBeaconSecureScannerSDK(RuntimeEnvironment.getApplication()).decrypt(Radio.LINC_UUID, 0x1234,
                (sealed[2] & 0xFF) << 8 | sealed[3] & 0xFF, (major, minor) -> found.add(major + "-" + minor));
        BluetoothAdapter.LeScanCallback secure = shadowOf(adapter()).getSingleLeScanCallback();
        int minor = (sealed[0] & 0xFF) << 8 | sealed[1] & 0xFF;

        // A frame with another proximity UUID, or with major 0x1356 instead of 0x1256, must
        // produce no result.
        secure.onLeScan(device, -60, iBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 0x1256, minor, -59, 30));
        secure.onLeScan(device, -60, iBeacon(Radio.LINC_UUID, 0x1356, minor, -59, 30));
        assertTrue(found.isEmpty());

        // The matching frame gives major 42 and minor 7, the plaintext's big-endian halves; the
        // repeated frame must not report a second time.
        secure.onLeScan(device, -60, iBeacon(Radio.LINC_UUID, 0x1256, minor, -59, 30));
        secure.onLeScan(device, -60, iBeacon(Radio.LINC_UUID, 0x1256, minor, -59, 30));
        assertEquals(List.of("42-7"), found);
    }
}
