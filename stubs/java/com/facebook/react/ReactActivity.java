/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react;

import android.app.Activity;

/**
 * The activity that shows the JS component named by getMainComponentName. Here it is a plain
 * Activity: no JavaScript runs under this host.
 */
public abstract class ReactActivity extends Activity {
  protected String getMainComponentName() {
    return null;
  }
}
