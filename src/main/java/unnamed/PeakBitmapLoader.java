/*
 * Loads small cover bitmaps for a batch of navigation items, on a background watchdog thread that
 * the constructor starts. A chapter or directory item without a live cover gets one decoded and
 * scaled to a square of 52 density units. The cover is kept through a weak reference in parentRef
 * and announced to the main handler as message 31. Directory covers also pass through a shared
 * cache of up to 64 entries, which is itself held weakly so it can be collected when unused. The
 * batch stops early once MetadataLoader's generation differs from the one given.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Process;

import java.lang.ref.WeakReference;

public final class PeakBitmapLoader extends WatchdogThread {
    /**
     * Holds the cover cache array weakly. When the array has been collected, execute starts a new
     * empty one.
     */
    public static WeakReference bitmapCache;

    public final NavItem[] items;
    public final int generation;

    public PeakBitmapLoader(NavItem[] stack, int gen) {
        threadPriority = Process.THREAD_PRIORITY_BACKGROUND;
        items = stack;
        generation = gen;
        start();
    }

    @Override
    public final void execute() {
        TextBuilder tb = new TextBuilder(256);
        ExtensionComparator scratchBuffer = new ExtensionComparator();
        Matrix matrix = new Matrix();
        ByteWriter ds = new ByteWriter(8192, 0);

        NativeBufferInputStream nis = new NativeBufferInputStream();

        // This is the box side in pixels, truncated to int, so a density of 2.0 gives 104.
        int boxWidth = (int)(52 * TouchableGroup.density);
        DirectoryScanner[] cacheList = (DirectoryScanner[])DeviceUtils.getReferent(bitmapCache);
        if(cacheList == null) {
            cacheList = new DirectoryScanner[64];
            bitmapCache = new WeakReference(cacheList);
        }

        for(NavItem e : items) {
            // Item type in the low four bits
            int flags = e.flags & 0xf;
            if(flags == 0) {
                Chapter et = (Chapter)e;
                if (DeviceUtils.getReferent(et.parentRef) != null) {
                    // Already loaded
                    continue;
                }
                String path = et.path;

                Bitmap bitmap;
                AssetLocation af = null;
                // A folder chapter looks for a cover file in its directory, while any other
                // chapter resolves its own path.
                if (et instanceof Folder) {
                    af = DirectoryScanner.findCover(path, tb, scratchBuffer, ds);
                } else {
                    af = AssetLocation.resolve(ds, path);
                }
                if (af != null) {
                    bitmap = DeviceUtils.decodeSampled(af, boxWidth, boxWidth, nis);
                } else {
                    bitmap = null;
                }
                if (bitmap != null) {
                    bitmap = DeleteOrLoadTask.scaleBitmap(bitmap, true, boxWidth, boxWidth, matrix);
                    et.parentRef = new WeakReference(bitmap);

                    MainMessageHandler.postWithArg(31, et);
                }
            } else if(flags == 2) {
                DirectoryScanner cat = (DirectoryScanner)e;
                if (DeviceUtils.getReferent(cat.parentRef) != null) {
                    // Already loaded
                    continue;
                }

                int freeSlot;
                DirectoryScanner existing;
                // Look up if cover was already cached
                synchronized(cacheList) {
                    freeSlot = 0;
                    existing = null;
                    // Slots are filled from the front, so the search stops at the first empty
                    // slot. Afterwards freeSlot is the matching index, the first empty index, or
                    // 64 when the cache is full with no match.
                    for (; freeSlot < 64; freeSlot++) {
                        DirectoryScanner ce = cacheList[freeSlot];
                        if (ce == null) {
                            break;
                        }
                        if (ce.path.equals(cat.path)) {
                            existing = ce;
                            break;
                        }
                    }
                }

                // A cached entry with a null parentRef stands for a directory already searched, so
                // it is not searched again. An entry whose bitmap was collected falls to the else
                // branch and is loaded again.
                if(existing != null && (existing.parentRef == null || DeviceUtils.getReferent(existing.parentRef) != null)) {
                    // Reuse the cached cover
                    Bitmap bmp = (Bitmap)DeviceUtils.getReferent(existing.parentRef);
                    if (bmp != null) {
                        cat.parentRef = new WeakReference(bmp);
                        MainMessageHandler.postWithArg(31, cat);
                    }
                } else {
                    AssetLocation af = DirectoryScanner.findCover(cat.path, tb, scratchBuffer, ds);

                    Bitmap bitmap;
                    if(af != null) {
                        bitmap = DeviceUtils.decodeSampled(af, boxWidth, boxWidth, nis);
                    } else {
                        bitmap = null;
                    }

                    if(bitmap != null) {
                        bitmap = DeleteOrLoadTask.scaleBitmap(bitmap, true, boxWidth, boxWidth, matrix);
                        cat.parentRef = new WeakReference(bitmap);

                        MainMessageHandler.postWithArg(31, cat);
                    }

                    // Add to cover cache
                    synchronized(cacheList) {
                        // After a reload of a matched entry, freeSlot is that entry's index, so
                        // the entry is replaced in place. With a full cache and no match, the
                        // array shifts left, dropping slot 0, and the item goes to slot 63. The
                        // item is stored even when no cover was found.
                        if(freeSlot == 64) {
                            // Discard oldest item in the array
                            System.arraycopy(cacheList, 1, cacheList, 0, 63);
                            freeSlot--;
                        }
                        cacheList[freeSlot] = cat;
                    }
                }
            }

            int currentGeneration;
            // The generation is read under MetadataLoader's class lock. Items left by continue
            // because they are already loaded skip this check.
            synchronized(MetadataLoader.class) {
                currentGeneration = MetadataLoader.instance.generation;
            }
            // Stop once a newer generation has been started
            if(currentGeneration != generation) {
                break;
            }
        }
    }
}
