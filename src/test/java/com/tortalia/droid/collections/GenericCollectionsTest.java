/*
 * Exercises the platform collection wrappers directly, reading their mCollection field from the
 * same package. The tests cover sorting by a comparator and by natural order, and how
 * ListBehaviorType picks the backing collection. They also check index operations on ordered sets,
 * deep cloning with content equality, GenericMap ordering and copies, and the SynchronizedList
 * view over a GenericList. Most lists are built through listOf, which adds the items one by one,
 * so set behaviour types collapse duplicates as they go.
 */
package com.tortalia.droid.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.collection.ListBehaviorType;
import com.tortalia.core.collection.MapBehaviorType;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.DescendingOrderComparator;
import com.velrodor.messenger.sync.dtos.MessageDTO;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class GenericCollectionsTest {

    /**
     * Adds items in argument order, so with a set type a repeated item is dropped at its second
     * occurrence.
     */
    private static <E> GenericList<E> listOf(ListBehaviorType type, E... items) {
        GenericList<E> list = new GenericList<E>(type);
        for (E item : items) {
            list.add(item);
        }
        return list;
    }

    private static ListBehaviorType type(int code) {
        return new ListBehaviorType(code);
    }

    private static MessageDTO message(long createdAt) {
        MessageDTO message = new MessageDTO();
        message.created_datetime = createdAt;
        return message;
    }

    @Test
    public void sortingKeepsTheComparatorsOwnOrderAndTheNaturalOrder() {
        // The real factory is placed in the static locator before any list is built or sorted.
        MobilePlatformFactoryLocator.setMobilePlatformFactory(new MobilePlatformFactory());
        // chat history: sorted newest first, the last message is the oldest one to page back from
        GenericList<MessageDTO> messages = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST),
                message(20), message(40), message(10), message(30));
        // Created times 20, 40, 10, 30 come out as 40, 30, 20, 10: the comparator puts the largest
        // created_datetime first.
        messages.sortBy(new DescendingOrderComparator());
        long[] order = new long[4];
        for (int i = 0; i < 4; i++) {
            order[i] = messages.get(i).created_datetime;
        }
        assertArrayEquals(new long[] {40, 30, 20, 10}, order);

        GenericList<String> keys = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST), "b", "c", "a");
        // true sorts ascending, giving b, c, a → a, b, c; false then reverses this to c, b, a.
        keys.sortByNaturalOrder(true);
        assertEquals(Arrays.asList("a", "b", "c"), keys.mCollection);
        keys.sortByNaturalOrder(false);
        assertEquals(Arrays.asList("c", "b", "a"), keys.mCollection);
    }

    @Test
    public void behaviourTypesChooseTheCollectionAndIndexesFollowIterationOrder() {
        GenericList<String> list = new GenericList<String>();
        // the DAOs read the default list's collection as an ArrayList
        assertTrue(list.mCollection instanceof ArrayList);

        // The second "x" is dropped, which leaves x, y, z in insertion order; get(1) is therefore
        // "y" and indexOf("z") is 2.
        GenericList<String> set = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_LINKED_HASHED_SET), "x", "y", "x", "z");
        assertEquals(3, set.size());
        assertEquals("y", set.get(1));
        assertEquals(2, set.indexOf("z"));
        // replace keeps the position in the ordered set: x, y, z becomes x, w, z rather than w
        // being appended.
        set.replace("w", 1);
        assertEquals(Arrays.asList("x", "w", "z"), new ArrayList<String>(set.mCollection));
        // insert at 0 shifts the others right, giving v, x, w, z, so remove(1) then returns "x".
        set.insert("v", 0);
        assertEquals(Arrays.asList("v", "x", "w", "z"), new ArrayList<String>(set.mCollection));
        assertEquals("x", set.remove(1));

        // The tree set orders 3, 1, 2 as 1, 2, 3. get(0) is 1, and an index past the end returns
        // null instead of throwing.
        GenericList<Integer> sorted = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_TREE_SET), 3, 1, 2);
        assertEquals(Integer.valueOf(1), sorted.get(0));
        assertNull(sorted.get(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deepCloneCopiesNestedListsAndEqualityComparesContents() {
        GenericList<String> inner = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST), "a");
        GenericList<GenericList<String>> outer = new GenericList<GenericList<String>>(
                type(ListBehaviorType.BEHAVIOR_TYPE_LINKED_LIST));
        outer.add(inner);

        // The clone keeps the LINKED_LIST behaviour type and holds a fresh copy of the inner list,
        // not the same instance.
        GenericList<GenericList<String>> clone = (GenericList<GenericList<String>>) outer.deepClone();
        assertEquals(ListBehaviorType.BEHAVIOR_TYPE_LINKED_LIST, clone.getListBehaviorType().behaviorType);
        assertNotSame(inner, clone.get(0));
        // Equality compares contents. Once "b" is added to the original inner list, the clone's
        // inner list still has one element and the outer lists no longer match.
        assertEquals(outer, clone);
        inner.add("b");
        assertEquals(1, clone.get(0).size());
        assertFalse(outer.equals(clone));
    }

    @Test
    public void mapsKeepTheirBehavioursOrderAndHandOutNewLists() {
        GenericMap<String, Integer> linked = new GenericMap<String, Integer>(
                new MapBehaviorType(MapBehaviorType.BEHAVIOR_TYPE_LINKED_HASHMAP));
        // A linked hash map keeps insertion order, so keys come back as c, a, b and values as 3,
        // 1, 2.
        linked.put("c", 3);
        linked.put("a", 1);
        linked.put("b", 2);
        assertEquals(Arrays.asList("c", "a", "b"), ((GenericList<String>) linked.getKeys()).mCollection);
        assertEquals(Arrays.asList(3, 1, 2), ((GenericList<Integer>) linked.getValues()).mCollection);

        GenericMap<String, Integer> tree = new GenericMap<String, Integer>(
                new MapBehaviorType(MapBehaviorType.BEHAVIOR_TYPE_TREE_MAP));
        // The tree map orders by key, so its first entry is a=1 even though c was inserted first.
        tree.putAll(linked);
        assertEquals("a", tree.entrySet().get(0).getKey());
        assertEquals(Integer.valueOf(1), tree.entrySet().get(0).getValue());

        // getValues hands out a separate list, so clearing it leaves the map at 3 entries.
        IGenericList<Integer> values = tree.getValues();
        values.clear();
        assertEquals(3, tree.size());
        tree.remove("a");
        assertFalse(tree.containsKey("a"));
        assertTrue(tree.containsValue(2));
    }

    @Test
    public void synchronizedListReplacesTheMatchingElementAndStopsWhenTold() {
        GenericList<String> backing = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST), "a", "b", "c");
        // The view wraps the backing list, so changes made through it show up in backing.
        ISynchronizedList<String> view = new SynchronizedList<String>(backing);
        // A distinct String equal to "b" shows that replace finds the element by equality and
        // stores this exact instance in place of the old one.
        String b = new String("b");
        view.replace(b);
        assertSame(b, backing.get(1));

        final StringBuilder seen = new StringBuilder();
        // The loop stops once the callback returns true: "a" returns false, "b" returns true, and
        // "c" is never visited.
        view.foreach(new ISynchronizedList.LoopItemCallback<String>() {
            @Override
            public boolean item(String s) {
                seen.append(s);
                return s.equals("b");
            }
        });
        assertEquals("ab", seen.toString());

        GenericList<String> other = listOf(type(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST), "z");
        // After setList the view writes to other (z, y), and the old backing list keeps its 3
        // elements.
        view.setList(other);
        view.add("y");
        assertEquals(2, other.size());
        assertEquals(3, backing.size());
    }
}
