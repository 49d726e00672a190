/*
 * Growable int list with a fixed maximum size. push appends, and once the maximum is reached it
 * drops the oldest values; remove deletes the first match by moving the later values down.
 */
package unnamed;

public final class IntQueue {
	public int[] data;
	public int size;
	public final int capacity;

	public IntQueue(int initialCapacity, int maxCapacity) {
		data = new int[initialCapacity];
		this.capacity = maxCapacity;
	}

	public void push(int element) {
		int   size = this.size, len = data.length;
		int[] array = data;
		int   nextSize = size + 1;
		if (nextSize > len) {
			int oldCapacity = len, maxCapacity = capacity;
			int newCapacity;
			// When full at the maximum, the oldest values are shifted out. With a maximum of 4
			// holding [1,2,3,4], pushing 5 drops 1 value, moves 3 values down and stores 5, giving
			// [2,3,4,5].
			if (nextSize > maxCapacity) {
				newCapacity = maxCapacity;
				// Drop the oldest elements to stay within the maximum capacity
				final int[] newArray = oldCapacity == newCapacity ? array : new int[newCapacity];
				oldCapacity = nextSize - maxCapacity;
				if ((size -= oldCapacity) > 0)
					System.arraycopy(array, oldCapacity, newArray, 0, size);
				this.size = size;
				array = newArray;
			} else {
				// Below the maximum the array doubles the size it needs, capped at the maximum.
				// With a maximum of 10, pushing a 4th value into a full array of 3 allocates 8
				// slots.
				newCapacity = nextSize << 1;
				if (newCapacity > maxCapacity) newCapacity = maxCapacity;
				int[] newArray = new int[newCapacity];
				System.arraycopy(array, 0, newArray, 0, size);
				array = newArray;
			}
			data = array;
		}
		array[this.size++] = element;
	}

	public void remove(int element) {
		int[] array = data;
		for (int i = 0, size = this.size; i < size; ++i)
			if (array[i] == element) {
				// element is reused here to hold the number of values after i that have to move
				// down.
				element = size - i - 1;
				System.arraycopy(array, i + 1, array, i, element);
				this.size = size - 1;
				return;
			}
	}
}
