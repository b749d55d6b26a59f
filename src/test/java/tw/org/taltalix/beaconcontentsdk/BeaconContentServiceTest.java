/*
 * Tests BeaconContentService against a local BeaconServer that lists beacon "6628" under app key
 * "KEY". Each test builds a start intent with the server address, the key, a detect timer and a
 * ResultReceiver that records every result code and keeps the bundles sent with code 300. It
 * starts the service, then feeds scan records directly into the LE scan callback that the service
 * registered on the Robolectric adapter. The tests wait for code 301 before taking that callback.
 * Radio.waitFor idles the main looper while requests run, and the assertions read the JSON bodies
 * the server received.
 */
package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.taltalix.beaconcontentsdk.Radio.adapter;
import static tw.org.taltalix.beaconcontentsdk.Radio.iBeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import beaconserver.BeaconServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {

    /**
     * The same uuid is used for the server's beacons and for the iBeacon records built here.
     */
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String DETECT_LOG = "/api/rest/beacons/beacon_detect_log";
    static final String POWER = "/wifi/beacon_update_power";

    final BeaconServer server;
    /**
     * A ResultReceiver built with a null handler runs onReceiveResult on the sending thread, which
     * may not be the test thread, so these lists tolerate concurrent access.
     */
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    final List<Bundle> beaconResults = new CopyOnWriteArrayList<>();
    /**
     * Only the most recently started service is held, and it is the one destroyed after the test.
     */
    private ServiceController<BeaconContentService> service;

    public BeaconContentServiceTest() throws Exception {
        server = new BeaconServer();
        server.addBeacon("KEY", "6628", "1000-6628", "Desk A", 1000, 6628, UUID);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    Intent intent(String serverIp, String appKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeaconContentService.class);
        intent.putExtra("server_ip", serverIp);
        intent.putExtra("app_key", appKey);
        intent.putExtra("detect_timer", 300);
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                // Only results with code 300 carry a beacon bundle worth keeping.
                if (resultCode == 300) {
                    beaconResults.add(resultData);
                }
            }
        });
        return intent;
    }

    /** Each battery level sent to the server, as "major-minor:battery". */
    Set<String> sentBatteries() {
        Set<String> sent = new HashSet<>();
        for (JsonObject power : server.requests(POWER)) {
            // One key per upload, for example "1000-6628:85.0".
            sent.add(power.get("major").getAsString() + "-" + power.get("minor").getAsString()
                    + ":" + power.get("battery").getAsString());
        }
        return sent;
    }

    BeaconContentService start(Intent intent) {
        // startCommand is called with flags 0 and start id 1.
        service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void seenBeaconIsReportedLoggedAndItsBatterySent() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "KEY"));
        Radio.waitFor(10, () -> codes.contains(301));

        byte[] record = iBeacon(UUID, 1000, 6628, -59, 40);
        // The 40-byte record leaves room after the 30 bytes that iBeacon writes, and byte 32 set
        // to 85 comes back as battery "85.0" for this "+Beacon" device.
        record[32] = 85;
        shadowOf(adapter()).getSingleLeScanCallback()
                .onLeScan(Radio.device("00:11:22:33:44:01", "+Beacon"), -59, record);

        assertEquals(1, beaconResults.size());
        Bundle result = beaconResults.get(0);
        assertTrue(result.getString("beaconJson").contains("\"beaconID\":\"6628\""));
        assertEquals(-59, result.getInt("rssi"));
        assertEquals(-59, result.getInt("tx_power"));
        // Rssi equals tx power at -59, so the expected distance is exactly 1.0.
        assertEquals(1.0, result.getDouble("distance"), 1e-9);

        // The battery upload and the detect log arrive asynchronously, so the test waits until
        // both are on the server.
        Radio.waitFor(10, () -> !server.requests(POWER).isEmpty() && !server.requests(DETECT_LOG).isEmpty());
        JsonObject power = server.requests(POWER).get(0);
        assertEquals("1000", power.get("major").getAsString());
        assertEquals("6628", power.get("minor").getAsString());
        assertEquals("85.0", power.get("battery").getAsString());
        assertEquals("KEY", power.get("key").getAsString());
        JsonObject log = server.requests(DETECT_LOG).get(0);
        assertEquals("1000-6628", log.get("beacon_uuid").getAsString());
        assertEquals("KEY", log.get("appkey").getAsString());
    }

    @Test
    public void beaconsHeardBackToBackEachSendTheirOwnBattery() throws Exception {
        server.addBeacon("KEY", "6630", "1002-6630", "Desk B", 1002, 6630, UUID);
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "KEY"));
        Radio.waitFor(10, () -> codes.contains(301));
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter()).getSingleLeScanCallback();
        byte[] first = iBeacon(UUID, 1000, 6628, -59, 40);
        first[32] = 85;
        byte[] second = iBeacon(UUID, 1002, 6630, -59, 40);
        second[32] = 40;

        radio.onLeScan(Radio.device("00:11:22:33:44:01", "+Beacon"), -59, first);
        // Two beacons are heard one after another with no wait in between, and each must upload
        // its own battery, 85 and 40.
        radio.onLeScan(Radio.device("00:11:22:33:44:02", "+Beacon"), -59, second);

        Radio.waitFor(10, () -> server.requests(POWER).size() == 2);
        assertEquals(Set.of("1000-6628:85.0", "1002-6630:40.0"), sentBatteries());
    }

    @Test
    public void onyxBatteryReadAfterAnotherBeaconIsSentUnderTheOnyx() throws Exception {
        server.addBeacon("KEY", "6630", "1002-6630", "Desk B", 1002, 6630, UUID);
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "KEY"));
        Radio.waitFor(10, () -> codes.contains(301));
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter()).getSingleLeScanCallback();
        BluetoothDevice onyx = Radio.device("00:11:22:33:44:05", "OnyxBeacon");
        // The Onyx-named device's record has no battery byte set; its battery arrives later
        // through a GATT read, after another beacon has been heard.
        radio.onLeScan(onyx, -59, iBeacon(UUID, 1000, 6628, -59, 40));
        byte[] other = iBeacon(UUID, 1002, 6630, -59, 40);
        other[32] = 40;
        radio.onLeScan(Radio.device("00:11:22:33:44:02", "+Beacon"), -59, other);

        // The service opened a GATT connection to the Onyx device; the test takes that connection
        // and delivers a successful read of the battery characteristic.
        BluetoothGatt gatt = shadowOf(onyx).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BeaconContentService.BATTERY_CHARACTERISTIC, 0, 0);
        // The raw 16-bit value 341 must arrive as battery 50.0 under 1000-6628, while 1002-6630
        // keeps its own 40.0, so the late read is credited to the Onyx device and not to the
        // beacon heard last.
        battery.setValue(341, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);

        Radio.waitFor(10, () -> server.requests(POWER).size() == 2);
        assertEquals(Set.of("1000-6628:50.0", "1002-6630:40.0"), sentBatteries());
    }

    @Test
    public void unknownAppKeyStartsNoScanning() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "OTHER"));
        // The test waits until the key lookup reached the server, then sleeps and idles so the
        // reply can be handled. It then expects no scan callback and no result code at all.
        Radio.waitFor(10, () -> !server.requests("/api/rest/beacons/get_beacons_withkey").isEmpty());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(codes.isEmpty());
    }

    @Test
    public void bluetoothAndServerFailuresAreReported() throws Exception {
        // The unsupported and disabled cases are reported during start, so their codes can be
        // checked without waiting, in order 201 then 202.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(intent(server.host(), "KEY"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter()).setEnabled(false);
        start(intent(server.host(), "KEY"));
        assertEquals(List.of(201, 202), codes);

        // With the server stopped, the third start fails on the network and reports 203
        // asynchronously, hence the wait.
        server.stop();
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "KEY"));
        Radio.waitFor(10, () -> codes.contains(203));
    }

    @Test
    public void intentWithoutItsExtrasStopsTheService() {
        shadowOf(adapter()).setEnabled(true);
        Intent intent = intent(server.host(), "KEY");
        // Without server_ip the service stops itself.
        intent.removeExtra("server_ip");

        assertTrue(shadowOf(start(intent)).isStoppedBySelf());
    }

    @Test
    public void rotatingLincIdResolvesToAListedBeacon() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        start(intent(server.host(), "KEY"));
        Radio.waitFor(10, () -> codes.contains(301));
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter()).getSingleLeScanCallback();
        // The real major 1000 and minor 6628 as four big-endian bytes, sealed by Radio.encrypt
        // with AES-CTR under salt 0x56, 0x34.
        byte[] real = {1000 >> 8, (byte) (1000 & 0xFF), 6628 >> 8, (byte) (6628 & 0xFF)};
        byte[] sealed = Radio.encrypt("AES/CTR/NoPadding", new byte[] {0x56, 0x34}, real);
        BluetoothDevice linc = Radio.device("00:11:22:33:44:09", null);

        // The first frame carries sealed bytes 2 and 3 as its minor; on its own it yields no
        // result.
        radio.onLeScan(linc, -59, iBeacon(Radio.LINC_UUID, 0x1234, (sealed[2] & 0xFF) << 8 | sealed[3] & 0xFF, -59, 30));
        assertTrue(beaconResults.isEmpty());
        // After the first frame the service has registered a callback of class SecureScanCallback.
        // The second frame carries sealed bytes 0 and 1, and together the two frames resolve to
        // beacon 6628.
        BluetoothAdapter.LeScanCallback secure = Radio.callbacks("SecureScanCallback").get(0);
        secure.onLeScan(linc, -59, iBeacon(Radio.LINC_UUID, 0x1256, (sealed[0] & 0xFF) << 8 | sealed[1] & 0xFF, -59, 30));

        assertEquals(1, beaconResults.size());
        assertTrue(beaconResults.get(0).getString("beaconJson").contains("\"beaconID\":\"6628\""));
    }

    @Test
    public void lincBeaconBatteryReachesTheServer() throws Exception {
        server.addBeacon("KEY", "7000", "1001-7000", "Linc", 1001, 7000, Radio.LINC_UUID);
        shadowOf(adapter()).setEnabled(true);
        Intent intent = intent(server.host(), "KEY");
        // The wait below allows 25 seconds for a callback named BeaconScanCallback to appear after
        // the Linc beacon is heard.
        intent.putExtra("scan_interval", 5000);
        start(intent);
        Radio.waitFor(10, () -> codes.contains(301));
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter()).getSingleLeScanCallback();
        radio.onLeScan(Radio.device("00:11:22:33:44:02", null), -59, iBeacon(Radio.LINC_UUID, 1001, 7000, -59, 30));

        Radio.waitFor(25, () -> !Radio.callbacks("BeaconScanCallback").isEmpty());
        BluetoothAdapter.LeScanCallback lincScan = Radio.callbacks("BeaconScanCallback").get(0);
        BluetoothDevice linc = Radio.device("00:11:22:33:44:03", null);
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] sealed = Radio.encrypt("AES/ECB/NoPadding", salt,
                new byte[] {0x03, 0x44, 0x33, 0x22, 0x11, 0x00, (byte) 0xE9, 0x03, 0x58, 0x1B, 0, 0, 0, 0, 0, 0});
        int[] frame = new int[26];
        frame[0] = 0x90;
        frame[1] = 0x81;
        for (int i = 0; i < 8; i++) {
            frame[2 + i] = salt[i];
        }
        for (int i = 0; i < 16; i++) {
            frame[10 + i] = sealed[i];
        }
        // This 0x90 0x80 frame, holding 80, is sent before the sealed frame; the request awaited
        // below carries battery "80" for 1001-7000.
        lincScan.onLeScan(linc, -60, Radio.lincFrame(0x90, 0x80, 80));
        lincScan.onLeScan(linc, -60, Radio.lincFrame(frame));

        // Here the battery is matched as "80" with no ".0", unlike the "85.0" of the iBeacon path.
        Radio.waitFor(10, () -> server.requests(POWER).stream().anyMatch(request ->
                request.get("minor").getAsString().equals("7000")
                        && request.get("major").getAsString().equals("1001")
                        && request.get("battery").getAsString().equals("80")));
    }
}
