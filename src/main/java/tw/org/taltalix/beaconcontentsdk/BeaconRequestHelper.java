/*
 * Builds JSON request bodies, posts them over HTTP on a background thread and reports the outcome
 * to an Android Handler. On construction it also derives two static 16-row tables of hex strings
 * from fixed 32-digit hex constants: keyTable from primaryKey and ivTable from secondaryKey. Both
 * tables are static, so every new instance clears and refills them for all instances. The string
 * from createJsonString can be passed as jsonData to postJsonAsync, which answers only through the
 * Handler message's what code and its responseBody bundle entry.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRequestHelper {

    public static String lastResponse = "";

    public static int defaultLimit = 20;
    public static int maxLimit = 20;

    /**
     * Each constant is 32 hex digits, read by the table builders as 16 byte values; changing one
     * changes every row of the table built from it.
     */
    static String primaryKey = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    static String backupKey = "E88B80B335B34FD6894A7A25D8AB2ADF";
    static String secondaryKey = "E88B80B335B34FD6894A7A25D8AB2ADF";

    static byte[] keyBytes = new byte[16];
    static byte[] ivBytes = new byte[16];

    //Hex
    static ArrayList<String> keyTable = new ArrayList<String>();
    /**
     * After construction each list holds 16 rows. Row i is the matching constant with every byte
     * XORed by i, written as 32 uppercase hex digits.
     */
    static ArrayList<String> ivTable = new ArrayList<String>();

    /**
     * Tag used by every Log call in this class.
     */
    private String logTag = "Global";

    Context context;

    public BeaconRequestHelper(Context context) {
        this.context = context;
        buildKeyTable(primaryKey);
        buildIvTable(secondaryKey);
    }


    /**
     * For each i from 0 to 15, keyString is parsed two hex digits at a time into 16 byte values.
     * Each value is XORed with i and appended as two uppercase hex digits, so each row is 32
     * characters. Since i never exceeds 15, the XOR only changes the low digit: byte A5 with i = 3
     * gives 0xA5 ^ 3 = 0xA6, written "A6". Row 0 is keyString in uppercase. keyString must hold at
     * least 32 hex digits, or substring or parseInt throws.
     */
    @SuppressLint("DefaultLocale")
    private void buildKeyTable(String keyString) {
        String tmp = "";
        keyTable.clear();
        for (int i = 0; i < 16; i++) {
            // A result of 15 or less is a single hex digit, so a leading 0 keeps each byte at two
            // characters. Byte 0C with i = 1 gives 0x0D, written "D" and padded to "0D". The first
            // byte pads inline; the later bytes pad in a separate step with the same result.
            if ((i ^ Integer.parseInt(keyString.substring(0, 2), 16)) > 15) {
                tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(0, 2), 16)).toUpperCase();
            } else {
                tmp += "0" + Integer.toHexString(i ^ Integer.parseInt(keyString.substring(0, 2), 16)).toUpperCase();
            }

            // The then-branch is empty on purpose: only values of 15 or less need the 0 prefix
            // before the digits appended below.
            if ((i ^ Integer.parseInt(keyString.substring(2, 4), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(2, 4), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(4, 6), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(4, 6), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(6, 8), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(6, 8), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(8, 10), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(8, 10), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(10, 12), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(10, 12), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(12, 14), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(12, 14), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(14, 16), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(14, 16), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(16, 18), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(16, 18), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(18, 20), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(18, 20), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(20, 22), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(20, 22), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(22, 24), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(22, 24), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(24, 26), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(24, 26), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(26, 28), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(26, 28), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(28, 30), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(28, 30), 16)).toUpperCase();

            if ((i ^ Integer.parseInt(keyString.substring(30, 32), 16)) > 15) {
            } else {
                tmp += "0";
            }
            tmp += Integer.toHexString(i ^ Integer.parseInt(keyString.substring(30, 32), 16)).toUpperCase();

            // Rows are added in order of i, so keyTable.get(i) is the row for XOR value i; tmp is
            // then cleared so the next row starts empty.
            keyTable.add(tmp);

            tmp = "";
        }
    }

    /**
     * Uses the same derivation as buildKeyTable, applied to ivString and filling ivTable, with the
     * same 32-digit precondition.
     */
    @SuppressLint("DefaultLocale")
    private void buildIvTable(String ivString){
        String tmp = "";
        ivTable.clear();
        for(int i=0; i<16; i++)
        {
            if((i^Integer.parseInt(ivString.substring(0,2),16)) > 15)
            {
                tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(0,2),16)).toUpperCase();
            }
            else
                tmp += "0"+Integer.toHexString(i^Integer.parseInt(ivString.substring(0,2),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(2,4),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(2,4),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(4,6),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(4,6),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(6,8),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(6,8),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(8,10),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(8,10),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(10,12),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(10,12),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(12,14),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(12,14),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(14,16),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(14,16),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(16,18),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(16,18),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(18,20),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(18,20),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(20,22),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(20,22),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(22,24),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(22,24),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(24,26),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(24,26),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(26,28),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(26,28),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(28,30),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(28,30),16)).toUpperCase();

            if((i^Integer.parseInt(ivString.substring(30,32),16)) > 15){}
            else
                tmp += "0";
            tmp += Integer.toHexString(i^Integer.parseInt(ivString.substring(30,32),16)).toUpperCase();

            // ivTable.get(i) is the row for XOR value i, in the same order as keyTable.
            ivTable.add(tmp);

            tmp = "";
        }
    }

    /**
     * Each parms[i] is paired with values[i] as a member of an inner object, and the result is
     * wrapped as {"args": {...}}. For example, parms {"id"} and values {"7"} give
     * {"args":{"id":"7"}}. A repeated name keeps its last value.
     */
    public String createJsonString(String[] parms, String[] values) {

        JSONObject args = new JSONObject();
        JSONObject values_object = new JSONObject();

        try {
            // The loop runs to parms.length, so values must be at least as long. A shorter values
            // array throws an index exception, which is not caught here.
            for (int i = 0; i < parms.length; i++)
                values_object.put(parms[i], values[i]);

            args.put("args", values_object);

            Log.i(logTag, args.toString());

            return args.toString();
        } catch (JSONException ex)
        {
            // On JSONException the exception message is returned in place of JSON, so the caller
            // gets a non-JSON string with no separate error flag.
            Log.i(logTag, "createJsonString - JSONException: \n"+ex.getMessage());
            return ex.getMessage();
        }
    }

    /**
     * Starts a new thread for each call and returns at once. The result arrives later as a Message
     * on responseHandler, handled on that Handler's thread. what = 1 means status 200, with the
     * body in the "responseBody" entry. what = 0 means another status (empty bundle) or an
     * exception (responseBody holds the exception message, which may be null).
     */
    public void postJsonAsync(final String url, final String jsonData, final Handler responseHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(logTag, "HTTP Start:" + url);
                    HttpRequest con = HttpRequest.post(url);
                    // Connect and read timeouts are each 10000 ms, so a server that does not
                    // answer ends in the exception branch instead of blocking the thread
                    // indefinitely.
                    con.contentType("application/json").accept("application/json").connectTimeout(10000).readTimeout(10000).useCaches(false);

                    Log.e(logTag, jsonData);
                    // The body is written first; the status check below then reads the response.
                    con.send(jsonData);
                    Log.e(logTag, "Send json data done.");
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    // ok() is true only for status 200, so other success codes such as 201 take
                    // the what = 0 branch.
                    if (con.ok()) {

                        Log.e(logTag, "Status OK");
                        // body() reads the whole response into a string before the message is
                        // sent.
                        b.putString("responseBody",con.body());
                        Log.e(logTag, "got response data.");
                        msg.setData(b);
                        msg.what = 1;
                        responseHandler.sendMessage(msg);
                    } else {
                        Log.i(logTag, "Status Not OK.");
                        msg.what = 0;
                        responseHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    // HttpRequest reports connection and I/O failures as runtime exceptions.
                    // Those, and any other exception in the try block, reach this branch and are
                    // turned into a what = 0 message.
                    Log.d(logTag, "http error: \n" + ex.getMessage());
                    Log.i(logTag, "Status Not OK.");
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("responseBody",ex.getMessage());
                    msg.setData(b);
                    msg.what = 0;
                    responseHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
