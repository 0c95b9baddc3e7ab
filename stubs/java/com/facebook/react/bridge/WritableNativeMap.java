/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map handed to JS: it keeps what is put in it, and toHashMap reads it back. */
public class WritableNativeMap {
  private final HashMap<String, Object> values = new HashMap<>();

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }
}
