package unnamed;

/**
 * Generic holder of untyped slots; no field has a fixed meaning here.
 */
public final class Holder {
   public Object obj1;
   public Object obj2;
   public Object obj3;
   public int int1;
   public int int2;
   public long longVal;
}
