/*
 * Shrinks read-only sets to shared or one-element forms.
 */
package util.collections;

import java.util.Collections;
import java.util.Set;

import util.checks.NullChecks;

abstract class SetsUtilKt extends SetsKt {
 // Class is only used statically.

 public static Set emptySet() {
  // Returns the JDK's shared immutable empty set.
  return Collections.emptySet();
 }

 /**
  * Size 0 becomes the shared empty set and size 1 an immutable one-element copy. Larger sets are
  * returned unchanged.
  */
 public static Set optimizeReadOnlySet(Set set) {
  // A null set fails here with a message naming "<this>".
  NullChecks.checkParameterNotNull(set, "<this>");
  int size = set.size();
  if (size == 0) {
   return emptySet();
  }
  if (size == 1) {
   return SetsKt.singleSet(set.iterator().next());
  }
  // Larger sets are returned as the same object, so they keep the caller's mutability.
  return set;
 }
}
