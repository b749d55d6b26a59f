/*
 * Application base that holds every resource read to a font scale of 1.0 and a density of 480 dpi
 * (DENSITY_XXHIGH). attachBaseContext builds the base context from an adjusted configuration,
 * getResources re-checks and rewrites the shared Resources on each call, and
 * onConfigurationChanged resets the font scale in an incoming change. The three paths set the same
 * values, so changing the target means editing each of them.
 */
package io.dcloud;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jallenia.util.DCloudMultiDexApplication;

/**
 * Application 層級的 Base Application
 *
 * 確保所有組件都使用固定的字體與 density 設定
 */
public class NoScaleApplication extends DCloudMultiDexApplication {

    private static final String TAG = "NoScaleApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(adjustConfiguration(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getResources is itself overridden, so this log shows the values after they have been
        // enforced.
        Log.d(TAG, "onCreate - Resources: " + logCurrentDensity(getResources()));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();

        // Ensure fontScale is 1.0 and densityDpi is 480
        if (configuration.fontScale != 1.0f || resources.getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XXHIGH) {
            // copy the configuration before modifying it
            Configuration newConfiguration = new Configuration(configuration);
            newConfiguration.fontScale = 1.0f;

            DisplayMetrics dm = resources.getDisplayMetrics();
            newConfiguration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
            // Density follows from the dpi: 480 / 160 = 3.0, and scaledDensity = 3.0 * 1.0 = 3.0.
            dm.density = (float) newConfiguration.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            dm.scaledDensity = dm.density * newConfiguration.fontScale;

            resources.updateConfiguration(newConfiguration, dm);
        }
        // Logs on every call, including calls where nothing had to change.
        Log.d(TAG, logCurrentDensity(resources));
        return resources;
    }

    /**
     * 調整 Configuration 以阻止字體縮放
     *
     * 使用 createConfigurationContext() 重新創建 Resources 實例。
     */
    private Context adjustConfiguration(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.fontScale = 1.0f;
        configuration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The display metrics of the incoming context are edited in place before the new context
        // is created, using the same 480 / 160 = 3.0 arithmetic.
        dm.density = (float) configuration.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        dm.scaledDensity = dm.density * configuration.fontScale;

        return context.createConfigurationContext(configuration);
    }

    /**
     * 輸出當前的 density
     */
    private String logCurrentDensity(Resources resources) {
        return "fontScale: " + resources.getConfiguration().fontScale
                + ", density: " + resources.getDisplayMetrics().density
                + ", densityDpi: " + resources.getDisplayMetrics().densityDpi
                + ", scaledDensity: " + resources.getDisplayMetrics().scaledDensity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the font scale is reset here; getResources, called on the next line, also restores
        // the density if it has drifted.
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }
}
