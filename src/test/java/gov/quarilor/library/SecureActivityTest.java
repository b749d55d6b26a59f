/*
 * Tests the app's launcher activity under Robolectric. launch() asks the package manager for the
 * launcher intent, loads its class by name and drives it through setup, so the tests follow
 * whatever activity the manifest declares. The first test checks that this is SecureActivity, that
 * its application pins font scale and density, that a toast appears and that the hide-overlay
 * window flag is set. The second sends touches flagged as obscured and checks that they are held
 * back behind a warning dialog, which can be shown again after it closes, while a plain touch
 * reaches the content view.
 */
package gov.quarilor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.NoScaleApplication;

@RunWith(RobolectricTestRunner.class)
public class SecureActivityTest {

    /**
     * The unchecked cast comes from loading the launcher class by name; it is only a Class of
     * Activity by assumption.
     */
    @SuppressWarnings("unchecked")
    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void launcherStartsSecureActivityAtFixedScale() throws Exception {
        // Font scale is set to 1.3 before launch, so the 1.0 read back below shows the application
        // overriding it and not merely keeping a default.
        RuntimeEnvironment.setFontScale(1.3f);
        // Granted before launch; the last assertion expects the hide-overlay flag to end up in the
        // window's private flags.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        Activity activity = launch();

        assertTrue(activity instanceof SecureActivity);
        assertTrue(activity.getApplication() instanceof NoScaleApplication);
        assertEquals("安全模式已啟動", ShadowToast.getTextOfLatestToast());
        Resources resources = activity.getApplication().getResources();
        assertEquals(1.0f, resources.getConfiguration().fontScale, 0f);
        // 480 dpi is expected on both the configuration and the display metrics, so both must be
        // pinned together.
        assertEquals(480, resources.getConfiguration().densityDpi);
        assertEquals(480, resources.getDisplayMetrics().densityDpi);
        assertTrue((activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0);
    }

    /** A touch at the middle of the window's content. */
    private static MotionEvent touch(int flags) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 160;
        coords.y = 400;
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN with one pointer starts a gesture; the last argument carries the flags,
        // which is where the obscured markers go.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, 0, 0, 0, flags);
    }

    @Test
    public void obscuredTouchesWarnOnceAndArePassedOnOnlyWhenPlain() throws Exception {
        Activity activity = launch();
        // A one-element array lets the listener lambda count calls, since a lambda may capture
        // only effectively final locals.
        final int[] reached = {0};
        View content = new View(activity);
        content.setOnTouchListener((v, event) -> {
            reached[0]++;
            return true;
        });
        activity.setContentView(content);
        // Runs the tasks that setContentView posted before any touch is sent.
        ShadowLooper.idleMainLooper();

        // Both kinds of obscured touch return false and never reach the listener, yet only one
        // dialog is shown for the two, so a second warning is not opened while one is still
        // showing.
        assertFalse(activity.dispatchTouchEvent(touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        assertFalse(activity.dispatchTouchEvent(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)));
        assertEquals(0, reached[0]);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // After the positive button closes the dialog, the next obscured touch opens a second one,
        // so the warning appears once per showing and not once per activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.dispatchTouchEvent(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, reached[0]);

        // The dialog is dismissed before the plain touch, which passes through and returns true
        // because the listener consumes it.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.dispatchTouchEvent(touch(0)));
        assertEquals(1, reached[0]);
    }
}
