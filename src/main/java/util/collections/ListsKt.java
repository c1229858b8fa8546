/*
 * Wraps Collections.singletonList, an immutable one-element list, and checks that the result is
 * not null.
 */
package util.collections;

import java.util.Collections;
import java.util.List;

import util.checks.NullChecks;

abstract class ListsKt {
 // Class is only used statically.

 public static final List singletonList(Object element) {
  List list = Collections.singletonList(element);
  NullChecks.checkValueNotNull(list, "singletonList(element)");
  return list;
 }
}
