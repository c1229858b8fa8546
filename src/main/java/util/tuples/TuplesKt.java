/*
 * Static helper that wraps two values in a new Pair.
 */
package util.tuples;

public final class TuplesKt {
 // Class is only used statically.

 private TuplesKt() {
 }

 public static Pair to(Object first, Object second) {
  return new Pair(first, second);
 }
}
