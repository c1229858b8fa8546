/*
 * Static map helpers: a HashMap capacity calculation, and builders of immutable one-entry maps
 * from a Pair or from an existing map.
 */
package util.collections;

import java.util.Collections;
import java.util.Map;

import util.checks.NullChecks;
import util.tuples.Pair;

abstract class MapsKt extends MapsBase {
 // Class is only used statically.

 public static int mapCapacity(int expectedSize) {
  // Negative sizes pass through unchanged; sizes 0 to 2 get one added, so 2 gives 3.
  if (expectedSize < 0) {
   return expectedSize;
  }
  if (expectedSize < 3) {
   return expectedSize + 1;
  }
  // Below 2^30, size / 0.75 + 1 keeps the default load factor from forcing a resize, so 4 gives 6;
  // larger sizes are capped at Integer.MAX_VALUE.
  if (expectedSize < 1073741824) {
   return (int) (expectedSize / 0.75f + 1.0f);
  }
  return Integer.MAX_VALUE;
 }

 public static final Map mapOfPair(Pair pair) {
  NullChecks.checkParameterNotNull(pair, "pair");
  Map map = Collections.singletonMap(pair.getFirst(), pair.getSecond());
  NullChecks.checkValueNotNull(map, "singletonMap(pair.first, pair.second)");
  return map;
 }

 public static final Map toSingletonMap(Map map) {
  NullChecks.checkParameterNotNull(map, "<this>");
  // Takes the first entry in iteration order; for an empty map, next() throws
  // NoSuchElementException.
  Map.Entry<? extends Object, ? extends Object> entry = (Map.Entry) map.entrySet().iterator().next();
  Map singleMap = Collections.singletonMap(entry.getKey(), entry.getValue());
  NullChecks.checkValueNotNull(singleMap, "with(entries.iterator().\u2026ingletonMap(key, value) }");
  return singleMap;
 }
}
