/*
 * Stand-in for React Native's Android bridge (not served by the registry; its native libraries
 * cannot load here): only the members that this app calls.
 */
package com.facebook.react.bridge;

/** Settles a JS promise: the caller (React Native, or a test) implements it. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
