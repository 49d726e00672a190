/*
 * Plain mutable container with three object slots, two ints and a long.
 */
package unnamed;

public final class Holder {
   public Object first;
   public Object second;
   public Object third;
   public int firstInt;
   public int secondInt;
   public long longValue;
}
