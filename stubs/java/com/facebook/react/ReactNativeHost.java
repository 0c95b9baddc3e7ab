/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds the packages whose modules React Native creates for the application. */
public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();
}
