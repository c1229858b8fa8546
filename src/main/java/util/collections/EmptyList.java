/*
 * One read-only list with no elements. AbstractList supplies equals, hashCode and iteration on top
 * of size and get, so writes throw UnsupportedOperationException.
 */
package util.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The shared immutable empty list; equal to every other empty list.
 */
final class EmptyList extends AbstractList implements RandomAccess, Serializable {

 static final EmptyList INSTANCE = new EmptyList();

 private EmptyList() {
 }

 @Override
 public int size() {
  return 0;
 }

 @Override
 public Object get(int index) {
  // Every index fails, including 0.
  throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
 }

 /**
  * Deserialization gives back the shared INSTANCE, so there is still only one EmptyList.
  */
 private Object readResolve() {
  return INSTANCE;
 }
}
