package util.collections;

abstract class MapsBase {
 // Class is only used statically; base of the map helpers.
}
