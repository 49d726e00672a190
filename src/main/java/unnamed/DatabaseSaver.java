/*
 * Stores the player's state in checksummed binary files and reads it back, with the writes done by
 * this handler. The constructor fixes seven paths: a shared-storage folder holding a main file and
 * its backup, the same pair under the app's files folder, and a cache pair holding the recent-file
 * list. requestSave throttles saves and posts message 1 (main data) or 2 (recent list) to
 * dispatchMessage. dispatchMessage serializes the static pools into buffer, appends a hash and
 * writes the data through promoteBackup, and message 3 writes a seek index. loadData reads both
 * kinds back through isValidFile, and loading and saving share the same buffer.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public final class DatabaseSaver extends LooperHandler {
    /**
     * The static requestSave reads this without a null check, so it must be set before any save is
     * requested.
     */
    public static DatabaseSaver instance;

    /**
     * Indexes: 0 is the shared folder, 3 and 4 the shared main file and its .bak, 1 and 2 the
     * private main file and its .bak, and 5 and 6 the cache recent file and its .bak.
     * promoteBackup relies on each backup sitting at index + 1.
     */
    public final File[] dbFiles;
    /**
     * isValidFile loads a file into this and loadData reads it in place; every save is built in it
     * from position 0.
     */
    public final ByteStream buffer;
    /**
     * promoteBackup creates this on first use and reuses it to read the existing target for
     * comparison.
     */
    public ByteStream tempBuffer;

    /**
     * elapsedRealtime at which the last main save was posted, used for the one-second throttle.
     */
    public long lastSaveTime;
    /**
     * elapsedRealtime at which the last recent-list save was posted, used for the ten-minute
     * throttle.
     */
    public long lastRecentSaveTime;
    /**
     * Stays 0 until loadData succeeds and sets it to 2. requestSave posts nothing while it is 0,
     * so no save is written before the stored state has been read.
     */
    public int loadState;

    public DatabaseSaver(Context appContext)
            throws InterruptedException {
        super(0);
        // Each path extends the one before in a single shared builder: peekString keeps the text
        // so the next append builds on it, and toStringAndReset ends the chain. For example, the
        // folder path becomes folder/db and then folder/db.bak.
        TextBuilder tmp = TextBuilder.largeBuilder;
        dbFiles = new File[7];

        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage == null) {
            DeviceUtils.reportError(10);
        }

        tmp.appendString(externalStorage.getAbsolutePath());
        tmp.appendString("/Documents/Simple Audiobook Player");
        dbFiles[0] = new File(tmp.peekString());

        tmp.appendChar('/');
        tmp.appendString("db");
        dbFiles[3] = new File(tmp.peekString());

        tmp.appendString(".bak");
        dbFiles[4] = new File(tmp.toStringAndReset());

        File filesDir = appContext.getFilesDir();
        if (filesDir == null) {
            DeviceUtils.reportError(23);
        }
        tmp.appendString(filesDir.getAbsolutePath());

        tmp.appendChar('/');
        tmp.appendString("db");
        dbFiles[1] = new File(tmp.peekString());

        tmp.appendString(".bak");
        dbFiles[2] = new File(tmp.toStringAndReset());

        File cacheDir = appContext.getCacheDir();
        if (cacheDir == null) {
            DeviceUtils.reportError(24);
        }
        tmp.appendString(cacheDir.getAbsolutePath());

        tmp.appendChar('/');
        tmp.appendString("dur");
        dbFiles[5] = new File(tmp.peekString());

        tmp.appendString(".bak");
        dbFiles[6] = new File(tmp.toStringAndReset());

        buffer = new ByteStream(0);
    }

    /**
     * Without fullSave, a main save is posted only when isExpired reports that 1000 ms have passed
     * since lastSaveTime. The recent list is saved only when it is dirty and more than 600000 ms
     * have passed, for example with lastRecentSaveTime 0 and now 700000. fullSave forces the main
     * save, and also the recent save when the list is dirty.
     */
    public static void requestSave(boolean fullSave) {
        DatabaseSaver self = instance;
        if (self.loadState == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean saveRecent = false;
        if (RecentEntry.dirty) {
            saveRecent = fullSave || now > self.lastRecentSaveTime + 60_000 /*ms*/ * 10 /*min*/;
        }
        if (fullSave || DeviceUtils.isExpired(1_000 /*ms*/, self.lastSaveTime)) {
            // arg1 tells dispatchMessage whether a recent save follows, and only a message with
            // arg1 0 wakes the waiter. When both messages are posted, the recent save (arg1 0) is
            // the one that wakes it. obj becomes the saved playback position.
            self.sendNow(1, saveRecent ? 1 : 0, 0, PlaybackSession.currentBook);
            // Timestamps are taken when the message is posted, not when the write finishes.
            self.lastSaveTime = now;
        }
        if (saveRecent) {
            self.sendNow(2, 0, 0, null);
            self.lastRecentSaveTime = now;
        }
    }

    /**
     * Loads dbFiles[index] into buffer and compares its trailing hash with the rest. It returns
     * false when loadFile fails or the file is shorter than 4 bytes. On success, buffer.position
     * is the data length and callers rewind to 0 to read.
     */
    public final boolean isValidFile(int index) {
        boolean valid = false;
        // The copy in shared storage is only read with legacy storage access.
        if (index == 3 && !DeviceUtils.isLegacyStorage()) {
            return false;
        }
        File file = dbFiles[index];
        ByteStream b = buffer;
        if (!b.loadFile(file, 4)) {
            return false;
        }

        // The file ends with a 4-byte little-endian hash of the preceding data.
        int len = b.position - 4;
        if (len >= 0) {
            byte[] bytes = b.bytes;
            int pos = len + 4;
            b.position = pos;
            int stored = 0;
            // Bytes are read from last to first, so the byte at len + 3 lands highest: bytes 01 02
            // 03 04 give 0x04030201.
            for (int i = 0; i < 4; i++) {
                pos--;
                stored = stored << 8 | bytes[pos] & 0xff;
            }
            // Position is left at the data length, which is the end of what callers read.
            b.position = len;
            byte[] data = b.bytes;
            // Uses the same hash as the writer: start at 1 and do hash = hash * 31 + byte for each
            // signed byte, wrapping on int overflow. For data {1, 2} this gives (1 * 31 + 1) * 31
            // + 2 = 994, and a byte 0xFF adds -1.
            int hash = 1;
            for (int i = 0; i < len; i++) {
                hash = hash * 31 + data[i];
            }
            if (stored == hash) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Returns false only when neither main file validates but one of them exists, so an unreadable
     * file makes the load fail instead of falling back to defaults. Otherwise it fills the static
     * pools, options, levels and playback position, and sets loadState to 2.
     */
    public final boolean loadData() {
        ByteStream b = buffer;
        int i;
        int n;
        // The recent list is optional: if the cache file fails its check, the pool keeps its
        // current contents. Its first varint is skipped.
        if (isValidFile(5)) {
            b.position = 0;
            b.readVarInt();

            // Read recent file infos.
            n = b.readVarInt();
            ObjectList pool = RecentEntry.pool;
            synchronized (pool) {
                // 256 spare slots are reserved beyond the stored count. Every loaded entry gets
                // flags 5, the exact value MetadataLoader treats as a recent entry.
                pool.ensureCapacity(n + 256);
                pool.size = n;
                RecentEntry[] entries = (RecentEntry[]) pool.elements;
                for (i = 0; i < n; ++i) {
                    RecentEntry e = new RecentEntry();
                    e.key = b.readString();
                    e.size = b.readVarLong();
                    e.length = b.readVarInt();
                    e.lastUsed = b.readVarLong();
                    e.state = b.readVarInt();
                    e.flags = 5;
                    entries[i] = e;
                }
            }
        }

        // The shared copy is tried first and the private copy only if it fails; && short-circuits,
        // so buffer holds whichever file validated.
        if (!isValidFile(3) && !isValidFile(1)) {
            // A first run has no main file yet. It starts from the default levels, as a format
            // version 0 file would, with steps of 30 and 7 s on the seek buttons of the app (0-3)
            // and of the notification (4-7), start/pause on one headset press (10-12) and the
            // new timer's minutes for the auto timer (13).
            if (dbFiles[1].exists() || dbFiles[3].exists()) {
                return false;
            }
            FlagOption.setFlag(9, true);
            // copyOf pads the 13 given values with zeros to 38 slots before the default and preset
            // fills run.
            MenuOption.values = Arrays.copyOf(new int[] {-30, 30, -7, 7, -30, -7, 7, 30, 0, 0,
                    Short.MIN_VALUE+1, Short.MIN_VALUE+2, Short.MIN_VALUE+2}, 38);
            MenuOption.fillDefaultLevels(MenuOption.values);
            MenuOption.fillPresetLevels(MenuOption.values);
            MenuOption.values[13] = MenuOption.values[33];
            Palette.applyTheme(FlagOption.isFlagSet(0));
            loadState = 2;
            return true;
        }
        b.position = 0;

        // Read our option flags.
        int formatVersion = b.readVarInt();
        FlagOption.flags = b.readVarInt();

        final int headerLen = 38;
        final int vlistSize = 28;
        int[] levels = new int[headerLen];
        MenuOption.values = levels;
        boolean usePresets;

        if (formatVersion >= 2) {
            b.readVarInt();
            b.readShorts(levels, vlistSize);
            usePresets = false;
        }
        else {
            // This flag also turns on the duplicate removal and path canonicalization further
            // down.
            Chapter.legacyFlag = true;
            b.readShorts(levels, b.readVarInt());
            FlagOption.setFlag(8, false);
            FlagOption.setFlag(9, true);
            if (formatVersion == 0) {
                MenuOption.fillDefaultLevels(levels);
            }
            MenuOption.fillPresetLevels(levels);
            usePresets = true;
        }

        int dataVersion = b.readVarInt();
        // Below data version 2, bit 0x20 is cleared on the recent entries already loaded and on
        // every file entry read below.
        if (dataVersion < 2) {
            ObjectList pool = RecentEntry.pool;
            RecentEntry[] items = (RecentEntry[]) pool.elements;
            n = pool.size;
            for (i = 0; i < n; ++i) {
                items[i].state &= ~0x20;
            }
        }

        // Read file infos.
        b.readVarInt();
        n = b.readVarInt();
        ObjectList registry = PathEntry2.registry;
        synchronized (registry) {
            // Each section begins with a varint that is skipped, followed by its count; 100 spare
            // slots are reserved.
            registry.ensureCapacity(n + 100);
            registry.size = n;
            PathEntry2[] entries = (PathEntry2[]) registry.elements;
            for (i = 0; i < n; ++i) {
                String path = b.readString();
                long time = b.readVarLong();
                PathEntry2 fileEntry = new PathEntry2(time, path);
                fileEntry.offset = b.readVarInt();
                fileEntry.length = b.readVarInt();
                fileEntry.lastUsed = b.readVarLong();
                fileEntry.readFrom(b);
                int flags = b.readVarInt();
                if (dataVersion < 2) {
                    flags &= ~0x20;
                }
                fileEntry.state = flags;
                entries[i] = fileEntry;
            }
        }

        // Read folder infos.
        b.readVarInt();
        n = b.readVarInt();
        ObjectList folderPool = Folder.pool;
        synchronized (folderPool) {
            folderPool.ensureCapacity(n + 100);
            folderPool.size = n;
            Folder[] folders = (Folder[]) folderPool.elements;
            PathEntry2[] fileEntries = (PathEntry2[]) PathEntry2.registry.elements;
            for (i = 0; i < n; ++i) {
                Folder f = new Folder();
                f.flags = 0x10;
                f.readFrom(b);
                // The parent is stored as a file-entry index plus 1, with 0 meaning none, so 3
                // links to fileEntries[2]. This works because the file entries were read before
                // the folders.
                int parent = b.readVarInt();
                if (parent != 0) {
                    // Make a parent-child link.
                    parent -= 1;
                    Segment fileEntry = fileEntries[parent];
                    fileEntry.chapter = f;
                    f.currentEntry = fileEntry;
                }
                folders[i] = f;
            }
        }

        // Read package infos.
        b.readVarInt();
        n = b.readVarInt();
        // A count of 0 leaves the type pool as it was.
        if (n != 0) {
            ObjectList typePool = TypeEntry.pool;
            synchronized (typePool) {
                typePool.ensureCapacity(n + 100);
                typePool.size = n;
                TypeEntry[] types = (TypeEntry[]) typePool.elements;
                for (i = 0; i < n; ++i) {
                    TypeEntry type = new TypeEntry();
                    type.flags = 0x20;
                    type.readFrom(b);
                    int count = b.readVarInt();
                    BookPart[] parts = new BookPart[count];
                    int last = count - 1;
                    int offset = 0;
                    // Starts accumulate the stored durations, and the last part gets whatever
                    // remains of length as set by readFrom. With a total of 10000 and
                    // durations 3000 and 4000, the starts are 0, 3000, 7000 and the last duration
                    // is 3000.
                    for (int j = 0; j <= last; j++) {
                        BookPart part = new BookPart();
                        String name = b.readString();
                        if (name == null) {
                            // A part without a name gets the key "0".
                            name = "0";
                        }
                        part.key = name;
                        part.start = offset;
                        part.offset = b.readVarInt();
                        part.chapter = type;
                        if (j != last) {
                            offset += part.length = b.readVarInt();
                        } else {
                            part.length = type.length - offset;
                        }
                        part.readFrom(b);
                        parts[j] = part;
                    }
                    type.items = parts;
                    // The current part is stored as index + 1, with 0 meaning none.
                    int current = b.readVarInt();
                    if (current != 0) {
                        current -= 1;
                        type.currentEntry = parts[current];
                    }
                    types[i] = type;
                }
            }
        }

        Palette.applyTheme(FlagOption.isFlagSet(0));

        // Read playback position.
        Chapter p;
        // A single kind byte: 0 means no position, 1 an index into the folder pool and 2 an index
        // into the type pool. Any other value still reads an index but leaves p null.
        byte savedKind = b.bytes[b.position++];
        if (savedKind != 0) {
            int index = b.readVarInt();
            p = (Chapter) (savedKind == 1 ? Folder.pool.elements[index]
                    : savedKind == 2 ? TypeEntry.pool.elements[index] : null);
        } else {
            p = null;
        }

        // Drop duplicates from lists written by the legacy format.
        if (Chapter.legacyFlag) {
            // removeAt shifts the later entries, so the scan restarts after each removal. A
            // removed entry that was the saved position clears it. Packages count as equal when
            // both size and path match.
            ObjectList legacyFolders = Folder.pool;
            if (legacyFolders.size > 1) {
                folderLoop: while (true) {
                    int end = legacyFolders.size;
                    Folder[] items = (Folder[]) legacyFolders.elements;
                    i = 0;
                    while (i < end) {
                        Folder first = items[i];
                        i++;
                        for (n = i; n < end; ++n) {
                            Folder other = items[n];
                            if (first.path.compareTo(other.path) == 0) {
                                if (other == p) {
                                    p = null;
                                }
                                legacyFolders.removeAt(n);
                                continue folderLoop;
                            }
                        }
                    }
                    // Once no pair of equal paths is left, the folders are sorted with
                    // Folder.comparator.
                    legacyFolders.sort(Folder.comparator);
                    break;
                }
            }

            ObjectList legacyTypes = TypeEntry.pool;
            if (legacyTypes.size > 1) {
                typeLoop: while (true) {
                    int end = legacyTypes.size;
                    TypeEntry[] items = (TypeEntry[]) legacyTypes.elements;
                    i = 0;
                    while (i < end) {
                        TypeEntry q = items[i];
                        i++;
                        for (n = i; n < end; ++n) {
                            TypeEntry r = items[n];
                            long t1 = q.size;
                            long t2 = r.size;
                            if ((t1 > t2 ? 1 : t1 < t2 ? -1 : q.path.compareTo(r.path)) == 0) {
                                if (r == p) {
                                    p = null;
                                }
                                legacyTypes.removeAt(n);
                                continue typeLoop;
                            }
                        }
                    }
                    // The deduplicated packages are sorted with TypeEntry.probe.
                    legacyTypes.sort(TypeEntry.probe);
                    break;
                }
            }
        }

        String savedPath = b.readString();
        // Legacy paths are canonicalized, and newer ones are used as stored.
        PlaybackSession.currentPath = savedPath != null && Chapter.legacyFlag
                ? DeviceUtils.getCanonicalPath(savedPath) : savedPath;

        // Read the (saved) list indices.
        if (!usePresets) {
            // Slots 28 to 37 follow as varints only when the levels were not filled from presets.
            for (i = vlistSize; i < headerLen; ++i) {
                levels[i] = b.readVarInt();
            }
        }

        // Read the misc options.
        if (dataVersion >= 1) {
            // offTime is in seconds since the epoch, and 0 means none, in which case pendingInit
            // is left alone. For example, stored 1000 and now 1300 gives 300 s and sets it true,
            // while now 1700 gives 700 s and sets it false.
            long offTime = b.readVarLong();
            if (offTime != 0) {
                long elapsed = System.currentTimeMillis() / 1000 - offTime;
                DualPaneLayout.pendingInit = elapsed > 0 && elapsed < 60 * 10;
            }
        }

        // Packages with fewer than two long parts are dropped; if one of their parts
        // was already used, it is kept as a plain file entry.
        ObjectList pool = TypeEntry.pool;
        TypeEntry[] entries = (TypeEntry[]) pool.elements;
        i = 0;
        // i advances only when a package is kept, because removeAt shifts the next package into
        // slot i.
        while (i < pool.size) {
            TypeEntry type = entries[i];
            BookPart[] items = type.items;
            boolean hasLongParts = false;
            int longParts = 0;
            for (int j = 0; j < items.length; ++j) {
                if (items[j].length >= 2000 && ++longParts == 2) {
                    hasLongParts = true;
                    break;
                }
            }
            if (hasLongParts) {
                i++;
                continue;
            }

            // The first part that is loaded or has bookmarks decides whether a file entry is kept.
            Segment firstItem = null;
            for (int j = 0; j < items.length; ++j) {
                Segment item = items[j];
                if (item.isLoaded() || item.bookmarks != null) {
                    firstItem = item;
                    break;
                }
            }

            if (firstItem != null) {
                // The new entry takes the package's size, key, position, length and last-used
                // time, with state 8, plus copies of that part's bookmarks re-pointed at the new
                // entry.
                PathEntry2 newPathEntry = new PathEntry2(type.size, type.key);
                newPathEntry.offset = type.position;
                newPathEntry.length = type.length;
                newPathEntry.lastUsed = type.lastUsed;
                newPathEntry.state = 8;
                MethodEntry[] methods = firstItem.bookmarks;
                n = methods != null ? methods.length : 0;
                if (n != 0) {
                    MethodEntry[] destMethods = new MethodEntry[n];
                    for (int k = 0; k < n; ++k) {
                        MethodEntry sourceMethod = methods[k];
                        MethodEntry dstMethod = new MethodEntry(sourceMethod.index, newPathEntry);
                        dstMethod.label = sourceMethod.label;
                        destMethods[k] = dstMethod;
                    }
                    newPathEntry.bookmarks = destMethods;
                }

                ObjectList pathRegistry = PathEntry2.registry;
                RecordComparator bySize = RecordComparator.bySize;
                synchronized (pathRegistry) {
                    // A missing entry is inserted at ~idx to keep size order; an equal entry that
                    // already exists blocks the insert.
                    int idx = pathRegistry.search(newPathEntry, bySize);
                    if (idx < 0) {
                        pathRegistry.insert(~idx, newPathEntry);
                    }
                }
            }
            if (type == p) {
                p = null;
            }
            pool.removeAt(i);
        }

        if (p != null) {
            // The saved position is opened only after all pools are final, and a dropped package
            // was already cleared from p.
            p.open(false);
        }
        loadState = 2;
        return true;
    }

    /**
     * Writes buffer bytes 0 to position into dbFiles[index], writing first to dbFiles[index + 1]
     * and renaming that file over the target. Returns true when the file already holds exactly
     * these bytes or the rename succeeds. Because the target is replaced only by renaming a
     * finished file, a failed write leaves it untouched.
     */
    public final boolean promoteBackup(int index) {
        File[] files = dbFiles;

        File dst = files[index];
        ByteStream src = buffer;
        int len = src.position;
        ByteStream tmp = tempBuffer;
        if (tmp == null) {
            // Created with 2048 spare bytes and kept for later comparisons.
            tmp = new ByteStream(len + 2048);
            tempBuffer = tmp;
        }

        boolean identical = false;
        byte[] s = src.bytes;
        // Content is compared only when the lengths match, and a read error counts as different.
        if (dst.length() == len) {
            boolean read;
            try {
                FileInputStream in = new FileInputStream(dst);
                read = tmp.readFully(in, len);
                in.close();
            } catch (IOException ignored) {
                read = false;
            }
            if (read) {
                byte[] d = tmp.bytes;
                identical = true;
                for (int i = 0; i < len; ++i) {
                    if (s[i] != d[i]) {
                        identical = false;
                        break;
                    }
                }
            }
        }
        if (identical) {
            return true;
        }

        // Write to backup file, then move it over the target.
        File backup = files[index + 1];
        if (ByteStream.writeBytesToFile(backup, src.bytes, src.position)) {
            return backup.renameTo(dst);
        }
        return false;
    }

    /**
     * Message 3 writes a seek index. Message 1 builds the main file, and any other value builds
     * the recent file, both in buffer from position 0. The hash is then appended and the data
     * stored through promoteBackup. The order of fields here must match the order loadData reads
     * them.
     */
    @Override
    public final void dispatchMessage(Message msg) {
        int what = msg.what;
        if (what == 3) {
            ByteStream data = (ByteStream) msg.obj;
            File dest = SeekIndexEntry.tempIndexFile;

            // The index file is replaced only when the temporary file was written in full.
            if (ByteStream.writeBytesToFile(dest, data.bytes, data.position)) {
                dest.renameTo(SeekIndexEntry.indexFile);
            }
            return;
        }
        ByteStream b = buffer;
        b.position = 0;

        boolean mainSave = what == 1;
        int target;
        if (mainSave) {
            Chapter p = (Chapter) msg.obj;

            // Write option flags and the first part of the list indices.
            final int headerLen = 38;
            final int vlistSize = 28;
            // Always writes format 2, so loadData takes the fixed 28-slot branch and skips the 28
            // written next as a count.
            b.writeVarInt(2);
            b.writeVarInt(FlagOption.flags);
            int[] levels = MenuOption.values;
            b.writeVarInt(vlistSize);
            {
                // Each level keeps its low 16 bits as two little-endian bytes, so -30 is written
                // E2 FF.
                byte[] bytes = b.ensureCapacity(2 * vlistSize);
                int index = b.position;
                for (int k = 0; k < vlistSize; ++k) {
                    int j = levels[k];
                    bytes[index++] = (byte) j;
                    bytes[index++] = (byte) (j >>> 8);
                }
                b.position = index;
            }
            // loadData reads this as dataVersion, so on reload the 0x20 bits are not cleared.
            b.writeVarInt(2);

            int savedKind = p != null
                    ? (p instanceof Folder ? 1 : 2)
                    : 0;

            // Write file and folder infos.
            int savedIndex;
            ObjectList folderPool = Folder.pool;
            // The folder pool lock is taken before the file registry lock.
            synchronized (folderPool) {
                synchronized (PathEntry2.registry) {
                    PathEntry2.write(b);
                    Folder.writeFolders(b);
                    if (savedKind == 1) {
                        Object[] elements = folderPool.elements;
                        Comparator comparator = (Comparator) elements[0];
                        savedIndex = ObjectList.binarySearch(elements, folderPool.size, p, comparator);
                    }
                    else {
                        savedIndex = 0;
                    }
                }
            }

            // Write package infos.
            ObjectList typePool = TypeEntry.pool;
            synchronized (typePool) {
                TypeEntry.writeAll(b);
                if (savedKind == 2) {
                    Object[] elements = typePool.elements;
                    Comparator comparator = (Comparator) elements[0];
                    savedIndex = ObjectList.binarySearch(elements, typePool.size, p, comparator);
                }
            }

            // Write the current playback position.
            if (savedIndex < 0) {
                savedKind = 0;
            }
            b.writeByte((byte) savedKind);
            if (savedKind != 0) {
                b.writeVarInt(savedIndex);
            }
            String currentPath = PlaybackSession.currentPath;
            // loadData reads this back with readString.
            b.writeByteArray(currentPath != null ? currentPath.getBytes() : null);

            // Write the rest of the list indices.
            for (int k = vlistSize; k < headerLen; ++k) {
                b.writeVarInt(levels[k]);
            }

            // Write the misc options.
            long offTime = 0;
            if (PlaybackSession.isActive()) {
                ScreenOffReceiver receiver = ScreenOffReceiver.instance;
                if (receiver != null) {
                    offTime = receiver.screenOffTime;
                }
            }
            b.writeVarLong(offTime);
            target = 1;
        }
        else {
            // Write recent file infos.
            b.writeVarInt(0);
            ObjectList pool = RecentEntry.pool;
            synchronized (pool) {
                int count = pool.size;
                // Above 512 entries, the list is sorted with ReverseLongComparator, cut to the
                // first 384 and re-sorted by sortUsingHead; 600 entries lose 216.
                if (count > 512) {
                    pool.sort(ReverseLongComparator.instance);
                    pool.size = 384;
                    pool.sortUsingHead();
                    count = 384;
                }
                b.writeVarInt(count);
                RecentEntry[] entries = (RecentEntry[]) pool.elements;
                for (int k = 0; k < count; ++k) {
                    RecentEntry e = entries[k];
                    byte[] bytes = e.payload;
                    // The encoded key is cached in payload so later saves reuse it.
                    if (bytes == null) {
                        bytes = e.key.getBytes();
                        e.payload = bytes;
                    }
                    TextBuilder.checkWellFormed(e.key);
                    b.writeByteArray(bytes);
                    b.writeVarLong(e.size);
                    b.writeVarInt(e.length);
                    b.writeVarLong(e.lastUsed);
                    b.writeVarInt(e.state);
                }

                // dirty is cleared once the entries are serialized, still under the pool lock.
                RecentEntry.dirty = false;
                target = 5;
            }
        }

        // Append a 4-byte little-endian hash of the data.
        {
            byte[] data = b.bytes;
            // Only bytes 0 to len go into the hash, and the hash is then stored low byte first, so
            // 0x04030201 is written as 01 02 03 04.
            int len = b.position;
            int hash = 1;
            for (int k = 0; k < len; ++k) {
                hash = hash * 31 + data[k];
            }
            byte[] bytes = b.ensureCapacity(4);
            int s = b.position;
            for (int k = 0; k < 4; ++k) {
                bytes[s++] = (byte) hash;
                hash >>>= 8;
            }
            b.position = s;
        }

        if (mainSave) {
            // A main save makes sure the shared folder exists, deleting anything at that path that
            // is not a directory. It writes the shared copy at 3 and 4, then the private copy at 1
            // and 2. A recent save writes only to 5 and 6.
            File dir = dbFiles[0];
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdirs();
            }
            promoteBackup(3);
        }
        promoteBackup(target);

        if (msg.arg1 == 0)
            DeviceUtils.wakeWaiter(this);
    }
}
