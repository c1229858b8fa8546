/*
 * Static list helpers: a shared empty list, listOf over a varargs array, and reducing read-only
 * lists to empty or singleton forms.
 */
package util.collections;

import java.util.List;

import util.checks.NullChecks;

abstract class CollectionsKt extends ListsKt {
 // Class is only used statically.

 public static final List emptyList() {
  return EmptyList.INSTANCE;
 }

 public static List listOf(Object... elements) {
  NullChecks.checkParameterNotNull(elements, "elements");
  // An empty argument list gives the shared empty list; otherwise the array goes through
  // ArrayAsListKt.asList.
  return elements.length > 0 ? ArrayAsListKt.asList(elements) : emptyList();
 }

 public static List optimizeReadOnlyList(List list) {
  NullChecks.checkParameterNotNull(list, "<this>");
  int size = list.size();
  // Size 0 returns the shared empty list and size 1 a singleton of its element; larger lists come
  // back unchanged.
  if (size != 0) {
   if (size == 1) {
    list = ListsKt.singletonList(list.get(0));
   }
   return list;
  }
  return emptyList();
 }

 public static void throwIndexOverflow() {
  throw new ArithmeticException("Index overflow has happened.");
 }
}
