/*
 * Wraps a context so that its resources report a font scale of 1.0: wrap copies the current
 * configuration and, only when the scale differs, builds a configuration context from the copy
 * before wrapping it.
 */
package io.dcloud;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

/**
 * 確保使用自定義 Context 的 ContextWrapper
 */
public class CustomContextWrapper extends ContextWrapper {

    public CustomContextWrapper(Context base) {
        super(base);
    }

    /**
     * 包裝 Context，確保字體大小不被系統設定影響
     */
    public static ContextWrapper wrap(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());

        // 強制設定為 1.0
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            context = context.createConfigurationContext(config);
        }

        return new CustomContextWrapper(context);
    }
}
