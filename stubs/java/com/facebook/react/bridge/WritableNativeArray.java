/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array handed to JS: it keeps what is pushed, and toArrayList reads it back. */
public class WritableNativeArray {
  private final ArrayList<Object> values = new ArrayList<>();

  public void pushMap(WritableNativeMap map) {
    values.add(map.toHashMap());
  }

  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(values);
  }
}
