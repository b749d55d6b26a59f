package io.dcloud;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 工具類別，用於應用自訂的 density 設定
 */
public class DensityHelper {

    private static final String TAG = "DensityHelper";

    /**
     * 應用自訂的 density 設定到 Context
     * <p>
     * 這個方法使用 createConfigurationContext 方式重新創建 Context。
     *
     * @param context 原始 Context
     * @return 應用自訂設定後的新 Context
     */
    public static Context applyCustomDensity(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        // 強制設定 fontScale 為 1.0，阻止系統設定影響
        configuration.fontScale = 1.0f;

        // 強制設定 densityDpi 改變 UI 渲染大小
        configuration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;

        // 同步更新 DisplayMetrics
        DisplayMetrics dm = resources.getDisplayMetrics();

        // 計算新的 density
        float density = configuration.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        dm.density = density;
        dm.scaledDensity = density * configuration.fontScale;

        Log.d(TAG, "applyCustomDensity: fontScale=" + configuration.fontScale +
                ", density=" + dm.density +
                ", densityDpi=" + configuration.densityDpi +
                ", scaledDensity=" + dm.scaledDensity);

        // 創建新的 Context with custom configuration
        return context.createConfigurationContext(configuration);
    }
}
