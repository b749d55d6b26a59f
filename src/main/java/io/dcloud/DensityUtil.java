/*
 * Pins the display metrics of the application and of a given activity to the density pair captured
 * the first time setCustomDensity runs, and logs the current metrics on request. The two static
 * fields hold that first reading for the whole process, so later calls write back the same values
 * even if the system metrics have changed since. setCustomDensity must run at least once before
 * the stored values mean anything.
 */
package io.dcloud;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 讓所有 WebView 或 Activity 沿用固定 density、scaledDensity、densityDpi的Util
 */
public class DensityUtil {

    /**
     * Zero marks a value as not yet captured; the first call replaces it with the application's
     * density.
     */
    private static float originalDensity = 0f;
    private static float originalScaledDensity = 0f;

    /**
     * 設定自訂的 density、scaledDensity、densityDpi
     *
     * @param activity      要設定的 Activity
     * @param application   對應 application 的實例
     */
    public static void setCustomDensity(Activity activity, final Application application) {
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        if (originalDensity == 0f) {
            // 記錄初始的 density 和 scaledDensity
            originalDensity = appDisplayMetrics.density;
            originalScaledDensity = appDisplayMetrics.scaledDensity;
            Log.d("DensityUtil", "初始化 density: " + originalDensity + ", scaledDensity: " + originalScaledDensity);
        }

        float targetDensity = originalDensity;
        float targetScaledDensity = originalScaledDensity;
        // densityDpi is derived from density, so a density of 3.0 gives 160 * 3.0 = 480; the cast
        // drops any fraction.
        int targetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);

        // 設定 Application 的 DisplayMetrics
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        // 確保 Activity 的 DisplayMetrics 也被設定
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        // The activity's metrics are written as well, because its resources are not necessarily
        // the application's.
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;

        Log.d("DensityUtil", "設定後的 density: " + activityDisplayMetrics.density +
                ", scaledDensity: " + activityDisplayMetrics.scaledDensity +
                ", densityDpi: " + activityDisplayMetrics.densityDpi);
    }

    /**
     * 顯示目前系統的 density、scaledDensity、densityDpi
     *
     * @param activity 當前的 Activity
     */
    public static void logSystemDensity(Activity activity) {
        DisplayMetrics appDisplayMetrics = activity.getResources().getDisplayMetrics();

        Log.d("DensityUtil", "當前系統 density: " + appDisplayMetrics.density +
                ", scaledDensity: " + appDisplayMetrics.scaledDensity +
                ", densityDpi: " + appDisplayMetrics.densityDpi);
    }

}
