/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react.bridge;

/** Base of a native module that keeps its React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
