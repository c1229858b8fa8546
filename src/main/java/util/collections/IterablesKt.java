/*
 * Static conversions from any Iterable to lists, sets and pairs. Collections are sorted by size
 * first: size 0 gives the shared empty list or set, size 1 a singleton, larger sizes a copy. Other
 * iterables are first drained into a new collection and then reduced. zip walks two iterators in
 * step.
 */
package util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import util.checks.NullChecks;
import util.tuples.TuplesKt;

abstract class IterablesKt extends IterablesBase {
 // Class is only used statically.

 public static final Collection toCollection(Iterable iterable, Collection destination) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  NullChecks.checkParameterNotNull(destination, "destination");
  // Adds in iteration order and returns the same destination; the destination decides how
  // duplicates are handled.
  for (Object item : iterable) {
   destination.add(item);
  }
  return destination;
 }

 public static List toList(Iterable iterable) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  if (iterable instanceof Collection) {
   int size = ((Collection) iterable).size();
   if (size == 0) {
    return CollectionsKt.emptyList();
   } else if (size == 1) {
    // For a List, get(0) avoids creating an iterator; other collections take their single element
    // from an iterator.
    return ListsKt.singletonList(iterable instanceof List ? ((List) iterable).get(0) : iterable.iterator().next());
   } else {
    return copyToArrayList((Collection) iterable);
   }
  } else {
   // The size of a non-collection iterable is unknown, so it is collected into an ArrayList first
   // and then reduced to the empty or singleton form when it has 0 or 1 elements.
   return CollectionsKt.optimizeReadOnlyList(toMutableList(iterable));
  }
 }

 public static final List toMutableList(Iterable iterable) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  if (iterable instanceof Collection) {
   // Always a new ArrayList, even for 0 or 1 elements, so the caller may modify it.
   return copyToArrayList((Collection) iterable);
  }
  return (List) toCollection(iterable, new ArrayList<>());
 }

 public static final List copyToArrayList(Collection collection) {
  NullChecks.checkParameterNotNull(collection, "<this>");
  return new ArrayList<>(collection);
 }

 public static Set toSet(Iterable iterable) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  if (iterable instanceof Collection) {
   int size = ((Collection) iterable).size();
   if (size == 0) {
    return SetsUtilKt.emptySet();
   }
   if (size != 1) {
    // Capacity from mapCapacity lets the set fill without resizing, so 12 elements give 12 / 0.75
    // + 1 = 17. LinkedHashSet keeps first-seen order and drops duplicates, so the set may be
    // smaller than the collection.
    return (Set) toCollection(iterable, new LinkedHashSet<>(MapsKt.mapCapacity(((Collection) iterable).size())));
   }
   return SetsKt.singleSet(iterable instanceof List ? ((List) iterable).get(0) : iterable.iterator().next());
  }
  // Non-collections are gathered into a LinkedHashSet first, and optimizeReadOnlySet then produces
  // the result from it.
  return SetsUtilKt.optimizeReadOnlySet((Set) toCollection(iterable, new LinkedHashSet<>()));
 }

 public static List zip(Iterable iterable, Iterable other) {
  NullChecks.checkParameterNotNull(iterable, "<this>");
  NullChecks.checkParameterNotNull(other, "other");
  Iterator first = iterable.iterator();
  Iterator second = other.iterator();
  // Preallocates the smaller of the two sizes, with 10 passed as the fallback, because the result
  // holds at most that many pairs.
  ArrayList list = new ArrayList<>(Math.min(IterablesBase.collectionSizeOrDefault(iterable, 10), IterablesBase.collectionSizeOrDefault(other, 10)));
  // Stops at the shorter input, so [1, 2, 3] with [a, b] gives two pairs, (1, a) and (2, b).
  while (first.hasNext() && second.hasNext()) {
   list.add(TuplesKt.to(first.next(), second.next()));
  }
  return list;
 }
}
