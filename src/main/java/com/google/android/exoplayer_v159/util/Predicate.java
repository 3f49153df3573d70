package com.google.android.exoplayer_v159.util;

/**
 * A predicate.
 */
public interface Predicate<T> {

  /**
   * Returns whether the predicate is true for the given input.
   */
  boolean evaluate(T input);

}
