/*
 * Wraps a beacon-content background service for an Android activity. It checks location permission
 * and Bluetooth, starts and stops the service, and turns each result the service sends back into a
 * JSON list of nearby beacons for a registered listener. setRuntimeActivity must be called before
 * the permission, Bluetooth and scan methods, because they all use the stored activity. startScan
 * passes a fresh ServiceResultReceiver in the service intent. Each result with code 300 is merged
 * into listed_beacons with a status string, and the whole list is serialized and handed to
 * CustomBeaconRangeListener.onRanging.
 */
package com.jallenia.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.BeaconContentService;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;

public class ScanBeacon{
    /**
     * Activity used for permission checks, the Bluetooth enable request and starting or stopping
     * the service; it stays null until setRuntimeActivity is called.
     */
    Activity runtimeActivity;

    /**
     * Set to true by startScan and back to false by stopScan when stopping succeeds;
     * checkScannerIsStart returns it.
     */
    Boolean checkStart = false;
    ServiceResultReceiver scanWithKeyReceiver ;
    /**
     * Beacons seen during the current scan; the receiver merges into it and stopScan empties it.
     */
    ArrayList<nearBeacon> listed_beacons =new ArrayList<nearBeacon>();
    public void setRuntimeActivity(Activity runtimeActivity) {

        this.runtimeActivity = runtimeActivity;
    }
    /**
     * Below API 23 (M), result stays true and nothing is requested, because permissions are
     * granted at install time there. From M on, an app targeting M or later uses the activity's
     * own check, and older targets use PermissionChecker. The user's answer arrives later in the
     * activity's onRequestPermissionsResult, so this method returns nothing.
     */
    public void checkRequestpermission()
    {
        boolean result = true;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if(currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            Log.d("result",result+"");
            if (runtimeActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)
                result = runtimeActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            else
                result = PermissionChecker.checkSelfPermission(runtimeActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
        }
        //若沒有取得授權，由程式跳出視窗，由使用者設定是否授權。若使用者"不在詢問"，則需要到應用程式管理器(AppManager)裏進行設定
        if(!result) {
            // Request code 0 identifies this request when the answer comes back to the activity.
            ActivityCompat.requestPermissions(runtimeActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
            ActivityCompat.shouldShowRequestPermissionRationale(runtimeActivity,Manifest.permission.READ_CONTACTS);
        }
    }
    /**
     * Returns false only when the device has no Bluetooth adapter. When Bluetooth is off, it
     * launches the system enable dialog with request code 1 and still returns true without waiting
     * for the user, so true means an adapter exists, not that Bluetooth is on.
     */
    public Boolean CheckBluetoothOpen()
    {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if(ba ==null)
        {
            return false;
        }else if(!ba.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            runtimeActivity.startActivityForResult(enableBtIntent,1);
            return true;
        }else
        {
            return true;
        }
    }

    /**
     * Shows the enable dialog whatever the current state is, using the same request code 1 as
     * CheckBluetoothOpen.
     */
    public void RequestOpenBlueTooth()
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        runtimeActivity.startActivityForResult(enableBtIntent,1);
    }

    /**
     * Each call replaces scanWithKeyReceiver with a new receiver. Its null handler means
     * onReceiveResult runs on the thread that delivers the result instead of being posted to a
     * looper.
     */
    public void startScan()
    {
        scanWithKeyReceiver = new ServiceResultReceiver(null);
        Intent service = new Intent(runtimeActivity , BeaconContentService.class);
        //   指定專案的server IP為"iiibeacon.net"。
        service.putExtra("server_ip", "iiibeacon.net");
        //   指定App端的App Key。
        service.putExtra("app_key", "YOUR_APP_KEY");
        //   指定偵測時間為120000 (120) 秒。
        service.putExtra("detect_timer", 120000);
        //   指定收到結果時，使用scanWithKeyReceiver來接收。
        service.putExtra("receiver", scanWithKeyReceiver);
        Log.d("startScan","startScan");
        // The flag is set before startService is called, so it reflects the request to start
        // rather than confirmation from the service.
        checkStart=true;
        runtimeActivity.startService(service);
    }

    /**
     * Uses the activity passed in, not runtimeActivity, to ask the package manager for the BLE
     * feature.
     */
    public boolean checkDeviceIsSupportBLE(Activity activity){
       if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

           return false;
       }
        return true;
    }

