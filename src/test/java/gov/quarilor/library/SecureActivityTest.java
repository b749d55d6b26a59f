package gov.quarilor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;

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
        RuntimeEnvironment.setFontScale(1.3f);
        Activity activity = launch();

        assertTrue(activity instanceof SecureActivity);
        assertTrue(activity.getApplication() instanceof NoScaleApplication);
        assertEquals("安全模式已啟動", ShadowToast.getTextOfLatestToast());
        Resources resources = activity.getApplication().getResources();
        assertEquals(1.0f, resources.getConfiguration().fontScale, 0f);
        assertEquals(480, resources.getConfiguration().densityDpi);
        assertEquals(480, resources.getDisplayMetrics().densityDpi);
    }
}
