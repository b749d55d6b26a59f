package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the web-app runtime's WebAppActivity (a host program, not rebuilt here): a plain
 * Activity that lets PandoraEntryActivity run.
 */
public class WebAppActivity extends Activity {

    /** Whether the runtime runs the web app in stream mode. */
    public boolean isStreamAppMode() {
        return true;
    }
}
