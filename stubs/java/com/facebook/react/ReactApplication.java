/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react;

/** An application that gives React Native its host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