    public boolean checkScannerIsStart()
    {
        return checkStart;
    }
    /**
     * Set to true by the receiver on the first code-300 result; the only other assignment is this
     * initial false.
     */
    Boolean is300 = false;

    /**
     * The list and the flag are reset only after stopService returns; if it throws, the message is
     * logged and both keep their values.
     */
    public void stopScan()
    {
        Log.d("stopScan","stopScan");
        try {
            Intent service = new Intent(runtimeActivity , BeaconContentService.class);
            runtimeActivity.stopService(service);
            listed_beacons.clear();
            checkStart = false;
        }catch (Exception e)
        {
            Log.d("stopScan",e.getMessage());
        }


    }
    /**
     * Starts a 1000 ms vibration and plays the default notification sound together; vibrating
     * needs the VIBRATE permission.
     */
    public void vibrate(Activity activity)
    {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(activity, notification);
        r.play();
    }

    /**
     * One entry per beacon. Distance is kept as formatted text, and the receiver sets status to
     * "true", "still" or "false".
     */
    public class nearBeacon{

        private String beacon_id;
        private String beacon_uuid;
        private String distance;
        private String status;
        private String name;

        public nearBeacon(String beacon_id,String beacon_uuid,String distance)
        {
            this.beacon_id =   beacon_id;
            this.beacon_uuid =   beacon_uuid;
            this.distance  =   distance;
        }

        public String getBeacon_id() {
            return beacon_id;
        }

        public void setBeacon_id(String beacon_id) {
            this.beacon_id = beacon_id;
        }

        public String getBeacon_uuid() {
            return beacon_uuid;
        }

        public void setBeacon_uuid(String beacon_uuid) {
            this.beacon_uuid = beacon_uuid;
        }

        public String getDistance() {
            return distance;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares only beacon_uuid; listed_beacons.contains in the receiver relies on this to
         * detect a beacon already listed.
         */
        @Override
        public boolean equals(Object obj) {
            Log.d("開始比較","開始比較");
            ScanBeacon.nearBeacon other = (ScanBeacon.nearBeacon) obj;
            return this.getBeacon_uuid().equals(other.getBeacon_uuid());
        }
    }
    @SuppressLint("ParcelCreator")
    class ServiceResultReceiver extends ResultReceiver{

