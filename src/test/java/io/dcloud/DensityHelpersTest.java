/*
 * Tests the helpers that pin font scale and density: BaseActivity,
 * DensityHelper.applyCustomDensity, the two context wrappers and DensityUtil.setCustomDensity.
 * largeFont builds a context whose Resources are made from a copied configuration with font scale
 * 1.3 and copied display metrics, so each helper starts from an enlarged font. The checks expect
 * font scale 1.0 and 480 dpi, or a density taken from the application.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DensityHelpersTest {

    /** A context whose resources have the system font scale set to 1.3. */
    private static Context largeFont() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.fontScale = 1.3f;
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(app.getResources().getDisplayMetrics());
        final Resources resources = new Resources(app.getAssets(), metrics, config);
        // Every call returns the same Resources object, so a density written through one call can
        // be read back through another.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    @Config(fontScale = 1.3f)
    public void baseActivityAndDensityHelperFixFontScaleAndDensity() {
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
        assertEquals(480, activity.getResources().getConfiguration().densityDpi);

        Context base = largeFont();
        // Density is dropped to 1.0 first, so reading 3.0 afterwards shows that applyCustomDensity
        // wrote onto the base context's metrics and not only onto the context it returns; 3.0 is
        // 480 divided by 160.
        base.getResources().getDisplayMetrics().density = 1.0f;
        Context fixed = DensityHelper.applyCustomDensity(base);
        assertEquals(1.0f, fixed.getResources().getConfiguration().fontScale, 0f);
        assertEquals(480, fixed.getResources().getConfiguration().densityDpi);
        assertEquals(3.0f, base.getResources().getDisplayMetrics().density, 0f);
    }

    @Test
    public void contextWrappersFixFontScale() {
        assertEquals(1.0f, FixedContextWrapper.wrap(largeFont()).getResources().getConfiguration().fontScale, 0f);
        assertEquals(1.0f, CustomContextWrapper.wrap(largeFont()).getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void densityUtilPutsTheApplicationsFirstDensityOnTheActivity() {
        Application app = RuntimeEnvironment.getApplication();
        float appDensity = app.getResources().getDisplayMetrics().density;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DensityUtil.setCustomDensity(activity, app);

        // Application and activity are both halved after the first call, yet the second call
        // restores the first value. setCustomDensity therefore keeps the density it saw first
        // rather than reading the application again. For example, if appDensity is 3.0, both
        // become 1.5 and the activity ends at 3.0 with densityDpi 480.
        app.getResources().getDisplayMetrics().density = appDensity / 2;
        activity.getResources().getDisplayMetrics().density = appDensity / 2;
        DensityUtil.setCustomDensity(activity, app);

        assertEquals(appDensity, activity.getResources().getDisplayMetrics().density, 0f);
        // densityDpi is expected as 160 times the density, truncated to int.
        assertEquals((int) (160 * appDensity), activity.getResources().getDisplayMetrics().densityDpi);
    }
}
