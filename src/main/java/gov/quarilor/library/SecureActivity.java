/*
 * Runs the parent PandoraEntry startup, then checks every touch before it reaches the views.
 * onCreate announces itself in Logcat and a Toast, and on API 31+ asks the window through
 * reflection to hide other apps' overlay windows. dispatchTouchEvent drops any event whose flags
 * report an obscured window and calls showOverlayWarning. The overlayDialogShown field is shared
 * by that path and the dialog callbacks, so only one warning dialog opens at a time.
 */
package gov.quarilor.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import io.dcloud.PandoraEntry;

/**
 * 自定義 SecureActivity，繼承自 DCloud 的 PandoraEntry。
 *
 * 功能：
 * 1. 啟動時嘗試開啟隱藏覆蓋視窗的設定。
 * 2. 以 Log 與 Toast 顯示 SecureActivity 已被啟動。
 * 3. 偵測觸控事件是否被其他程式覆蓋（OBSCURED_TOUCH 防護）。
 * 4. 在偵測到異常觸控後，跳出警告並阻止事件傳遞。
 */
public class SecureActivity extends PandoraEntry {

    /**
     * Set just before a dialog is built and cleared when it closes or fails to show, so a burst of
     * obscured MOVE events opens one dialog, not one per event.
     */
    private boolean overlayDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ============================================================
        // 1. 啟動驗證：在 Logcat 與畫面上顯示已啟動
        // ============================================================
        Log.e("SecureCheck", "⚠️ SecureActivity 啟動成功！！！");
        Toast.makeText(this, "安全模式已啟動", Toast.LENGTH_LONG).show();

        // ============================================================
        // 2. API 31+ 啟動時開啟隱藏覆蓋視窗 (透過反射呼叫)
        // ============================================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // The method is looked up by name on the activity's window at runtime. If the
                // lookup or call throws, the catch below only prints it, and startup continues
                // without hidden overlays.
                java.lang.reflect.Method method = getWindow().getClass()
                        .getMethod("setHideOverlayWindows", boolean.class);
                // Passing true asks the window to keep other apps' overlay windows hidden while
                // this activity is shown.
                method.invoke(getWindow(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ============================================================
    // 3. 攔截觸控事件 (核心防護邏輯)
    // ============================================================
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int flags = ev.getFlags();

        // 記錄每次觸控的 flags 數值
        Log.e("SecureCheck", "點擊事件! Flags數值: " + flags);

        // Set when another visible window lay above this one at the touched point.
        boolean isObscured = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This flag only exists from API 29 and marks an overlap elsewhere on the window even
            // when the touched point was clear, so older versions test only the full flag.
            boolean isPartiallyObscured = (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;

            if (isObscured || isPartiallyObscured) {
                Log.e("SecureCheck", "🛑 抓到了！偵測到遮擋！");
                showOverlayWarning();
                // Since super is never called, no view in the activity receives this event.
                return false; // 攔截事件
            }
        } else {
            if (isObscured) {
                Log.e("SecureCheck", "🛑 抓到了！偵測到遮擋！");
                showOverlayWarning();
                return false; // 攔截事件
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showOverlayWarning() {
        // Obscured touches that arrive while the dialog is up are still dropped by the caller but
        // open no second dialog.
        if (overlayDialogShown) {
            return;
        }
        overlayDialogShown = true;
        try {
            new AlertDialog.Builder(this)
                    .setTitle("安全警告")
                    .setMessage("偵測到其他應用程式覆蓋在畫面上，可能造成安全風險。請關閉其他應用後再繼續。")
                    .setCancelable(false)
                    .setPositiveButton("了解", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overlayDialogShown = false;
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs on every dismissal, so the next obscured touch after closing
                            // can warn again.
                            overlayDialogShown = false;
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that a later obscured touch tries to show the dialog again.
            overlayDialogShown = false;
        }
    }
}