        public ServiceResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d("onReceiveResult","onReceiveResult"+resultCode);
            if (resultCode == 300){
                is300 = true;
                String beaconJson = resultData.getString("beaconJson");
                Gson gson = new Gson();
                AppBeacon beacon =  gson.fromJson(beaconJson, AppBeacon.class);
                String beacon_id = beacon.getBeaconID();
                String beacon_uuid = beacon.getUuid();
                String name = beacon.getName();

                Log.e("test","beacon_id:"+beacon_id);
                Log.e("test","uuid:"+beacon.getMajor()+"-"+beacon.getMinor());
                Log.e("test","p-uuid:"+beacon.getProximityUuid());
                String  distance = String.format("%.2f" , resultData.getDouble("distance"));
                Log.e("test","p-beacon_distance:"+resultData.getDouble("distance"));

                nearBeacon newBeacon = new nearBeacon(beacon_id,beacon_uuid,distance);
                newBeacon.setName(name);


                // For an unseen uuid, every existing entry becomes "false" and the newcomer is
                // appended as "true", so the latest arrival is the only "true" entry.
                if(!listed_beacons.contains(newBeacon)){
                    // 新加入的beacon狀態為true，其餘已存的beacon狀態改為false
                    for(int a=0;a<listed_beacons.size();a++){
                        listed_beacons.get(a).setStatus("false");
                    }
                    Log.e("test","不相同");
                    newBeacon.setStatus("true");
                    listed_beacons.add(newBeacon);

                }else{
                    Log.e("test","p-uuid:相同");
                    // For a known beacon, a matching entry goes from "true" to "still", stays
                    // "still", or goes from "false" to "true", taking the new distance each time;
                    // every other entry becomes "false". Example: with A "still" and B "false", a
                    // report from B leaves B "true" and A "false".
                    for(int a=0;a<listed_beacons.size();a++){

                        nearBeacon checked_beacon = listed_beacons.get(a);
                        // This loop matches by id while contains() above matched by uuid.
                        String checked_id = checked_beacon.getBeacon_id();
                        if((checked_id.equals(newBeacon.getBeacon_id())&checked_beacon.getStatus().equals("true"))){

                            checked_beacon.setStatus("still");
                            checked_beacon.setDistance(newBeacon.getDistance());
                        }else if((checked_id.equals(newBeacon.getBeacon_id())&checked_beacon.getStatus().equals("still"))){

                            checked_beacon.setStatus("still");
                            checked_beacon.setDistance(newBeacon.getDistance());
                        }else if((checked_id.equals(newBeacon.getBeacon_id())&checked_beacon.getStatus().equals("false"))){

                            checked_beacon.setStatus("true");
                            checked_beacon.setDistance(newBeacon.getDistance());
                        }else if(!checked_id.equals(newBeacon.getBeacon_id())){
                            //原有的訊號為 near  ,現在訊號為  far
                            checked_beacon.setStatus("false");
                        }

                    }
                }

                // The whole list is sent on every result, not just the change; the "" + prefix
                // turns a null field into the text "null".
                JSONArray jsonArray = new JSONArray();

                for(int a=0;a<listed_beacons.size();a++){
                    JSONObject jsonObj = new JSONObject();
                    ScanBeacon.nearBeacon namedBeacon = listed_beacons.get(a);
                    try {
                        jsonObj.put("Beacon_id",""+namedBeacon.getBeacon_id());
                        jsonObj.put("Distance",""+namedBeacon.getDistance());
                        jsonObj.put("status",""+namedBeacon.getStatus());
                        jsonObj.put("name",""+namedBeacon.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObj);

                }


                listener.onRanging(jsonArray);


            }
        }
    }

    /**
     * Set by setCustomObjectListener and called by both the receiver and timerRun.
     */
    private CustomBeaconRangeListener listener;
    private int m_nTime=0;
    /**
     * Created with no arguments, so it binds to the looper of the thread that constructs
     * ScanBeacon.
     */
    private Handler mHandlerTime = new Handler();

    /**
     * Once posted to mHandlerTime, it reschedules itself 1000 ms ahead before building its
     * payload, so it keeps repeating until removed, sending one fixed entry each tick.
     */
    private final Runnable timerRun = new Runnable()
    {
        @Override
        public void run()
        {
            mHandlerTime.postDelayed(timerRun, 1000);
            JSONArray jsonArray = new JSONArray();

            Log.d("Runnable","Runnable");


            JSONObject object = new JSONObject();
            try {
                object.put("Beacon_id","6628");
                object.put("Distance","Distance301");
                object.put("status","true");
                object.put("name","sdfsdf");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(object);
            listener.onRanging(jsonArray);
        }
    };

    public void setCustomObjectListener(CustomBeaconRangeListener listener) {

        this.listener = listener;

    }

    /**
     * Gets the full current beacon list as objects with the keys Beacon_id, Distance, status and
     * name, all holding string values.
     */
    public interface CustomBeaconRangeListener {

        void onRanging(JSONArray object);
    }
}
