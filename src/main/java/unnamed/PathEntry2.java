package unnamed;

/**
 * Registry entries must stay ordered by RecordComparator.bySize for the binary search in lookup.
 * lookupKey and sortKey are shared probe objects that each search overwrites.
 */
public final class PathEntry2 extends Segment {
   public static final ObjectList registry = new ObjectList(PathEntry2.class, 0);
   public static final PathEntry2 lookupKey = new PathEntry2();
   public static final PathEntry2 sortKey = new PathEntry2();
   public long size;
   public String path;
   public volatile long lastUsed;
   public volatile int state;
   public String title;

   public PathEntry2(long size, String name) {
      this.key = name;
      this.size = size;
      this.flags = 67;
   }

   public PathEntry2() {
   }

   @Override
   public final String getLabel() {
      return this.path;
   }

   @Override
   public final long getLastUsed() {
      return this.lastUsed;
   }

   @Override
   public final boolean isFinished() {
      return (this.state & 0x20) != 0;
   }

   public static void write(ByteStream out) {
      ObjectList list = registry;
      int count = list.size;
      // trim the registry to the most recently used entries, then restore size order
      if(count > 1050) {
         list.sort(ReverseLongComparator.instance);
         list.size = 1024;
         list.sort(RecordComparator.bySize);
         count = 1024;
      }

      // Layout is a varint 0, then the count, then per entry: name bytes, size, offset, length,
      // lastUsed, writeExtra's data and state. A reader must use this order.
      out.writeVarInt(0);
      out.writeVarInt(count);
      PathEntry2[] entries = (PathEntry2[])list.elements;

      for(int index = 0; index < count; ++index) {
         PathEntry2 entry = entries[index];
         byte[] encoded = entry.encoded;
         if(encoded == null) {
            // The encoded name is cached on the entry and reused by later writes.
            encoded = entry.key.getBytes();
            entry.encoded = encoded;
         }

         TextBuilder.checkWellFormed(entry.key);
         out.writeByteArray(encoded);
         out.writeVarLong(entry.size);
         out.writeVarInt(entry.offset);
         out.writeVarInt(entry.length);
         out.writeVarLong(entry.lastUsed);
         entry.writeExtra(out);
         out.writeVarInt(entry.state);
      }
   }

   public static PathEntry2 find(PathEntry2[] entries, String name, long size) {
      // entries must be sorted by byName, which compares names only, so the size set on the shared
      // key does not affect the match. Returns null when the name is absent.
      PathEntry2 key = sortKey;
      key.key = name;
      key.size = size;
      int index = ObjectList.binarySearch(entries, entries.length, key, RecordComparator.byName);
      if(index < 0) {
         return null;
      }
      return entries[index];
   }

   public static PathEntry2 lookup(long size, String name) {
      ObjectList list = registry;
      // The lock also guards lookupKey, which every lookup overwrites.
      synchronized(list) {
         PathEntry2 key = lookupKey;
         key.key = name;
         key.size = size;
         int index = list.search(key, RecordComparator.bySize);
         return index >= 0 ? (PathEntry2)list.elements[index] : null;
      }
   }

   @Override
   public final String getTitle() {
      String title = this.title;
      if(title != null) {
         return title;
      }

      String name = this.key;
      // Computed once and cached: "a.b.c" gives "a.b". A name without '.' makes substring throw.
      return this.title = name.substring(0, name.lastIndexOf('.'));
   }

   @Override
   public final void describe() {
      TextBuilder text = TextBuilder.smallBuilder;
      super.describe();
      text.appendString(", ");
      text.appendScaledNumber(this.size);
   }
}
