/*
 * Context wrapper whose getResources resets any font scale other than 1.0 by updating the returned
 * Resources in place; wrap just calls the constructor.
 */
package io.dcloud;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

/**
 * 確保字體不受系統設置影響的 ContextWrapper
 */
public class FixedContextWrapper extends ContextWrapper {

    public FixedContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        
        // 強制鎖定字體縮放為 1.0
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            // Writes into the Resources object itself rather than a copy, so later reads already
            // find 1.0 and skip this branch.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            Log.d("FixedContextWrapper", "已強制鎖定 fontScale 為 1.0");
        }
        
        return resources;
    }

    /**
     * 便捷方法：包裝 Context
     */
    public static ContextWrapper wrap(Context context) {
        return new FixedContextWrapper(context);
    }
}
