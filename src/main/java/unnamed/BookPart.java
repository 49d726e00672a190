/*
 * Chapter segment that also serves as a Comparator ordering parts by ascending start.
 */
package unnamed;

import java.util.Comparator;

/**
 * One chapter of a TypeEntry (flags 131). key is the chapter title; parts order by start.
 */
public final class BookPart extends Segment implements Comparator {

    public BookPart() {
        flags = 131;
    }

    @Override
    public int compare(Object left, Object right) {
        int a = ((BookPart) left).start;
        int b = ((BookPart) right).start;
        // Compares instead of subtracting, so starts far apart cannot overflow the result.
        return a > b ? 1 : a < b ? -1 : 0;
    }
}
