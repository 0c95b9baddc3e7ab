/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react.bridge;

/** A module that JS finds in NativeModules under its name. */
public interface NativeModule {
  String getName();
}
