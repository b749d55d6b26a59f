/*
 * Checks BiometricActivity against Robolectric's biometric shadows, and the JSON string
 * BiometricResultHelper returns. Each test sets whether strong biometrics can authenticate and
 * starts the activity. It then drives the current prompt session to success, error or a failed
 * try, idles the main looper so the callbacks run, and reads the stored result.
 */
package com.jallenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BiometricActivityTest {

    /**
     * What getResult returns while no outcome is stored: success false with the no-record message.
     */
    private static final String NO_RECORD = "{\"success\":false,\"message\":\"尚無驗證紀錄\"}";

    private final Context context = RuntimeEnvironment.getApplication();

    private Activity start(boolean strongBiometrics) {
        // Capability and authenticator type are set before the activity is built, so they already
        // apply when setup runs its first lifecycle steps.
        ShadowBiometricManager device = Shadow.extract(context.getSystemService(BiometricManager.class));
        device.setCanAuthenticate(strongBiometrics);
        device.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        Activity activity = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        // Runs any work posted to the main looper during setup before the test goes on.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @After
    public void resetDevice() {
        ShadowBiometricPrompt.reset();
        ShadowBiometricManager.reset();
    }

    @Test
    public void noStrongBiometricsCancels() {
        Activity activity = start(false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void successIsStoredForTheWebApp() {
        Activity activity = start(true);
        // Completing the session fires the callback; idling lets its posted work store the result
        // before it is read.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();

        assertEquals("{\"success\":true,\"message\":\"驗證成功\"}", BiometricResultHelper.getResult(context));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorIsStoredWithItsText() {
        start(true);
        // The error text given to the shadow, E, must follow the fixed message prefix directly in
        // the stored JSON.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "E");
        ShadowLooper.idleMainLooper();

        assertEquals("{\"success\":false,\"message\":\"驗證錯誤E\"}", BiometricResultHelper.getResult(context));
    }

    @Test
    public void failedTryShowsToastAndStoresNothing() {
        start(true);
        // A single failed try only shows a toast: nothing is stored, so getResult still reports no
        // record.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowLooper.idleMainLooper();

        assertEquals("驗證失敗", ShadowToast.getTextOfLatestToast());
        assertEquals(NO_RECORD, BiometricResultHelper.getResult(context));
    }

    @Test
    public void resultHelperReportsNoRecordUntilStoredAndAfterClear() {
        assertEquals(NO_RECORD, BiometricResultHelper.getResult(context));
        // Writes the two keys getResult reads from biometric_result; commit is synchronous, so the
        // next read sees them.
        context.getSharedPreferences("biometric_result", Context.MODE_PRIVATE).edit()
                .putBoolean("success", true).putString("message", "驗證成功").commit();
        assertEquals("{\"success\":true,\"message\":\"驗證成功\"}", BiometricResultHelper.getResult(context));

        // After clearResult, getResult must return the no-record reply again.
        BiometricResultHelper.clearResult(context);
        assertEquals(NO_RECORD, BiometricResultHelper.getResult(context));
    }
}
