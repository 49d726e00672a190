package unnamed;

import java.util.Comparator;

/**
 * Mode 0 orders by size, then by name. Mode 1 orders by name with DeviceUtils.compareVersions.
 * Mode 2 orders by last use, latest first. Any other mode treats all entries as equal.
 */
public final class RecordComparator implements Comparator<PathEntry2> {
   public static final RecordComparator bySize = new RecordComparator(0);
   public static final RecordComparator byName = new RecordComparator(1);
   public final int mode;

   public RecordComparator(int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(PathEntry2 first, PathEntry2 second) {
      int mode = this.mode;
      if(mode != 0) {
         if(mode == 1) {
            return DeviceUtils.compareVersions(first.key, second.key);
         }

         if(mode != 2) {
            return 0;
         }

         // most recently used first
         long lastUsed = first.lastUsed;
         long otherLastUsed = second.lastUsed;
         if(lastUsed > otherLastUsed) {
            return -1;
         }

         if(lastUsed >= otherLastUsed) {
            return 0;
         }
      } else {
         long size = first.size;
         long otherSize = second.size;
         if(size <= otherSize) {
            if(size < otherSize) {
               return -1;
            }

            return first.key.compareTo(second.key);
         }
      }

      // Reached when the first entry has the larger size in mode 0, or the earlier last use in mode 2.
      return 1;
   }
}
