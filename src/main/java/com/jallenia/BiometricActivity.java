/*
 * Runs one strong-biometric check when created and reports the outcome through the
 * "biometric_result" SharedPreferences, which BiometricResultHelper reads back as JSON. onCreate
 * checks capability first, then builds a prompt whose callback sends success and error through
 * returnResult, which stores the outcome and closes the activity. A rejected attempt only shows a
 * toast and leaves the prompt open for another try.
 */
package com.jallenia;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

// 使用 AndroidX Biometric 函式庫進行生物辨識驗證的 Activity
public class BiometricActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BiometricManager biometricManager = BiometricManager.from(this);
        // When strong biometrics cannot be used for any reason, the activity closes without a
        // prompt and writes nothing to preferences, so a reader still sees the previously saved
        // result.
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            setResult(RESULT_CANCELED);  // 無法使用生物辨識
            finish();
            return;
        }

        // The main executor delivers the callbacks on the UI thread, where the toast and finish
        // calls below belong.
        Executor executor = ContextCompat.getMainExecutor(this);

        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                returnResult(true, "驗證成功");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "驗證失敗", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Reached for errors that end the prompt, including a press on the negative
                // button; the library's error text is appended to the saved message, with success
                // false.
                returnResult(false, "驗證錯誤" + errString);
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("生物辨識驗證")
                .setSubtitle("請使用臉部或指紋進行驗證")
                .setNegativeButtonText("取消")
                .build();

        // Returns at once; the outcome arrives later through the callback above.
        biometricPrompt.authenticate(promptInfo);
    }

    //保存驗證結果到 SharedPreferences
    private void saveResultToPreferences(boolean success, String message) {
        Log.d("BiometricActivity","saveResultToPreferences:"+success+":"+message);
        // apply updates the in-memory values immediately and writes to disk in the background, so
        // a reader in the same process sees the new result right away.
        getSharedPreferences("biometric_result", MODE_PRIVATE)
                .edit()
                .putBoolean("success", success)
                .putString("message", message)
                .apply();
    }

    //儲存結果並結束Activity
    private void returnResult(boolean success, String message) {
        // Saving comes before finish so the result is stored by the time the activity closes.
        saveResultToPreferences(success, message);

        finish();
    }
}
