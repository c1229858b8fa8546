/*
 * Holds two values of any type, compared and hashed by value. Nulls are allowed, and the order of
 * the two matters.
 */
package util.tuples;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values; equal when both values are equal.
 */
public final class Pair implements Serializable {

    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        // Objects.equals allows nulls, so two Pairs of (null, null) are equal.
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Depends on the order. For example, ("a", "b") gives 97 * 31 + 98 = 3105, while ("b",
        // "a") gives 3135.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        // For example, "(a, b)". A null value prints as "null".
        return "(" + first + ", " + second + ")";
    }
}
