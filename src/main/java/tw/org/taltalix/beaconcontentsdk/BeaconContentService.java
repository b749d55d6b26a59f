/*
 * Runs a started background service that downloads an app's target beacon list from a REST server.
 * It then scans BLE advertisements, matches them against that list and reports each hit to the
 * caller through a ResultReceiver. It also sends detection logs to the server in batches on a
 * fixed-rate timer and uploads battery levels. onStartCommand checks Bluetooth and the intent
 * extras, posts the list request and starts the log timer; the list handler then fills
 * target_beacon_list and AppBeacon in the same order and starts scanning. Advertisements go
 * through GetScanRecordCallback, which shares the static detection lists with LogUpdateTask.
 * Battery readings come from advertisement bytes, a GATT read or the secure scanner callback, and
 * a key in updated_beacons stops further uploads for that beacon.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ble.beacon.linc.sdk.BeaconCallback;
import ble.beacon.BeaconConnection;
import ble.beacon.BeaconScanner;
import ble.beacon.linc.sdk.XBeaconSecureScannerSDK;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

public class BeaconContentService extends Service {

    /**
     * Set by getManufacturerAndPower, which first resets it to an empty string on every call, so
     * it reflects only the last beacon whose battery was examined.
     */
    static String currentManufacturer = ""; //目前

    private static final String TAG = "BeaconContentService";
    /**
     * Base REST URL built in onStartCommand; it stays null until a start command passes
     * validation, and logUpdate appends its endpoint path to it.
     */
    static String api_server;
    /**
     * Each Timer owns its own background thread; onDestroy cancels all five of these timers so no
     * task fires after the service is gone.
     */
    private static Timer logTimer;
    private static Timer scanCheckTimer;
    private static Timer innerCheckTimer;
    private static Timer lincStartTimer;
    private static Timer lincStopTimer;

    /**
     * Taken from the "receiver" extra and kept static so timer tasks, GATT callbacks and HTTP
     * worker threads can all send status codes: 201-205 for errors, 300 for a matched beacon and
     * 301-303 for scan state.
     */
    static ResultReceiver resultReceiver;

    /**
     * Set by the scan callback just before getManufacturerAndPower, which reads these two values
     * to label the battery upload, so they must be assigned first.
     */
    static String targetMajor; //目前
    static String targetMinor; //目前
    static String targetMacA; //目前
    static String MacA; //目前
    static String BeaconName; //目前
    private BeaconScanner mLincBeaconManager;
    /**
     * Created in onCreate; every JSON request in this class goes through it.
     */
    static BeaconRequestHelper requestHelper;
    private BluetoothAdapter LincBluetoothAdapter;

    private BluetoothManager mBluetoothManager;
    /**
     * GATT service and characteristic read after connecting, to obtain a raw battery value.
     */
    static final UUID ONYX_BEACON_SERVICE =  UUID.fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");

    /**
     * Scratch value shared by getManufacturerAndPower and the GATT read. It is reset to 0 at the
     * start of each advertisement-based evaluation.
     */
    static double batteryPower = 0;
    static String powerString = "";
    static String bRssi = "";
    static String tx_power = "";
    /**
     * Once the first GATT battery read sets this to true, later GATT reads no longer upload;
     * nothing in this class resets it.
     */
    static boolean onyxUpdated = false;
    static boolean lincUpdated = false;
    static boolean updating = false;
    /**
     * Lets the GATT callback, which only knows the device, find the major/minor to upload under;
     * getManufacturerAndPower fills it before connectGatt.
     */
    static final HashMap<String, String[]> onyxBeacons = new HashMap<>(); // address -> major, minor

    /**
     * Chains the GATT steps: any connection state change starts service discovery, discovery then
     * reads the battery characteristic, and the read result is scaled and uploaded.
     */
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Discovery is requested on every state change, whatever newState or status is.
            gatt.discoverServices();
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // this will get called after the client initiates a BluetoothGatt.discoverServices() call

            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(ONYX_BEACON_SERVICE);
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(BATTERY_CHARACTERISTIC);
                gatt.setCharacteristicNotification(characteristic, true);
                gatt.readCharacteristic(characteristic);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().toString()
                        .equals(BATTERY_CHARACTERISTIC.toString()) &&
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) != null ) {
                    // The raw value is clamped to 273..409 and mapped linearly over that 136-unit
                    // span to 0..100, rounding up; for example, 341 gives 68*100/136 = 50, 300
                    // gives 19.85 and so 20, and 500 is clamped to 409 and gives 100.
                    int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    if (power > 409) {
                        power = 409;
                    }
                    if(power < 273) {
                        power = 273;
                    }
                    batteryPower = (int) Math.ceil( (power - 273)*100/136.0 );
                    if (!onyxUpdated) {
                        onyxUpdated = true;
                        // Looks up the major/minor stored under this device's address when the
                        // connection was started.
                        String[] onyx = onyxBeacons.get(gatt.getDevice().getAddress());
                        updateBatteryInfo(String.valueOf(batteryPower), onyx[0], onyx[1]);
                    }
                }
            }
        }
    };

    String selectedBeacon;

    /**
     * Both values are sent with the beacon-list request and with every detection log.
     */
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";
    /**
     * Filled from Build.SERIAL in onCreate and sent with each detection log.
     */
    private String device_id = "";
    public String device_account = "";

    /**
     * Lowercase hex slices of the last matched advertisement, built by getScanRecordPart and
     * compared with fixed signatures in getManufacturerAndPower.
     */
    String thg = "";
    String odb = "";
    String rue = "";
    String edd = "";

    private String UUID_for_decode = BeaconRequestHelper.backupKey;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Uppercase digits, so bytesToHex output is uppercase.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Both come from the intent and are spliced into every request URL; onStartCommand rejects
     * empty values.
     */
    static String server_ip = "";
    static String app_key = "";

    /**
     * Holds each listed beacon's server uuid value in server order, captured before the handler
     * rewrites that field. A scan key's index in this list is also its index into AppBeacon.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<>();
    /**
     * Keys whose battery upload succeeded. HTTP worker threads add to it, and each fresh beacon
     * list clears it.
     */
    static ArrayList<String> updated_beacons = new ArrayList<>();
    /**
     * The three logged_ lists are index-aligned: the same index holds a beacon key, its last
     * sighting time and its last distance, with one entry per key until LogUpdateTask drains them.
     */
    static ArrayList<String> logged_beacons = new ArrayList<>();
    static ArrayList<Date> logged_time = new ArrayList<>();
    static ArrayList<Double> logged_distance = new ArrayList<>();
    /**
     * Keys seen with the encrypted UUID whose battery is not uploaded yet; while any of them is
     * not in updated_beacons, ScanCycleTask adds a secure-scanner window to each cycle.
     */
    static ArrayList<String> unupdated_linc_list = new ArrayList<>();
    static int current_index = 0;

    /**
     * Log upload period in milliseconds; the default of 180000 means every three minutes.
     */
    static int logUpdateTimer = 0;

    List<AppBeacon> AppBeacon = new ArrayList<>();

    /**
     * Formats detect_time for the log as yyyy-MM-dd HH:mm:ss in the device's default time zone.
     */
    DateFormat df;
    Beacon_list Beacon_list;
    ArrayList beacon_list = new ArrayList();
    /**
     * Length in milliseconds of each standard scan window; onStartCommand raises it to at least
     * 5000.
     */
    int scanTimeInterval = 0;
    /**
     * true duty-cycles scanning through ScanCycleTask; false scans continuously once the beacon
     * list arrives.
     */
    boolean use_interval = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients must use startService with the extras onStartCommand
        // reads.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper must exist before onStartCommand posts the first request.
        requestHelper = new BeaconRequestHelper(getApplicationContext());

        device_id = Build.SERIAL;
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public void onDestroy() {
        // Stops both kinds of scanning and every timer so no callback or task keeps running after
        // the service is destroyed.
        super.onDestroy();
        if (mLincBeaconManager != null) {
            mLincBeaconManager.stopScanLinBeacon();
        }

        if (logTimer != null) {
            logTimer.cancel();
        }

        if (scanCheckTimer != null) {
            scanCheckTimer.cancel();
        }

        if (innerCheckTimer != null) {
            innerCheckTimer.cancel();
        }

        if (bluetoothAdapter != null) {
            // stopLeScan must get the same callback instance that was passed to startLeScan.
            bluetoothAdapter.stopLeScan( GetScanRecordCallback );
        }

        if (lincStartTimer != null) {
            lincStartTimer.cancel();
        }
        if (lincStopTimer != null) {
            lincStopTimer.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String toastText = "";

        if (intent != null) {
            // Read first so the Bluetooth checks below can report their failure codes.
            resultReceiver = intent.getParcelableExtra("receiver");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothAdapter == null) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Device does not support Bluetooth.");
                // Returns without stopSelf, so the service stays alive but idle until another
                // start command arrives.
                resultReceiver.send(201, bundle);
                return START_STICKY;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Bluetooth is not enable.");
                resultReceiver.send(202, bundle);
                return START_STICKY;
            }

            // server_ip, app_key and receiver are required; detect_timer, scan_interval,
            // use_interval and device_account fall back to defaults.
            if (intent.hasExtra("server_ip") && intent.hasExtra("app_key") && intent.hasExtra("receiver")) {
                server_ip = intent.getStringExtra("server_ip");
                app_key = intent.getStringExtra("app_key");
                logUpdateTimer = intent.getIntExtra("detect_timer", 180000);
                scanTimeInterval = intent.getIntExtra("scan_interval", 5000);
                use_interval = intent.getBooleanExtra("use_interval", true);
                device_account = intent.getStringExtra("device_account");
                if (device_account == null) {
                    device_account = "";
                }

                // An interval of, say, 2000 is raised to 5000.
                if (scanTimeInterval < 5000) {
                    scanTimeInterval = 5000;
                }
            } else {
                toastText = "requested data not received, please check your intent extra.";
                Log.e(TAG, toastText);
                // Missing extras are only logged, and the service stops itself.
                stopSelf();
                return START_STICKY;
            }

            if (server_ip.isEmpty() || app_key.isEmpty()) {
                toastText = "data contain empty string, please check your intent extra.";
                Log.e(TAG, toastText);
                stopSelf();
                return START_STICKY;
            }

            api_server = "http://"+server_ip+"/api/rest/";
            String uri = api_server + "beacons/get_beacons_withkey";
            String[] fields = { "key", "sdk_version", "sdk_release_time" };
            String[] values = { app_key, sdk_version, sdk_release_time };
            String json_input = requestHelper.createJsonString(fields, values);
            // The request runs asynchronously and its reply arrives in appKeyBeaconListHandler;
            // scanning starts only after a successful reply.
            requestHelper.postJsonAsync(uri, json_input, appKeyBeaconListHandler);

            //Start timer:
            if (logTimer != null) {
                // Cancelling the old timer keeps repeated start commands from stacking several log
                // timers.
                logTimer.cancel();
            }
            logTimer = new Timer();
            // The first run comes one full period after start and then once per period, so with
            // the default the first upload is at three minutes.
            logTimer.scheduleAtFixedRate(new LogUpdateTask(), logUpdateTimer, logUpdateTimer);
            Log.e(TAG, "Timer start: " + (logUpdateTimer/1000) + " seconds");
        } else {
            stopSelf();
            return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Runs on the log timer's thread and sends one detection log per beacon sighted since the last
     * run.
     */
    private class LogUpdateTask extends TimerTask {
        @Override
        public void run() {
            String uuid;
            String tDate;
            Date detectTime;
            Double mDistance;
            // The count is taken once, so entries the scan callback appends during the loop stay
            // for the next run, because only the first lCount entries are removed below.
            int lCount = logged_beacons.size();

            if (lCount == 0) {
                Log.e(TAG, "No beacon detected, skip logging.");
                return;
            }

            for (int x = 0; x < lCount; x++) {
                uuid = logged_beacons.get(x);
                detectTime = logged_time.get(x);
                tDate = df.format(detectTime);
                mDistance = logged_distance.get(x);
                logUpdate(uuid, tDate, mDistance);
            }

            // All three lists are trimmed by the same count so they stay index-aligned.
            logged_beacons.subList(0, lCount).clear();
            logged_time.subList(0, lCount).clear();
            logged_distance.subList(0, lCount).clear();
        }
    }

    /**
     * msg.what 0 means the HTTP request failed and 1 means success, with the body under
     * "responseBody".
     */
    private Handler appKeyBeaconListHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // Http error
                    if (msg.what == 0) {
                        Log.e(TAG, "Http error");
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "get beacon list http request error.");
                        resultReceiver.send(203, bundle);
                    }
                    // Http success
                    if (msg.what == 1) {
                        //getData()拿出來的是一個Bundle物件，再用getString取出我們要的内容
                        String jsonString = msg.getData().getString("responseBody");
                        try{
                            Gson gson = new Gson();
                            Beacon_list =
                                    gson.fromJson(jsonString, Beacon_list.class);
                            // Any parse failure returns without reporting to the caller, and
                            // scanning does not start.
                            AppBeacon = Beacon_list.getResult_content().getListBeacons();
                        }catch(Exception e){
                            return;
                        }

                        // A result of "1" means the server accepted the key.
                        if (Beacon_list.getResult().equals("1")) {
                            String t_beacon;
                            target_beacon_list.clear();

                            int lCount = AppBeacon.size(); //取得list的長度
                            for (int x = 0; x < lCount; x++) { //逐筆取得list中的資料
                                t_beacon = AppBeacon.get(x).getUuid();
                                target_beacon_list.add(t_beacon);
                                // Each entry is rewritten in place: the major gets 689 added, the
                                // minor is parsed from the beaconID text, and the uuid becomes
                                // "major-beaconID". For example, major 11 and beaconID "12" become
                                // 700, 12 and "700-12". beaconID must be numeric text.
                                Integer major = (AppBeacon.get(x).getMajor() + 689); //加689
                                AppBeacon.get(x).setMajor(major); //major加了689之後的值
                                Integer minor = Integer.valueOf(AppBeacon.get(x).getBeaconID());
                                AppBeacon.get(x).setMinor(minor);
                                String m_beacon = major + "-" + AppBeacon.get(x).getBeaconID();
                                AppBeacon.get(x).setUuid(m_beacon);
                                Log.e(TAG, m_beacon);
                            }

                            // Detection and upload state from an earlier list is cleared so the
                            // new list starts clean.
                            updated_beacons.clear();
                            logged_beacons.clear();
                            logged_time.clear();
                            logged_distance.clear();

                            //Start timer:
                            if(use_interval) {
                                // Runs the first cycle at once; each ScanCycleTask schedules the
                                // next one itself.
                                scanCheckTimer = new Timer();
                                scanCheckTimer.schedule(new ScanCycleTask(), 0); //IMMEDIATELY
                                Log.e(TAG, "scan Timer start: " + (scanTimeInterval/1000) + " seconds");
                            } else {
                                if (bluetoothAdapter != null) {
                                    bluetoothAdapter.startLeScan( GetScanRecordCallback );
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "Scanning Beacon without interval.");
                                resultReceiver.send(303, bundle);
                            }

                            // This scanner instance is replaced in each StartLincScanTask run.
                            mLincBeaconManager = new BeaconScanner(bluetoothAdapter);

                        } else {
                            Log.e(TAG, "Error:" + Beacon_list.getError_msg());
                        }
                    }
                }
            };

    /**
     * The server answers "1" on success; any other body is only logged, and no receiver message is
     * sent.
     */
    private Handler logUpdateHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // Http error
                    if (msg.what == 0) {
                        Log.e(TAG, "Http error");
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "beacon detect log update http request error.");
                        resultReceiver.send(204, bundle);
                    }
                    // Http success
                    if (msg.what == 1) {
                        //getData()拿出來的是一個Bundle物件，再用getString取出我們要的内容
                        String jsonString = msg.getData().getString("responseBody");
                        String status = (jsonString.equals("1")) ?
                                "detect log updated:" + jsonString : "detect log updated failed:" + jsonString;
                        Log.e(TAG, status);
                    }
                }
            };

    /**
     * Builds a fresh secure scanner on the BluetoothManager's adapter for each window and feeds
     * discoveries into mLincBeaconCallback.
     */
    private class StartLincScanTask extends TimerTask {
        @Override
        public void run() {
            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new BeaconScanner(LincBluetoothAdapter);
            mLincBeaconManager.startScanLinBeacon(BeaconContentService.this, mLincBeaconCallback);
        }
    }

    private class StopLincScanTask extends TimerTask {
        @Override
        public void run() {
            if (mLincBeaconManager != null) {
                mLincBeaconManager.stopScanLinBeacon();
            }
        }
    }

    /**
     * Ends a standard scan window, reports 302 and cancels innerCheckTimer, the timer that
     * scheduled this task.
     */
    private class StopScanTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "stopping");

            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan( GetScanRecordCallback );
            }
            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Stop Scanning Beacon.");
            resultReceiver.send(302, bundle);

            if (innerCheckTimer != null) {
                innerCheckTimer.cancel();
            }
        }
    }

    /**
     * With no pending encrypted beacons, each cycle scans for T = scanTimeInterval and then waits
     * for T, so with T = 5000 it scans 0-5 s and the next cycle starts at 10 s. With a pending
     * beacon, a secure scan runs from T+1000 to T+S, where S is 5000-7000, and the next cycle
     * starts at 2T+S+1000; with S = 6000 that gives a standard scan at 0-5 s, a secure scan at
     * 6-11 s and the next cycle at 16 s.
     */
    private class ScanCycleTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "starting");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan( GetScanRecordCallback );
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Scanning Beacon.");
            resultReceiver.send(301, bundle);

            int waitThenStart = 1000;

            if (!unupdated_linc_list.isEmpty()) {
                // While unupdated Linc Beacon exist
                for (String beacon : new ArrayList<>(unupdated_linc_list)) {
                    if ( updated_beacons.contains(beacon) ) {
                        continue;
                    }

                    if (!unupdated_linc_list.isEmpty()) { //ONLY IF more tested Linc list !empty
                        // nextInt(3) gives 0, 1 or 2, so the secure scan ends 5 to 7 seconds after
                        // the standard window ends.
                        int scanRand = new Random().nextInt(3); //generate random from 0 - 2
                        int scanSeconds = 5 + scanRand; //get range 5-7
                        int scanMiliSeconds = scanSeconds * 1000;
                        Log.e(TAG, "linc scan for: " + scanSeconds);
                        innerCheckTimer = new Timer();
                        innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval); //STOP standard scanning after scanTimeInterval

                        //Start Linc Scan:
                        lincStartTimer = new Timer();
                        lincStartTimer.schedule(new StartLincScanTask(), scanTimeInterval + waitThenStart);

                        lincStopTimer = new Timer();
                        lincStopTimer.schedule(new StopLincScanTask(), scanTimeInterval + scanMiliSeconds);

                        //Standard scan get new cycle:
                        scanCheckTimer = new Timer();
                        scanCheckTimer.schedule(new ScanCycleTask(), scanTimeInterval + scanMiliSeconds + scanTimeInterval + waitThenStart);
                        // Returns so the plain schedule below is not also set up.
                        return;
                    }
                }
            }

            Log.e(TAG, "scheduled to stop");
            innerCheckTimer = new Timer();
            innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval); //STOP standard scanning after scanTimeInterval
            // Cancelling the timer that is running this task lets the current run finish, and the
            // next cycle goes on a new timer.
            scanCheckTimer.cancel();
            scanCheckTimer = new Timer();
            scanCheckTimer.schedule(new ScanCycleTask(), scanTimeInterval * 2);
        }
    }

    /**
     * Uses the log-distance path-loss model with exponent 2: txPower -59 and rssi -79 give
     * 10^(20/20) = 10, and rssi -69 gives about 3.16, in the units of txPower's reference
     * distance.
     */
    private double getDistance(int rssi, int txPower) {
        /*
         * RSSI = TxPower - 10 * n * lg(d)
         * n = 2 (in free space)
         *
         * d = 10 ^ ((TxPower - RSSI) / (10 * n))
         */

        return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
    }

    /**
     * Reads the iBeacon fields at fixed offsets: the proximity UUID at bytes 9-24, major at 25-26,
     * minor at 27-28 and the signed tx power at 29. Matched beacons are logged, reported with code
     * 300 and, once per key, passed on for battery evaluation.
     */
    private BluetoothAdapter.LeScanCallback GetScanRecordCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // A record shorter than 30 bytes cannot contain byte 29, so it is ignored.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }
            // Big-endian 16-bit fields: bytes 0x02 and 0xBC give 2*256+188 = 700.
            int m_major = (0xFF&scanRecord[25]) * 256 + (0xFF&scanRecord[26]);
            int m_minor = (0xFF&scanRecord[27]) * 256 + (0xFF&scanRecord[28]);

            String majorStr = String.valueOf(m_major);
            String minorStr = String.valueOf(m_minor);
            String beaconStr = majorStr + "-" + minorStr;

            BeaconName = device.getName();
            MacA = device.getAddress();
            // The byte stays signed, so 0xC5 becomes -59, the usual form for a calibrated tx
            // power.
            int iPower = scanRecord[29];

            bRssi = String.valueOf(rssi);
            tx_power = String.valueOf(iPower);
            Double mDistance = getDistance(rssi, iPower);

            byte[] BytesUUID = new byte[16];
            System.arraycopy(scanRecord, 9, BytesUUID, 0, 16);

            // 32 uppercase hex characters, split 8-4-4-4-12 as in the standard UUID text form.
            String getStrUUID = bytesToHex(BytesUUID);
            String getRefine_UUID1=getStrUUID.substring(0,8);
            String getRefine_UUID2=getStrUUID.substring(8,12);
            String getRefine_UUID3=getStrUUID.substring(12,16);
            String getRefine_UUID4=getStrUUID.substring(16,20);
            String getRefine_UUID5=getStrUUID.substring(20,32);

            String originUUID= getRefine_UUID1 +
                    getRefine_UUID2 +
                    getRefine_UUID3 +
                    getRefine_UUID4 +
                    getRefine_UUID5;

            String decodeUUID= getRefine_UUID1.toLowerCase() + "-" +
                    getRefine_UUID2.toLowerCase() + "-" +
                    getRefine_UUID3.toLowerCase() + "-" +
                    getRefine_UUID4.toLowerCase() + "-" +
                    getRefine_UUID5.toLowerCase();

            // 0 means the UUID equals this fixed value, which marks advertisements whose
            // major/minor need the secure SDK to decrypt.
            int uuidStatus = decodeUUID.compareTo("f4a6628e-647b-4794-8f12-3d24686081a8");

            // For these two device names, major and minor are XOR-masked by the UUID's indexOf
            // position in keyTable, or in ivTable if it is not found there. Position 3 gives the
            // mask 771 (0x0303), so major 700 (0x02BC) becomes 0x01BF = 447.
            if ( (BeaconName != null && (BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon")) ) ) {
                int iStyle = BeaconRequestHelper.keyTable.indexOf(originUUID); //加密鎖表
                if (iStyle == -1) {
                    iStyle = BeaconRequestHelper.ivTable.indexOf(originUUID); //加密偏移
                }
                int maskInt = 256 * iStyle + iStyle;
                int decodedMajor = m_major ^ maskInt;
                int decodedMinor = m_minor ^ maskInt;
                majorStr = String.valueOf(decodedMajor);
                minorStr = String.valueOf(decodedMinor);
                beaconStr = majorStr + "-" + minorStr;
            }

            // An encrypted key that is already a target only joins the battery queue; any other
            // key is decrypted asynchronously and checked again in onSuccess.
            if (uuidStatus == 0) {
                if (!target_beacon_list.contains(beaconStr)) {
                    String linc_uuid = decodeUUID;
                    int linc_major = m_major;
                    int linc_minor = m_minor;

                    // A new SDK instance is created for every such advertisement.
                    XBeaconSecureScannerSDK mXBeaconSecureScannerSDK= new XBeaconSecureScannerSDK(BeaconContentService.this);
                    mXBeaconSecureScannerSDK.decrypt(linc_uuid, linc_major, linc_minor, new XBeaconSecureScannerSDK.DecryptCallback() {
                        @Override
                        public void onSuccess(int major, int minor) {
                            // The decrypted key goes through the same log bookkeeping and 300
                            // report as the plain path below.
                            String mmBeacon = major + "-" + minor;

                            if (target_beacon_list.contains(mmBeacon)) {
                                //mmBeacon contained by target_beacon_list
                                if (!logged_beacons.contains(mmBeacon)) {
                                    logged_beacons.add(mmBeacon);
                                    logged_time.add(new Date());
                                    logged_distance.add(mDistance);
                                } else {
                                    int index = logged_beacons.indexOf(mmBeacon);
                                    logged_time.set(index, new Date());
                                    logged_distance.set(index, mDistance);
                                }
                                //每次都傳出去
                                if (!updated_beacons.contains(mmBeacon) && !unupdated_linc_list.contains(mmBeacon)) {
                                    unupdated_linc_list.add(mmBeacon);
                                }

                                current_index = target_beacon_list.indexOf(mmBeacon);
                                Gson gson = new Gson();
                                String beaconClass = gson.toJson(AppBeacon.get(current_index));

                                Bundle bundle = new Bundle();
                                bundle.putString("beaconJson", beaconClass);
                                bundle.putInt("rssi", Integer.valueOf(bRssi));
                                bundle.putInt("tx_power", Integer.valueOf(tx_power));
                                bundle.putDouble("distance", mDistance);
                                resultReceiver.send(300, bundle);
                            }
                        }
                    });

                } else {
                    if (!updated_beacons.contains(beaconStr) && !unupdated_linc_list.contains(beaconStr)) {
                        unupdated_linc_list.add(beaconStr);
                    }
                }
            }

            // The key is matched as-is, or after the XOR unmasking above.
            if (target_beacon_list.contains(beaconStr)) {
                //beaconStr contained by target_beacon_list
                if (!logged_beacons.contains(beaconStr)) {
                    logged_beacons.add(beaconStr);
                    logged_time.add(new Date());
                    logged_distance.add(mDistance);
                } else {
                    int index = logged_beacons.indexOf(beaconStr);
                    logged_time.set(index, new Date());
                    logged_distance.set(index, mDistance);
                }

                //每次都傳出去
                current_index = target_beacon_list.indexOf(beaconStr);
                Gson gson = new Gson();
                String beaconClass = gson.toJson(AppBeacon.get(current_index));

                Bundle bundle = new Bundle();
                bundle.putString("beaconJson", beaconClass);
                bundle.putInt("rssi", rssi);
                bundle.putInt("tx_power", iPower);
                bundle.putDouble("distance", mDistance);
                // Code 300 is sent on every matching advertisement, not only the first.
                resultReceiver.send(300, bundle);

                if (!updated_beacons.contains(beaconStr)) {
                    // Encrypted beacons get their battery through the secure scanner instead, so
                    // only the other beacons are evaluated here, once until an upload succeeds.
                    if (uuidStatus != 0) {
                        targetMajor = majorStr;
                        targetMinor = minorStr;
                        lincUpdated = false;
                        targetMacA = device.getAddress();
                        beaconScanRecord = scanRecord;
                        // getScanRecordPart must run before getManufacturerAndPower, which
                        // compares the hex slices it builds.
                        getScanRecordPart(scanRecord);

                        getManufacturerAndPower(BeaconContentService.this, scanRecord, BeaconName, device);
                    }
                }
            }
        }
    };

    // 安全掃描器
    private BeaconCallback mLincBeaconCallback = new BeaconCallback(){
        // Uploads the battery level the secure scanner reports, once per major-minor key until an
        // upload succeeds.
        @Override
        public void onDiscoveryBeacon(BeaconConnection beacon) {
            super.onDiscoveryBeacon(beacon);
            beacon.getAddress();
            String beaconStr = beacon.getMajor() + "-" + beacon.getMinor();

            final int lincMajor = beacon.getMajor();
            final int lincMinor = beacon.getMinor();
            final int battery = beacon.getBatteryLevel();

            //只要測試到沒更新過電量的話，我就更新你
            if (!updated_beacons.contains(beaconStr)) {
                // The blocking HttpRequest call runs on its own thread rather than on the
                // scanner's callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = "http://" + server_ip + "/wifi/beacon_update_power" +
                                "?major=" + lincMajor +
                                "&minor=" + lincMinor +
                                "&battery=" + battery;

                        try {
                            HttpRequest c = HttpRequest.get(url);

                            // ok() is true only for HTTP 200, so a failed upload leaves the key
                            // unmarked and the next discovery tries again.
                            if (c.ok()) {
                                String beaconStr = lincMajor + "-" + lincMinor;
                                updated_beacons.add(beaconStr);
                                Log.e(TAG, "power update success: " + c.body());
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "update beacon power http request error:\n" + c.body());
                                resultReceiver.send(205, bundle);
                                Log.e(TAG, "power update error: " + c.body());
                            }
                        } catch (HttpRequest.HttpRequestException he) {
                            Log.e(TAG, "http exception: " + he);
                        }
                    }
                }).start();
            }
        }
    };

    byte[] beaconScanRecord;

    /**
     * Rebuilds the four signature strings from fixed byte ranges: thg covers 9-24, odb 30-42, edd
     * 32-33 and rue 25-27, two lowercase hex digits per byte, with 0xFF giving "ff". A record too
     * short for a range gives a shorter string that cannot match its signature.
     */
    private void getScanRecordPart(byte[] scanRecord) {
        thg = "";
        odb = "";
        rue = "";
        edd = "";

        for(int idx=0; idx<scanRecord.length; idx++) {
            if (idx > 8 && idx < 25) {
                thg = thg + String.format("%02x", scanRecord[idx]);
            }
        }

        for(int idx=0; idx<scanRecord.length; idx++) {
            if (idx > 29 && idx < 43) {
                odb = odb + String.format("%02x", scanRecord[idx]);
            }
        }

        for(int idx=0; idx<scanRecord.length; idx++) {
            if (idx > 31 && idx < 34) {
                edd = edd + String.format("%02x", scanRecord[idx]);
            }
        }

        for(int idx=0; idx<scanRecord.length; idx++){
            if(idx>24 && idx<28) {
                rue += String.format("%02x", scanRecord[idx]);
            }
        }
    }

    /**
     * Each byte becomes two characters from hexArray; 0xAF gives v = 175, so the high nibble 10
     * maps to 'A' and the low nibble 15 to 'F'.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Static so the static GATT callback can call it. It sends a GET with major, minor, battery
     * and the app key on its own thread, adds the key to updated_beacons on HTTP 200, sends 205 on
     * other statuses and only logs on exceptions.
     */
    public static void updateBatteryInfo(final String battery, final String major, final String minor) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "http://" + server_ip + "/wifi/beacon_update_power" +
                        "?major=" + major +
                        "&minor=" + minor +
                        "&battery=" + battery +
                        "&key=" + app_key;

                try {
                    HttpRequest c = HttpRequest.get(url);

                    if (c.ok()) {
                        String beaconStr = major + "-" + minor;
                        updated_beacons.add(beaconStr);
                        Log.e(TAG, "power update success: " + c.body());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "update beacon power http request error:\n" + c.body());
                        resultReceiver.send(205, bundle);
                        Log.e(TAG, "power update error: " + c.body());
                    }
                } catch (HttpRequest.HttpRequestException he) {
                    Log.e(TAG, "http exception: " + he);
                }
            }
        }).start();
    }

    /**
     * Fields and values are paired by position; the distance is sent as Double text, such as
     * "3.1622776601683795", and the reply goes to logUpdateHandler.
     */
    private void logUpdate(String uuid, String update_time, Double distance) {
        String uri = api_server + "beacons/beacon_detect_log";
        String[] fields = { "appkey", "beacon_uuid", "device", "detect_time", "distance", "device_id", "device_account", "sdk_version", "sdk_release_time" };
        String[] values = { app_key, uuid, "android", update_time, String.valueOf(distance), device_id, device_account, sdk_version, sdk_release_time };

        String json_input = requestHelper.createJsonString(fields, values);
        requestHelper.postJsonAsync(uri, json_input, logUpdateHandler);
    }

    /**
     * Picks a battery source first by device name and then by byte signatures; a later matching
     * signature overwrites an earlier value and the manufacturer label. The result is posted
     * through updateBatteryInfo, except for the GATT case, which uploads from mGattCallback.
     */
    private void getManufacturerAndPower(Context context, byte[] scanRecord, String
            BeaconName, final BluetoothDevice device) {
        batteryPower = 0;
        currentManufacturer = "";

        try {
            // Switching on a null name throws NullPointerException, which the catch below logs;
            // the signature checks after it still run.
            switch(BeaconName){
                case "OnyxBeacon" :
                    currentManufacturer = "潤鉅 OnyxBeacon";
                    onyxBeacons.put(device.getAddress(), new String[] { targetMajor, targetMinor });
                    // With autoConnect set to true the connection completes later, and the battery
                    // reaches the server from mGattCallback, not from this method.
                    device.connectGatt(context, true, mGattCallback);
                    break;
                case "WBeacon" :
                    currentManufacturer = "詠燦 WBeacon";
                    // For bytes 0x00-0x7F this parses back to the byte's value, so 0x50 gives 80.
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[43]), 16);
                    break;
                case "+Beacon" :
                    currentManufacturer = "+Beacon";
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[32]), 16);
                    break;
            }
        }catch(Exception e){
            Log.i(TAG, e.toString());
        }
        if(thg.equals("00112233445566778899aabbccddeeff")){
            // Byte 28 is divided by 10 and by 3.1 and then times 100: 0x1E = 30 gives
            // 30/10/3.1*100 = 96.77, truncated to 96.
            batteryPower = (int)((Double.parseDouble(Long.parseLong(Integer.toHexString(scanRecord[28]),16)+""))/10/3.1*100);
            currentManufacturer = "太和光";
        }
        // The length check makes sure index 47 exists before it is read.
        if(odb.equals("0c09484552455f426561636f6e") && scanRecord.length > 47){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[47]),16);
            currentManufacturer = "歐德堡";
        }
        if(rue.equals("ffff00")){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[28]),16);
            currentManufacturer = "rue";
        }
        // The length check guards index 35; this branch also posts its reading right away.
        if(edd.equals("7154") && scanRecord.length > 35){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[35]),16);
            currentManufacturer = "依德";
            updateBatteryInfo(String.valueOf(batteryPower), targetMajor, targetMinor);
        }

        // Any non-null name other than the GATT case posts the value here, which is 0 if no rule
        // matched; a null name posts nothing at this step.
        if (BeaconName != null && !BeaconName.equals("OnyxBeacon")) {
            updateBatteryInfo(String.valueOf(batteryPower), targetMajor, targetMinor);
        }

    }

}
