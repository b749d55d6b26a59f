/*
 * Activity base whose context is built by DensityHelper.applyCustomDensity before it is attached,
 * so its resources see the fixed font scale and density; onCreate logs the resulting font scale.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * BaseActivity
 * <p>
 * 套用自訂 density 並阻止字體縮放的 Activity 基底類別
 */
public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DensityHelper.applyCustomDensity(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() - fontScale: " + getResources().getConfiguration().fontScale);
    }
}
