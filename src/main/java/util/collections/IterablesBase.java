/*
 * Gives a size hint for any Iterable without iterating it.
 */
package util.collections;

import java.util.Collection;

import util.checks.NullChecks;

abstract class IterablesBase extends CollectionsKt {
 // Class is only used statically.

 /**
  * The size of a collection, or defaultSize for other iterables whose size is not known.
  */
 public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  // For example, a three-element list gives 3, while a plain Iterable gives defaultSize without
  // being walked.
  return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
 }
}
