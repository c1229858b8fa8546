/*
 * Wraps Arrays.asList behind a package-private static method.
 */
package util.collections;

import java.util.Arrays;
import java.util.List;

final class ArraysUtil {
 // Class is only used statically.

 private ArraysUtil() {
 }

 /**
  * Fixed-size list view backed by array: writes go through to the array.
  */
 static List asList(Object[] array) {
  // A null array throws NullPointerException.
  return Arrays.asList(array);
 }
}
