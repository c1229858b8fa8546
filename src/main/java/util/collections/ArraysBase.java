/*
 * An empty abstract base that cannot be instantiated and adds no members.
 */
package util.collections;

abstract class ArraysBase {
 // Class is only used statically; base of the array helpers.
}
