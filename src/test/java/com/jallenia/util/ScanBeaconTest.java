/*
 * Tests ScanBeacon: starting and stopping BeaconContentService through an activity, the Bluetooth
 * and permission checks, BLE feature detection and vibration. The ranging test runs a local
 * BeaconServer with two registered beacons and points the started service at it. It then feeds
 * iBeacon frames to the scan callback the service registers and compares each ranging JSON array
 * the listener receives.
 */
package com.jallenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.taltalix.beaconcontentsdk.Radio.adapter;
import static tw.org.taltalix.beaconcontentsdk.Radio.iBeacon;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import beaconserver.BeaconServer;
import tw.org.taltalix.beaconcontentsdk.BeaconContentService;
import tw.org.taltalix.beaconcontentsdk.Radio;

@RunWith(RobolectricTestRunner.class)
public class ScanBeaconTest {

    /**
     * The proximity UUID shared by both registered beacons and by every frame fed to the radio.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ScanBeacon scanBeacon = new ScanBeacon();
    private BeaconServer server;
    private ServiceController<BeaconContentService> service;

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Flattens one ranging array to "id status distance name;" per beacon, so a whole snapshot
     * compares as one string.
     */
    private static String statuses(JSONArray ranging) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ranging.length(); i++) {
            JSONObject beacon = ranging.getJSONObject(i);
            text.append(beacon.getString("Beacon_id")).append(' ').append(beacon.getString("status"))
                    .append(' ').append(beacon.getString("Distance")).append(' ')
                    .append(beacon.getString("name")).append(';');
        }
        return text.toString();
    }

    @Test
    public void rangingResultsReachTheListener() throws Exception {
        server = new BeaconServer();
        // Each beacon is registered under the app key with its uuid in major-minor form, matching
        // the major and minor the frames below advertise.
        server.addBeacon("YOUR_APP_KEY", "6628", "1000-6628", "Desk A", 1000, 6628, UUID);
        server.addBeacon("YOUR_APP_KEY", "6629", "1000-6629", "Desk B", 1000, 6629, UUID);
        shadowOf(adapter()).setEnabled(true);
        // CopyOnWriteArrayList tolerates additions from another thread while the test reads the
        // list.
        List<JSONArray> results = new CopyOnWriteArrayList<>();
        scanBeacon.setRuntimeActivity(activity);
        scanBeacon.setCustomObjectListener(results::add);

        scanBeacon.startScan();
        assertTrue(scanBeacon.checkScannerIsStart());
        // Robolectric only records a started service. The test therefore takes the intent, checks
        // the default server_ip, points it at the local server and builds the service itself.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("iiibeacon.net", intent.getStringExtra("server_ip"));
        intent.putExtra("server_ip", server.host());
        service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        // The scan callback is registered after the service starts, so this polls with a limit of
        // 10 until one exists.
        Radio.waitFor(10, () -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter()).getSingleLeScanCallback();
        BluetoothDevice a = adapter().getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice b = adapter().getRemoteDevice("00:11:22:33:44:02");
        // Each frame yields one ranging result. With txPower −59, RSSIs of −59, −65 and −79 give
        // 1.00, 2.00 and 10.00, which fits 10^((txPower − rssi) / 20): 0 dB gives 1, 6 dB about
        // 1.995, 20 dB gives 10.
        radio.onLeScan(a, -59, iBeacon(UUID, 1000, 6628, -59, 30));
        radio.onLeScan(b, -65, iBeacon(UUID, 1000, 6629, -59, 30));
        radio.onLeScan(a, -59, iBeacon(UUID, 1000, 6628, -59, 30));
        radio.onLeScan(a, -79, iBeacon(UUID, 1000, 6628, -59, 30));

        assertEquals(4, results.size());
        // The beacon just heard is true, and others seen so far are false with their last
        // distance; a beacon heard twice in a row is still, with its new distance.
        assertEquals("6628 true 1.00 Desk A;", statuses(results.get(0)));
        assertEquals("6628 false 1.00 Desk A;6629 true 2.00 Desk B;", statuses(results.get(1)));
        assertEquals("6628 true 1.00 Desk A;6629 false 2.00 Desk B;", statuses(results.get(2)));
        assertEquals("6628 still 10.00 Desk A;6629 false 2.00 Desk B;", statuses(results.get(3)));

        // Stopping must clear the running flag and stop the service through the activity.
        scanBeacon.stopScan();
        assertFalse(scanBeacon.checkScannerIsStart());
        assertEquals(BeaconContentService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothCheckAsksToEnableAnOffAdapter() {
        // With the adapter off the check still returns true but asks to enable Bluetooth with
        // request code 1; once on, it returns true with no request; without Bluetooth support it
        // returns false.
        scanBeacon.setRuntimeActivity(activity);
        shadowOf(adapter()).setEnabled(false);

        assertTrue(scanBeacon.CheckBluetoothOpen());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        shadowOf(adapter()).setEnabled(true);
        assertTrue(scanBeacon.CheckBluetoothOpen());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(scanBeacon.CheckBluetoothOpen());
    }

    @Test
    public void permissionIsRequestedOnlyWhenNotGranted() {
        scanBeacon.setRuntimeActivity(activity);

        // The coarse location permission must be requested, with code 0, only when it is not
        // already granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scanBeacon.checkRequestpermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scanBeacon.checkRequestpermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void bleSupportFollowsThePackageManager() {
        // BLE support must follow the package manager's FEATURE_BLUETOOTH_LE flag.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(scanBeacon.checkDeviceIsSupportBLE(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(scanBeacon.checkDeviceIsSupportBLE(activity));
    }

    @Test
    public void vibrateVibratesForOneSecond() {
        // ShadowMediaPlayer rejects data sources it has no info for, so the default notification
        // sound is registered with a 500 ms duration and no preparation delay.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(500, 0));

        scanBeacon.vibrate(activity);
        assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
