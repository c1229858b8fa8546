/*
 * Static array helpers: copy the non-null elements into a new list or a given collection, and
 * extract an array's lone element, either strictly or returning null.
 */
package util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import util.checks.NullChecks;

abstract class ArrayFiltersKt extends ArrayAsListKt {
 // Class is only used statically.

 public static List filterNotNull(Object[] array) {
  NullChecks.checkParameterNotNull(array, "<this>");
  // Uses filterNotNullTo with a fresh ArrayList, so {a, null, b} yields [a, b] in the same order.
  return (List) filterNotNullTo(array, new ArrayList<>());
 }

 public static final Collection filterNotNullTo(Object[] array, Collection destination) {
  NullChecks.checkParameterNotNull(array, "<this>");
  NullChecks.checkParameterNotNull(destination, "destination");
  for (Object element : array) {
   if (element != null) {
    destination.add(element);
   }
  }
  // Returns the same destination it was given, with any earlier contents kept.
  return destination;
 }

 public static char single(char[] array) {
  NullChecks.checkParameterNotNull(array, "<this>");
  int length = array.length;
  // Only length 1 returns; an empty array throws NoSuchElementException and two or more elements
  // throw IllegalArgumentException.
  if (length == 0) {
   throw new NoSuchElementException("Array is empty.");
  } else if (length == 1) {
   return array[0];
  } else {
   throw new IllegalArgumentException("Array has more than one element.");
  }
 }

 public static Object singleOrNull(Object[] array) {
  NullChecks.checkParameterNotNull(array, "<this>");
  // Any other length, including 0 and 2, returns null; a lone null element also gives null and
  // can't be told apart from those cases.
  if (array.length == 1) {
   return array[0];
  }
  return null;
 }
}
