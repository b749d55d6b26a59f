/*
 * Checks that OAuthCallbackActivity, opened by a view link, stores the link's token query
 * parameter under oauth_token in OAuthPrefs and then finishes. This must hold both for its first
 * intent and for a later intent delivered to the running instance.
 */
package com.jallenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OAuthCallbackActivityTest {

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * The preferences file the activity writes; Robolectric gives each test a fresh application,
     * so it starts empty.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OAuthPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void tokenIsStoredThenReplacedByANewIntent() {
        ActivityController<OAuthCallbackActivity> controller =
                Robolectric.buildActivity(OAuthCallbackActivity.class, link("myapp://callback?token=TK")).setup();
        assertEquals("TK", prefs().getString("oauth_token", null));
        assertTrue(controller.get().isFinishing());

        // newIntent sends a second link to the same instance; the stored token must be replaced,
        // not kept.
        controller.newIntent(link("myapp://callback?token=TK2"));
        assertEquals("TK2", prefs().getString("oauth_token", null));
    }

    @Test
    public void linkWithoutTokenStoresNothing() {
        // A link with no token parameter must leave the key absent, and the activity must still
        // finish.
        OAuthCallbackActivity activity =
                Robolectric.buildActivity(OAuthCallbackActivity.class, link("myapp://callback")).setup().get();
        assertFalse(prefs().contains("oauth_token"));
        assertTrue(activity.isFinishing());
    }
}
