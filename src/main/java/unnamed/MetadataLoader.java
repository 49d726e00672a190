/*
 * Fills in durations and chapter lists for list items on its handler thread. Message 0 starts
 * AudioPlayer, PlaybackController and TonePlayer and creates the helpers the other messages use.
 * Message 1 walks a batch of navigation items and stops once nextGeneration has moved past the
 * batch's arg1. Message 3 updates file entries and re-posts itself when other batches wait.
 * updateItem first tries probeTrack to turn a file into a chapter package, otherwise reads the
 * duration through getDurationMs, and reports results to the main thread.
 */
package unnamed;

import android.os.Message;
import android.os.SystemClock;
import android.system.Os;

import n.N;

import java.util.Arrays;

/**
 * Loads track durations and chapter lists for list items.
 */
public final class MetadataLoader
        extends LooperHandler
{
    public static MetadataLoader instance;

    /**
     * These three are created by message 0, so updateItem needs that message handled first.
     */
    public ExtensionComparator extensions;
    public byte[] scratchBuffer;
    public ByteWriter tempPool;

    /**
     * Raised by nextGeneration under the class lock, and compared against arg1 while a message 1
     * runs.
     */
    public int generation;

    public MetadataLoader() throws InterruptedException {
        super(0);
        // Message 0 is the first message sent, so its setup comes before anything posted later.
        sendNow(0, 0, 0, null);
    }

    /**
     * A static synchronized method, so it uses the same class lock that message 1 takes to read
     * the value.
     */
    public static synchronized int nextGeneration() {
        return ++instance.generation;
    }

    /**
     * Recent entries and path entries keep key, label or path and size in different fields, and
     * one body serves both. Extensions of type 8 and above get a chapter probe until flag 8 is
     * set. When the package is already known, or a probe finds one, it returns without setting
     * flag 8; a found package goes to the main thread as message 12 or 13.
     */
    public final void updateItem(NavItem item, boolean isRecent) {
        PathEntry2 menuEntry = null;
        RecentEntry rpEntry;
        String path;
        String pathSpec;
        long fileSize;

        if (isRecent) {
            rpEntry = (RecentEntry) item;
            path = rpEntry.key;
            pathSpec = rpEntry.label;
            fileSize = rpEntry.size;
        } else {
            menuEntry = (PathEntry2) item;
            path = menuEntry.key;
            pathSpec = menuEntry.path;
            fileSize = menuEntry.size;
            rpEntry = null;
        }

        int type = extensions.indexOfMediaExtension(path);
        int flags = isRecent ? rpEntry.state : menuEntry.state;
        // Try to read a chapter list first, unless this was done before.
        if (type >= 8 && !DeviceUtils.hasFlag(flags, 8)) {
            if (TypeEntry.find(fileSize, path) != null) {
                return;
            }
            TypeEntry existPkg = probeTrack(type, pathSpec, fileSize, scratchBuffer, tempPool);
            if (existPkg != null) {
                MainMessageHandler.postMessage(isRecent ? 12 : 13, new Object[] { item, existPkg });
                return;
            }
        }

        int dur;
        if (isRecent) {
            rpEntry.state = flags | 8;
            dur = rpEntry.length;
        } else {
            menuEntry.state = flags | 8;
            dur = menuEntry.length;
        }
        // Only a zero length leads to a duration read.
        if (dur != 0) {
            return;
        }
        dur = getDurationMs(pathSpec, path, fileSize, tempPool);
        // The length is stored only while bit 0x20 is clear, but message 19 is posted for any
        // positive duration, and recent entries are re-inserted.
        if (dur > 0) {
            if (isRecent) {
                if ((rpEntry.state & 0x20) == 0) {
                    rpEntry.length = dur;
                }
                RecentEntry.insert(rpEntry);
            } else if ((menuEntry.state & 0x20) == 0) {
                menuEntry.length = dur;
            }
            MainMessageHandler.postWithArg(19, item);
        }
    }

    /**
     * Prefers the length cached in a recent entry with the same size and path; a null path skips
     * that lookup, as probeTrack does. Returns 0 when the file cannot be opened, otherwise the
     * native result.
     */
    public static int getDurationMs(String pathSpec, String path, long fileSize, ByteWriter offsets) {
        if (path != null) {
            RecentEntry rpEntry = RecentEntry.find(fileSize, path);
            int ms = rpEntry != null ? rpEntry.length : 0;
            if (ms != 0) {
                return ms;
            }
        }
        FileHandle file = FileHandle.open(offsets, pathSpec);
        if (file == null) {
            return 0;
        }
        return N.ffmpeg_get_file_dur_ms(file.fd, file.size);
    }

    /**
     * Returns null on any failure. Once the reader exists, its fd is closed whether or not frames
     * were read.
     */
    public static TypeEntry probeTrack(int type, String path, long fileSize, byte[] buffer, ByteWriter offsets) {
        // Open input file.
        MediaReader track;
        try {
            track = MediaReader.createReader(path, type, buffer);
            if (track == null) {
                return null;
            }
        } catch (Throwable ex) {
            return null;
        }
        BookPart[] items = null;
        try {
            try {
                items = track.getFrames();
            } catch (Throwable ex) {}
            FileBlockReader file = track.source;
            try {
                Os.close(file.fd);
            } catch (Throwable ex) {}

            if (items == null) {
                return null;
            }
            TypeEntry pkg = new TypeEntry(path);
            int dur = getDurationMs(path, null, fileSize, offsets);
            if (dur <= 0) {
                return null;
            }

            // The first item serves as the comparator for the sort.
            Arrays.sort(items, 0, items.length, items[0]);

            // Compute each chapter's duration from the starting offsets.
            items[0].start = 0;
            int last = items.length - 1;
            int u = 0;
            while (u < last) {
                BookPart prev = items[u];
                if (prev.key.length() > 512) {
                    return null;
                }
                u++;
                prev.length = items[u].start - prev.start;
            }

            Segment lastItem = items[last];
            int start = lastItem.start;
            // A last start beyond the whole duration rejects the list.
            if (dur < start) {
                return null;
            }
            lastItem.length = dur - start;

            // At least two chapters must be 2 seconds or longer.
            boolean enoughLong = false;
            int longCount = 0;
            for (u = 0; u < items.length; ++u) {
                if (items[u].length >= 2000 && ++longCount == 2) {
                    enoughLong = true;
                    break;
                }
            }
            if (!enoughLong) {
                return null;
            }

            pkg.size = fileSize;
            pkg.length = dur;
            for (u = 0; u < items.length; ++u) {
                items[u].chapter = pkg;
            }
            pkg.items = items;
            return pkg;
        } catch (Throwable ex) {
            return null;
        }
    }

    @Override
    public final void dispatchMessage(Message msg) {
        Object arr = msg.obj;
        switch (msg.what) {
            case 0:
                AudioPlayer.instance.start();
                PlaybackController.instance.start();
                TonePlayer.instance.start();

                extensions = new ExtensionComparator();
                scratchBuffer = new byte[0x1800];
                tempPool = new ByteWriter(0x20, 0);
                break;
            case 1: {
                int gen0 = msg.arg1;
                NavItem[] items = (NavItem[]) arr;
                // This starts true when flag 7 is clear. So a PeakBitmapLoader is created only
                // with flag 7 set, at most once per batch, for the first item whose low 4 bits are
                // 0 or 2.
                boolean loaderStarted = !FlagOption.isFlagSet(7);

                for (NavItem item : items) {
                    int flags = item.flags;
                    if (!loaderStarted) {
                        int category = flags & 0xf;
                        if (category == 0 || category == 2) {
                            new PeakBitmapLoader(items, gen0);
                            loaderStarted = true;
                        }
                    }

                    // Flags exactly 5 mark a recent entry, as loadData sets them, and bit 64 marks
                    // a path entry. Other items are skipped without the generation check.
                    if (flags == 5) {
                        updateItem(item, true);
                    }
                    else if (DeviceUtils.hasFlag(flags, 64)) {
                        updateItem(item, false);
                    }
                    else {
                        continue;
                    }

                    int current;
                    synchronized (MetadataLoader.class) {
                        current = instance.generation;
                    }
                    // Stop when a newer request has been made.
                    if (gen0 != current) {
                        return;
                    }
                }
                break;
            }
            case 3: {
                Object[] batch = (Object[]) arr;
                PathEntry2[] entries = (PathEntry2[]) batch[1];
                long ms = SystemClock.elapsedRealtime();
                for (PathEntry2 entry : entries) {
                    // Requeue after a second if more requests are waiting.
                    if (DeviceUtils.isExpired(1_000, ms) && hasMessages(3)) {
                        sendNow(3, 0, 0, batch);
                        return;
                    }
                    int dur = entry.length;
                    updateItem(entry, false);
                    // A changed length is posted to the main thread and recorded as a new recent
                    // entry.
                    if (entry.length != dur) {
                        MainMessageHandler.postMessage(19, batch);
                        RecentEntry.insert(new RecentEntry(entry));
                    }
                }
                break;
            }
            default:
        }
    }
}
