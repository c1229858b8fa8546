/*
 * Public entry points that forward to the package-private ArrayFiltersKt helpers, so callers
 * outside this package can reach filterNotNull, single and singleOrNull.
 */
package util.collections;

import java.util.List;

public abstract class ArraysKt extends ArrayFiltersKt {
 // Class is only used statically.
 
 public static List filterNotNull(Object[] array) {
  return ArrayFiltersKt.filterNotNull(array);
 }
 
 public static char single(char[] array) {
  return ArrayFiltersKt.single(array);
 }
 
 public static Object singleOrNull(Object[] array) {
  return ArrayFiltersKt.singleOrNull(array);
 }
}
