/*
 * Receives redirect intents carrying a "myapp" URI and stores its "token" query parameter in
 * private preferences under oauth_token. Each delivered intent is handled once and the activity
 * then finishes.
 */
package com.jallenia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class OAuthCallbackActivity extends Activity {

    private static final String PREF_NAME = "OAuthPrefs";
    private static final String KEY_TOKEN = "oauth_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleOAuthCallback(getIntent());
        finish(); // 關閉此 Activity，回到原來的流程
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers an intent delivered to an already running instance, which onCreate would not see.
        handleOAuthCallback(intent);
        finish();
    }

    private void handleOAuthCallback(Intent intent) {
        Uri uri = intent.getData();
        // Any other scheme, a missing URI or a missing token leaves the stored token unchanged.
        if (uri != null && "myapp".equals(uri.getScheme())) {
            String token = uri.getQueryParameter("token");
            if (token != null) {
                Log.d("OAuthCallback", "收到 token");
                saveToken(token);  // 儲存 Token
            }
        }
    }

    /**
     * A new token overwrites the previous one under the same key.
     */
    private void saveToken(String token) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_TOKEN, token)
                .apply();
    }
}
