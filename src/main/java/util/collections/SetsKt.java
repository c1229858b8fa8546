/*
 * Wraps Collections.singleton, an immutable one-element set, and checks that the result is not
 * null.
 */
package util.collections;

import java.util.Collections;
import java.util.Set;

import util.checks.NullChecks;

abstract class SetsKt {
 // Class is only used statically.

 public static final Set singleSet(Object element) {
  Set set = Collections.singleton(element);
  NullChecks.checkValueNotNull(set, "singleton(element)");
  return set;
 }
}
