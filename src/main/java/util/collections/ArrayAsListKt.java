/*
 * Static helper that views an array as a List, rejecting a null array and a null result.
 */
package util.collections;

import java.util.List;

import util.checks.NullChecks;

abstract class ArrayAsListKt extends ArraysBase {
 // Class is only used statically.

 public static final List asList(Object[] array) {
  NullChecks.checkParameterNotNull(array, "<this>");
  List list = ArraysUtil.asList(array);
  NullChecks.checkValueNotNull(list, "asList(this)");
  return list;
 }
}
