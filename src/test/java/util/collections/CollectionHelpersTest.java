package util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;

import util.tuples.Pair;

public class CollectionHelpersTest {

    /** An iterable that is not a collection, so the helpers cannot ask its size. */
    private static Iterable<Object> iterable(Object... items) {
        return () -> Arrays.asList(items).iterator();
    }

    @Test
    public void arraysKtFiltersPicksSingleAndViewsArrays() {
        assertEquals(Arrays.asList("a", "b"), ArraysKt.filterNotNull(new Object[] {null, "a", null, "b"}));
        Collection<Object> destination = new ArrayList<>(Collections.singletonList("x"));
        assertSame(destination, ArraysKt.filterNotNullTo(new Object[] {"y", null, "z"}, destination));
        assertEquals(Arrays.asList("x", "y", "z"), destination);

        assertEquals('q', ArraysKt.single(new char[] {'q'}));
        try {
            ArraysKt.single(new char[0]);
            fail();
        } catch (NoSuchElementException expected) {
        }
        try {
            ArraysKt.single(new char[] {'a', 'b'});
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("only", ArraysKt.singleOrNull(new Object[] {"only"}));
        assertNull(ArraysKt.singleOrNull(new Object[0]));
        assertNull(ArraysKt.singleOrNull(new Object[] {"a", "b"}));

        Object[] array = {"a", "b"};
        List view = ArraysKt.asList(array);
        view.set(0, "c");
        assertEquals("c", array[0]);
    }

    @Test
    public void listsAreReducedByTheirSize() {
        assertSame(EmptyList.INSTANCE, CollectionsKt.listOf());
        assertEquals(Arrays.asList(1, 2), CollectionsKt.listOf(1, 2));

        List many = new ArrayList<>(Arrays.asList(1, 2));
        assertSame(many, CollectionsKt.optimizeReadOnlyList(many));
        assertSame(EmptyList.INSTANCE, CollectionsKt.optimizeReadOnlyList(new ArrayList<>()));
        assertEquals(Collections.singletonList(1), CollectionsKt.optimizeReadOnlyList(new ArrayList<>(many.subList(0, 1))));

        assertSame(EmptyList.INSTANCE, IterablesKt.toList(new HashSet<>()));
        assertEquals(Collections.singletonList("s"), IterablesKt.toList(new HashSet<>(Collections.singleton("s"))));
        assertEquals(Collections.singletonList("l"), IterablesKt.toList(new ArrayList<>(Collections.singletonList("l"))));
        List copy = IterablesKt.toList(many);
        assertEquals(many, copy);
        assertNotSame(many, copy);
        assertSame(EmptyList.INSTANCE, IterablesKt.toList(iterable()));
        assertEquals(Collections.singletonList("i"), IterablesKt.toList(iterable("i")));
        assertEquals(Arrays.asList("i", "j"), IterablesKt.toList(iterable("i", "j")));

        List mutable = IterablesKt.toMutableList(many);
        assertNotSame(many, mutable);
        mutable.add(3);
        assertEquals(2, many.size());

        assertEquals(3, IterablesBase.collectionSizeOrDefault(new ArrayDeque<>(Arrays.asList(1, 2, 3)), 10));
        assertEquals(10, IterablesBase.collectionSizeOrDefault(iterable(1, 2, 3), 10));
    }

    @Test
    public void setsKeepFirstSeenOrderWithoutDuplicates() {
        assertEquals(Collections.emptySet(), IterablesKt.toSet(new ArrayList<>()));
        assertEquals(Collections.singleton("a"), IterablesKt.toSet(Collections.singletonList("a")));
        Set set = IterablesKt.toSet(Arrays.asList("b", "a", "b", "c"));
        assertEquals(Arrays.asList("b", "a", "c"), new ArrayList<>(set));
        assertEquals(Collections.emptySet(), IterablesKt.toSet(iterable()));
        assertEquals(Collections.singleton("x"), IterablesKt.toSet(iterable("x", "x")));
        assertEquals(Arrays.asList("y", "x"), new ArrayList<>(IterablesKt.toSet(iterable("y", "x", "y"))));

        Set many = new LinkedHashSet<>(Arrays.asList(1, 2));
        assertSame(many, SetsUtilKt.optimizeReadOnlySet(many));
        assertEquals(Collections.singleton(1), SetsUtilKt.optimizeReadOnlySet(new HashSet<>(Collections.singleton(1))));
        assertEquals(Collections.emptySet(), SetsUtilKt.optimizeReadOnlySet(new HashSet<>()));
    }

    @Test
    public void zipStopsAtTheShorterInput() {
        assertEquals(Arrays.asList(new Pair(1, "a"), new Pair(2, "b"), new Pair(3, "c")),
                IterablesKt.zip(Arrays.asList(1, 2, 3), iterable("a", "b", "c", "d", "e")));
        assertEquals(Arrays.asList(new Pair("a", 1)), IterablesKt.zip(iterable("a"), Arrays.asList(1, 2)));
        assertTrue(IterablesKt.zip(new ArrayList<>(), Arrays.asList(1)).isEmpty());
    }

    @Test
    public void mapsAreSizedAndReducedToOneEntry() {
        assertEquals(-1, MapsKt.mapCapacity(-1));
        assertEquals(1, MapsKt.mapCapacity(0));
        assertEquals(3, MapsKt.mapCapacity(2));
        assertEquals(5, MapsKt.mapCapacity(3));
        assertEquals(Integer.MAX_VALUE, MapsKt.mapCapacity(1 << 30));

        assertEquals(Collections.singletonMap("k", "v"), MapsKt.mapOfPair(new Pair("k", "v")));
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("first", 1);
        map.put("second", 2);
        assertEquals(Collections.singletonMap("first", 1), MapsKt.toSingletonMap(map));
        try {
            MapsKt.toSingletonMap(new LinkedHashMap<>());
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
