/*
 * Growable list whose backing array is created by reflection with the given element class, so
 * elements and toArray results are real arrays of that type. size counts used slots and capacity
 * the array length; adds go through ensureCapacity, which may replace elements. The search and
 * sort helpers work on the first size slots and rely on the list being kept in comparator order,
 * with binarySearch returning an index or the complement of the insertion point.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

public final class ObjectList<T> {
    public int size;
    public final Class elementType;
    public Object[] elements;
    public int capacity;

    /**
     * With 0, elements stays null until the first add or insert allocates it.
     */
    public ObjectList(Class elementClass, int initialCapacity) {
        this.elementType = elementClass;
        if (initialCapacity != 0) {
            this.elements = (Object[])Array.newInstance(elementClass, initialCapacity);
            this.capacity = initialCapacity;
        }

    }

    public final void clear() {
        // Nulls the used slots so removed objects are not kept reachable; the array and capacity
        // are kept.
        if (this.elements != null) Arrays.fill(this.elements, 0, this.size, null);
        this.size = 0;
    }

    public final boolean contains(String target) {
        Object[] items = this.elements;
        int count = this.size;

        for (int i = 0; i < count; ++i) {
            // Uses each element's equals, not identity.
            if (items[i].equals(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reallocates to twice the needed size, at least 256: size 256 plus 1 gives capacity 514.
     * Returns the array to write into.
     */
    public final Object[] ensureCapacity(int additional) {
        int oldLen = this.size;
        int needed = oldLen + additional;
        int oldCap = this.capacity;
        Object[] arr = this.elements;
        if (needed > oldCap) {
            oldCap = needed << 1;
            if (oldCap < 256) {
                oldCap = 256;
            }

            arr = (Object[])Array.newInstance(this.elementType, oldCap);
            if (oldLen != 0) {
                System.arraycopy(this.elements, 0, arr, 0, oldLen);
            }

            this.capacity = oldCap;
            this.elements = arr;
        }

        return arr;
    }

    public final void insert(int index, Object item) {
        int oldLen = this.size;
        Object[] arr;
        if (oldLen < this.capacity) {
            arr = this.elements;
        } else {
            arr = this.ensureCapacity(1);
        }

        // Shifts slots index..size-1 one to the right; index must lie in 0..size.
        System.arraycopy(arr, index, arr, index + 1, oldLen - index);
        arr[index] = item;
        this.size = oldLen + 1;
    }

    public final void add(Object item) {
        int oldLen = this.size;
        Object[] arr;
        if (oldLen < this.capacity) {
            arr = this.elements;
        } else {
            arr = this.ensureCapacity(1);
        }

        arr[oldLen] = item;
        this.size = oldLen + 1;
    }

    public final void addAll(Object[] source, int offset, int count) {
        if (count != 0) {
            Object[] arr = this.ensureCapacity(count);
            int oldLen = this.size;
            System.arraycopy(source, offset, arr, oldLen, count);
            this.size = oldLen + count;
        }

    }

    public final void removeAt(int index) {
        Object[] arr = this.elements;
        int newLen = this.size - 1;
        // Shifts the tail left over index and clears the freed last slot.
        System.arraycopy(arr, index + 1, arr, index, newLen - index);
        arr[newLen] = null;
        this.size = newLen;
    }

    // The first element doubles as the comparator
    public final void sortUsingHead() {
        Comparator cmp = (Comparator)this.elements[0];
        Arrays.sort(this.elements, 0, this.size, cmp);
    }

    public final void removeElement(Object item, Comparator comparator) {
        // Holds the list's monitor across both the search and the removal.
        synchronized (this) {
            int idx = this.search(item, comparator);
            if (idx >= 0) {
                this.removeAt(idx);
            }
        }
    }

    public final Object[] toArray() {
        int oldLen = this.size;
        // Copies into a new array of elementType sized exactly to size.
        Object[] arr = (Object[])Array.newInstance(this.elementType, oldLen);
        System.arraycopy(this.elements, 0, arr, 0, oldLen);
        return arr;
    }

    /**
     * Halves [low, high], comparing items[mid] with key in that argument order. With items 2, 5, 9
     * and key 6, mid 1 gives low 2, mid 2 gives high 1, and the result is ~2 = -3, meaning
     * insertion point 2. The >>> keeps mid non-negative even if low + high overflows.
     */
    public static int binarySearch(Object[] items, int count, Object key, Comparator comparator) {
        int high = count - 1;
        int low = 0;

        while (low <= high) {
            int mid = low + high >>> 1;
            int cmp = comparator.compare(items[mid], key);
            if (cmp < 0) {
                low = mid + 1;
            } else {
                if (cmp <= 0) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        return ~low;
    }

    public final int search(Object key, Comparator comparator) {
        return binarySearch(this.elements, this.size, key, comparator);
    }

    public final void sort(Comparator comparator) {
        Arrays.sort(this.elements, 0, this.size, comparator);
    }
}
