package io.dcloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * 入口 Activity:
 * 1. 鎖定字體縮放
 * 2. 接收 myapp:// 回呼中的授權參數
 */
public class PandoraEntryActivity extends WebAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setHideOverlayWindows exists only from API 31 (S) on; any exception is printed and
        // ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                this.getWindow().setHideOverlayWindows(true);
            } catch (Exception e){e.printStackTrace();}
        }
    }

    @Override
    public boolean isStreamAppMode() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FixedContextWrapper.wrap(newBase));
        Log.d("WebAppActivity", "attachBaseContext 進行字體鎖定");
    }

    @Override
    public void onResume() {
        super.onResume();

        // 處理 myapp:// 授權回呼
        Intent intent = getIntent();
        Uri data = intent.getData();
        // The OAuth host needs both code and state to be non-empty, while any other host needs a
        // non-empty tk2. If a required value is missing, nothing is saved and the intent is kept.
        if (data != null && "myapp".equals(data.getScheme())) {
            if ("superpoint-oauth".equals(data.getHost())) {
                String code = data.getQueryParameter("code");
                String state = data.getQueryParameter("state");
                if (code != null && !code.isEmpty() && state != null && !state.isEmpty()) {
                    getSharedPreferences("auth", MODE_PRIVATE).edit()
                            .putString("superPointOauthCode", code)
                            .putString("superPointOauthState", state)
                            .apply();
                    setIntent(new Intent());
                }
            } else {
                String tk2 = data.getQueryParameter("tk2");
                if (tk2 != null && !tk2.isEmpty()) {
                    getSharedPreferences("auth", MODE_PRIVATE).edit()
                            .putString("tk2", tk2)
                            .apply();
                    // 清除 intent 資料，避免重複處理
                    setIntent(new Intent());
                }
            }
        }
    }

}
