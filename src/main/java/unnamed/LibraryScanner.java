/*
 * Finds the track that should play after a given chapter, on a watchdog thread that the
 * constructor starts. execute walks up from the chapter's path one directory at a time and asks
 * findTrack for the first playable entry after the name it came from. findTrack sorts each level's
 * entries, turns them into directory and track items, and descends into subdirectories depth
 * first. The first hit is posted to the main handler as message 18 together with the session, and
 * reaching the root posts nothing. The scan aborts by exception when the watchdog expires or
 * another session becomes current.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;

public final class LibraryScanner extends WatchdogThread {
    public final PlaybackSession session;
    public final Chapter scanRequest;
    public byte[] readBuffer;
    public ByteWriter cacheBuffer;

    public LibraryScanner(PlaybackSession session, Chapter chapter) {
        this.session = session;
        scanRequest = chapter;
        // watchdogArg is the limit that isCancelled passes to DeviceUtils.isExpired with
        // startTime. All fields are set before start() because the new thread may run execute at
        // once.
        watchdogArg = 10000;
        threadPriority = 15;
        start();
    }

    @Override
    public final void execute() {
        TextBuilder tb = new TextBuilder(256);
        ExtensionComparator extensions = new ExtensionComparator();

        String path = scanRequest.path;

        // This scratch space of 24 << 8 = 6144 bytes is reused by every metadata probe in this
        // scan.
        readBuffer = new byte[24 << 8];
        cacheBuffer = new ByteWriter(32, 0);

        boolean first = true;
        do {
            // First find track on folder
            String previous = DirectoryScanner.getFileName(path);
            path = DirectoryScanner.getParentPath(path);

            // Exit if at root
            if (path.length() == 1) {
                break;
            }

            String[] children = DirectoryScanner.listFiles(path);

            // Only the starting directory skips past the previous name itself. At higher levels,
            // previous is the directory just searched, which findTrack keeps in range but will not
            // descend into.
            Chapter next = findTrack(children, path, previous, tb, extensions, first);
            if(next != null) {
                MainMessageHandler.postMessage(18, new Object[]{
                        session,
                        next
                });
                return;
            }
            first = false;
        } while(true);
    }

    public final boolean isCancelled() {
        // The scan ends when the watchdog time is up or when playback has moved to another
        // session, since its result would then belong to an old session.
        return DeviceUtils.isExpired(watchdogArg, startTime) || PlaybackSession.current != session;
    }

    public final Chapter findTrack(String[] children, String parentPath, String previous, TextBuilder tb, ExtensionComparator ec, boolean first) {
        if(children == null) {
            return null;
        }

        int offset;
        if(previous != null)
        {
            // The entries are sorted with the same case-insensitive comparator that the binary
            // search uses. A previous name that is not present starts the scan at index 0.
            Arrays.sort(children, CaseInsensitiveComparator.INSTANCE);
            offset = ObjectList.binarySearch(children, children.length, previous, CaseInsensitiveComparator.INSTANCE);
            if(offset < 0) {
                offset = 0;
            } else if(first) {
                // On the first scan, skip the entry that was found
                offset++;
            }
        }
        else {
            offset = 0;
        }

        int size = children.length;
        size -= offset;
        if(size == 0) {
            return null;
        }

        // The array is sized for the worst case. count tracks the slots really filled, because
        // skipped files leave the tail empty.
        NavItem[] files = new NavItem[size];
        // The builder is shared with recursive calls, so every path is built by first rewriting
        // the directory prefix and then writing a name after it.
        int prefLen = tb.finishWithSeparator(parentPath);

        int count = 0;

        for(String name; offset < children.length; offset++) {
            name = children[offset];

            String p = tb.formatAt(prefLen, name);
            File f = new File(p);
            boolean isDir = f.isDirectory();

            if (isDir) {
                files[count++] = new DirectoryScanner(name, p);
            } else {
                int fileType = ec.indexOfMediaExtension(name);
                // Only type 15 or a video type qualifies. A known TypeEntry with the same size and
                // name is reused before any file is opened.
                boolean isValidExt = fileType == 15 || ExtensionComparator.isVideoType(fileType);
                if(!isValidExt) {
                    continue;
                }

                long fileSize = f.length();
                TypeEntry e = TypeEntry.find(fileSize, name);
                if(e != null) {
                    files[count++] = e;
                    continue;
                }
                RecentEntry et = RecentEntry.find(fileSize, name);
                // A recent entry with bit 8 set in state is skipped without probing.
                if(et != null && (et.state & 8) != 0) {
                    continue;
                }
                // Load metadata to determine if this entry is valid
                e = MetadataLoader.probeTrack(fileType, p, fileSize, readBuffer, cacheBuffer);
                if(e != null) {
                    files[count++] = e;
                    continue;
                }
            }
        }

        Arrays.sort(files, 0, count, EntryComparator.INSTANCE);

        for(int i = 0; i < count; i++) {
            if(this.isCancelled()) {
                // throw null raises a NullPointerException if throwCachedError returns normally,
                // so a cancelled scan never moves on to the next entry.
                DeviceUtils.throwCachedError();
                throw null;
            }

            NavItem e = files[i];
            // Directories carry flags 2. Any other entry was added as a TypeEntry, and the first
            // valid one in sorted order wins.
            if (e.flags != 2) {
                TypeEntry et = (TypeEntry)e;
                if (et.isValid()) {
                    return et;
                }
                continue;
            }

            // Recursively scan next directory if first item is another directory
            DirectoryScanner dir = (DirectoryScanner) e;

            String childPath = dir.path;
            String[] grandChildren = DirectoryScanner.listFiles(childPath);
            if(grandChildren == null) {
                continue;
            }

            String key = dir.key;

            int prefLen0 = tb.finishWithSeparator(childPath);

            // First check if any file in this directory is a music file
            boolean hasPlayable = false;
            // hasPlayable becomes true only for a grandchild of class 1 with no TypeEntry of that
            // size and name. A directory holding only known tracks gives false and is searched by
            // recursion instead.
            for(String grandChild : grandChildren) {
                int fileType = ec.classifyExtension(grandChild);
                if(fileType != 1) {
                    // Check next song
                    continue;
                }

                String nextPath = tb.formatAt(prefLen0, grandChild);
                long fileSize = FileHandle.fileSize(nextPath);

                TypeEntry e2 = TypeEntry.find(fileSize, grandChild);
                if(e2 == null) {
                    hasPlayable = true;
                    break;
                }
            }

            if(hasPlayable) {
                Chapter folder = Folder.findByPath(key);
                if (folder == null) {
                    // Not known yet, create a new folder entry
                    return new Folder(childPath);
                }

                if (childPath.equals(folder.path)) {
                    // If path hasn't changed, then everything is fine already
                    return folder;
                }

                // The folder is known under another path, so the code next decides whether this
                // directory is that folder after a move.
                PathEntry2 current = (PathEntry2) folder.currentEntry;

                boolean differentTrack = false;

                if (current != null) {
                    // Resolves the current track's name under the new path and compares its size
                    // with current.size.
                    String resolvedPath = tb.formatAt(tb.finishWithSeparator(childPath), current.key);
                    long fileSize = FileHandle.fileSize(resolvedPath);

                    // The folder counts as moved only if its current track is found here with the recorded value
                    differentTrack = fileSize != current.size;
                }

                // This branch is also taken when the folder has no current entry. Clearing
                // parentRef drops the held cover, so PeakBitmapLoader, which skips items with a
                // live parentRef, loads it again.
                if (!differentTrack) {
                    // Point the known folder at its new path
                    folder.parentRef = null;
                    folder.path = childPath;
                    return folder;
                }
            }

            // This applies only above the starting level, where previous names the directory that
            // execute just left and has already searched.
            if(previous != null && !first) {
                if(previous.equals(key)) {
                    // Don't descend into the directory the scan came from
                    continue;
                }
            }
            // The recursion passes a null previous and first as false, so every entry of the
            // subdirectory is a candidate.
            Chapter track = findTrack(grandChildren, childPath, null, tb, ec, false);
            if(track != null) {
                return track;
            }
        }
        return null;
    }
}
