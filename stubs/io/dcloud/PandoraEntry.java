package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the web-app runtime's entry activity (a host program, not rebuilt here): a plain
 * Activity that SecureActivity extends.
 */
public class PandoraEntry extends Activity {
}
