package com.jallenia;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Helper class to retrieve biometric authentication results
 * from SharedPreferences, which are stored by BiometricActivity.
 */
public class BiometricResultHelper {

    /**
     * Reads the biometric authentication result from SharedPreferences.
     *
     * @param context Context used to access SharedPreferences
     * @return JSON string containing {"success":true/false,"message":"..."}
     */
    public static String getResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("biometric_result", Context.MODE_PRIVATE);

        boolean success = prefs.getBoolean("success", false);
        String message = prefs.getString("message", "尚無驗證紀錄");

        return "{\"success\":" + success + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    /**
     * Clears the saved result.
     *
     * @param context Context used to access SharedPreferences
     */
    public static void clearResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("biometric_result", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }
}
