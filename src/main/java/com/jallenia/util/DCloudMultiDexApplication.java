package com.jallenia.util;

import android.app.Application;

/**
 * The app's base Application, which NoScaleApplication extends.
 */
public class DCloudMultiDexApplication extends Application {
}
