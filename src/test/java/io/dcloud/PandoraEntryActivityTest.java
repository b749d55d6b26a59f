/*
 * Tests how PandoraEntryActivity handles a browsable VIEW link: open builds such an intent and
 * drives the activity through setup, and auth reads the "auth" preferences that the activity
 * writes. A myapp link to superpoint-oauth stores code and state, and a myapp link to another host
 * stores tk2; in both cases the intent's data is cleared. An empty value stores nothing and leaves
 * the data in place, and another scheme stores nothing. The first test also checks the pinned font
 * scale and the hide-overlay flag.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PandoraEntryActivityTest {

    private static Activity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return Robolectric.buildActivity(PandoraEntryActivity.class, intent).setup().get();
    }

    private static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    @Test
    public void oauthLinkStoresCodeAndStateAndClearsTheIntent() {
        // Font scale is set to 1.3 before opening, so the 1.0 asserted below shows the activity
        // overriding it.
        RuntimeEnvironment.setFontScale(1.3f);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        Activity activity = open("myapp://superpoint-oauth?code=C1&state=S1");

        assertEquals("C1", auth().getString("superPointOauthCode", null));
        assertEquals("S1", auth().getString("superPointOauthState", null));
        // After storing, the link is taken off the intent, so the values are no longer reachable
        // through getIntent.
        assertNull(activity.getIntent().getData());
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
        assertTrue((activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0);
    }

    @Test
    public void otherHostStoresTk2() {
        Activity activity = open("myapp://login?tk2=T2");

        assertEquals("T2", auth().getString("tk2", null));
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void emptyValueOrOtherSchemeStoresNothing() {
        Activity activity = open("myapp://superpoint-oauth?code=&state=S");
        // This https link carries tk2, yet nothing is stored, so only the myapp scheme is read;
        // the preferences stay empty across both opens.
        open("https://login?tk2=T3");

        assertTrue(auth().getAll().isEmpty());
        // When nothing was stored, the intent keeps its data.
        assertEquals("myapp", activity.getIntent().getData().getScheme());
    }
}
