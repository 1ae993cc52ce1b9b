/*
 * Static factories that return new, empty, mutable collections with inferred element types;
 * newArrayList and createList behave the same.
 */
package call.free.international.phone.callfree.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class CollectionFactory {
    public static <T> ArrayDeque<T> newArrayDeque() {
        return new ArrayDeque();
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList();
    }

    public static <T> ArrayList<T> createList() {
        return new ArrayList();
    }

    /**
     * Capacity only presizes the backing array; a negative value makes the ArrayList constructor
     * throw IllegalArgumentException.
     */
    public static <T> ArrayList<T> newArrayListWithCapacity(int capacity) {
        return new ArrayList(capacity);
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap();
    }
}
