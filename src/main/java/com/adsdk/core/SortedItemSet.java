/*
 * A Set that keeps items in an ArrayList ordered by compareTo for index access and in a HashSet
 * for membership, and every mutator updates both. add rejects items the hash set holds, appends
 * items larger than the last one and otherwise inserts at the binary-search position. contains and
 * containsAll use only the hash set, while iteration, indexing and toArray follow list order. The
 * two views agree only if compareTo is consistent with equals and hashCode.
 */
package com.adsdk.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.RandomAccess;
import java.util.Set;

/**
 * A set that keeps its items in a sorted list, backed by a hash set for lookups.
 */

public class SortedItemSet<T extends Comparable<? super T>> implements RandomAccess, Set<T> {
    public final ArrayList<T> sortedItems = new ArrayList<>();

    public final HashSet<T> itemSet = new HashSet<>();

    @Override
    public boolean add(T object) {
        if (contains(object)) {
            return false;
        }

        // isEmpty is checked first so last() never reads an empty list. With [2,5,9], 12 is
        // appended, while 7 gets binarySearch result -3 and insertion point 2, giving [2,5,7,9].
        if (isEmpty() || object.compareTo(last()) > 0) {
            sortedItems.add(object);
        } else {
            int firstIndex = findFirstIndex(object);
            sortedItems.add(firstIndex, object);
        }

        // contains was false above, so this adds to the hash set and returns true.
        return itemSet.add(object);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> collection) {
        boolean mod = false;
        for (T t : collection) {
            // add runs before ||, so every element is tried even after mod is true.
            if (add(t)||mod) {
                mod = true;
            }
        }
        return mod;
    }

    public T getAt(int index) {
        return sortedItems.get(index);
    }

    public int findFirstIndex(T key) {
        int index = Collections.binarySearch(sortedItems, key);
        // ~index equals -index-1, which turns a negative binarySearch result into the insertion
        // point.
        if (index < 0) {
            return ~index;
        }

        T item = getAt(index);

        // The walk compares references with == and moves left past entries identical to the found
        // one; for 5 in [2,5,9] it stops at 0 and returns 1.
        while (index >= 0) {
            if (item == getAt(index)) {
                --index;
            } else {
                break;
            }
        }

        return index + 1;
    }

    @Override
    public void clear() {
        sortedItems.clear();
        itemSet.clear();
    }

    @Override
    public boolean contains(@Nullable Object o) {
        return itemSet.contains(o);
    }


    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return itemSet.containsAll(collection);
    }

    public int findEndIndex(T key) {
        int index = Collections.binarySearch(sortedItems, key);
        if (index < 0) {
            // insertion point
            return ~index;
        }

        T item = getAt(index);

        // For 5 in [2,5,9] the walk moves past index 1 and returns 2, one past the found entry.
        while (index < this.size()) {
            if (item == getAt(index)) {
                index += 1;
            } else {
                break;
            }
        }

        return index;
    }

    @Override
    public boolean isEmpty() {
        return sortedItems.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // The wrapper lets remove also drop the last returned item from the hash set, keeping both
        // collections in step.
        final Iterator<T> it = sortedItems.iterator();
        return new Iterator<T>() {
            private T current;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                current = it.next();
                return current;
            }

            @Override
            public void remove() {
                it.remove();
                itemSet.remove(current);
            }
        };
    }

    public T last() {
        return sortedItems.get(this.size() - 1);
    }

    @Override
    public boolean remove(@Nullable Object o) {
        // index is -1 for null and for anything itemSet lacks, and both collections are
        // then left untouched.
        int index = contains(o) ? sortedItems.indexOf(o) : -1;
        if (index == -1) {
            return false;
        }

        sortedItems.remove(index);
        return itemSet.remove(o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        boolean intialRemove = false;
        for (Object object : collection) {
            // remove runs before ||, so every element is tried even after one succeeds.
            if (remove(object)||intialRemove) {
                intialRemove = true;
            }
        }

        return intialRemove;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> objects) {
        boolean removed = false;
        // Walking from the end keeps the indexes of unvisited items stable as items are removed.
        for (int i = this.size() - 1; i >= 0; i--) {
            T item = sortedItems.get(i);
            if (!objects.contains(item)) {
                sortedItems.remove(i);
                itemSet.remove(item);
                removed = true;
            }
        }

        return removed;
    }

    @Override
    public int size() {
        return sortedItems.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return sortedItems.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(@NonNull T1[] ts) {
        return sortedItems.toArray(ts);
    }

    public int indexOf(@Nullable T object) {
        if (object == null) {
            return -1;
        }

        if (contains(object)) {
            return findFirstIndex(object);
        }

        return -1;
    }

    public void replaceAt(int index, T replacement) {
        // Neither order nor uniqueness is checked here, so the replacement must fit the sort
        // position and must not already be in the set.
        T itemAt = sortedItems.get(index);
        itemSet.remove(itemAt);
        sortedItems.set(index, replacement);
        itemSet.add(replacement);
    }

    public T removeAt(int index) {
        // An invalid index throws from the list before the hash set is touched.
        T itemAt = sortedItems.remove(index);
        itemSet.remove(itemAt);
        return itemAt;
    }
}
