/*
 * Lists one directory as navigation items and hands the ordered result to MetadataLoader. It also
 * finds a directory's cover image and the device storage volumes. scanDirectory stats each name
 * from listFiles and sorts entries into four static buckets: folders, tracks, images and other
 * files. It sorts each bucket with EntryComparator and appends them to the caller's list in that
 * order, adding extra entries after some folders and tracks. For "/", "/mnt" and "/storage" it
 * rebuilds the list with storage roots first, and on "/" it adds up to five media-store
 * directories. The buckets are static and cleared at the start of every scan, so their contents
 * last only until the next call.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mdmt.sabp.R;

/**
 * A plain folder item: key is the name shown in lists and path is the full path; flag value 2 is
 * one of the two values the root filter in scanDirectory treats as a folder.
 */
public final class DirectoryScanner extends NavItem {
	public volatile WeakReference parentRef;
	public String path;
	/**
	 * Filled once by getStorageVolumes and null until its first call.
	 */
	public static volatile List volumes;
	/**
	 * Scratch buckets shared by every scanDirectory call and cleared at its start.
	 */
	public static final ObjectList folders = new ObjectList(NavItem.class, 128);
	public static final ObjectList tracks = new ObjectList(NavItem.class, 256);
	public static final ObjectList images = new ObjectList(NavItem.class, 16);
	public static final ObjectList miscFiles = new ObjectList(NavItem.class, 100);

	public DirectoryScanner(String key, String path) {
		this.key = key;
		this.path = path;
		flags = 2;
	}

	@Override
	public final String getLabel() {
		// Returns the full path, which the root filter in scanDirectory canonicalizes to compare
		// against the storage roots.
		return path;
	}

	// ---- Main directory scan ----

	public static int scanDirectory(ObjectList out, String dirPath) {
		// Returns 0 after sending the items to MetadataLoader, or else a string resource id for a
		// toast; the generation is taken before listing, so the result is tagged with this scan.
		int generation = MetadataLoader.nextGeneration();

		String entries[] = listFiles(dirPath);
		// A path of length 1 is taken to be "/"; under the root and the two mount parents,
		// unreadable entries and plain files are skipped.
		boolean isRoot = dirPath.length() == 1;
		boolean isRootOrMnt = isRoot || dirPath.equals("/mnt") || dirPath.equals("/storage");

		// A null listing means the directory could not be read; an empty one means it has no
		// entries.
		if (entries == null) return R.string.toast_inaccessible_dir;
		if (entries.length == 0) return R.string.toast_empty_dir;

		final ObjectList folders = DirectoryScanner.folders;
		final ObjectList tracks = DirectoryScanner.tracks;
		final ObjectList images = DirectoryScanner.images;
		final ObjectList files = DirectoryScanner.miscFiles;

		folders.clear();
		tracks.clear();
		images.clear();
		files.clear();

		TextBuilder tb = TextBuilder.smallBuilder;
		// The directory prefix is written once, and its returned length is passed to formatAt for
		// each entry name.
		int prefixLen = tb.finishWithSeparator(dirPath);

		for (String name : entries) {
			String fullPath = tb.formatAt(prefixLen, name);

			try {
				// Under the root or the mount parents, entries the app cannot read are dropped
				// before stat.
				if (isRootOrMnt && !new File(fullPath).canRead()) continue;

				// Os.stat throws ErrnoException when an entry cannot be stat'ed; the catch below
				// drops such entries without reporting them.
				StructStat ss = Os.stat(fullPath);
				int mode = ss.st_mode;

				if (OsConstants.S_ISREG(mode)) {
					// File: classify by extension
					if (isRootOrMnt) continue;
					long fileSize = ss.st_size;

					TypeEntry te;
					// Lookup order: a TypeEntry matching size and name, then a PathEntry2, then a
					// RecentEntry, and only if none match, a new item by extension. A known
					// TypeEntry is moved to this path only when its recorded path differs and it
					// is not valid.
					if ((te = TypeEntry.find(fileSize, name)) != null) {
						if (!fullPath.equals(te.path) && !te.isValid()) {
							te.path = fullPath;
							te.parentRef = null;
						}
						tracks.add(te);
					} else {
						PathEntry2 se;
						if ((se = PathEntry2.lookup(fileSize, name)) != null) {
							se.path = fullPath;
							// Flag value 67 makes the track loop below append this entry's
							// bookmarks after it.
							se.flags = 67;
							tracks.add(se);
						} else {
							RecentEntry item;
							if ((item = RecentEntry.find(fileSize, name)) != null) {
								// For a RecentEntry the full path is kept in label.
								item.label = fullPath;
								tracks.add(item);
							} else {
								// Class 1 goes to tracks, 0 to images, anything else to other
								// files.
								int type = ExtensionComparator.INSTANCE.classifyExtension(name);
								if (type == 1) tracks.add(new RecentEntry(name, fullPath, fileSize));
								else if (type == 0) images.add(new NamedEntry(name, fullPath, fileSize));
								else files.add(new TimedLabelItem(name, fullPath, fileSize));
							}
						}
					}
				} else if (OsConstants.S_ISDIR(mode)) {
					// Subdirectory
					Chapter knownFolder;
					// A known folder is reused only when its path equals this full path, since the
					// same name can match a folder elsewhere.
					if ((knownFolder = Folder.findByPath(name)) != null && knownFolder.path.equals(fullPath))
						folders.add(knownFolder);
					else
						folders.add(new DirectoryScanner(name, fullPath));
				}
			} catch (Exception e) {
				// ErrnoException from stat is expected for unreadable or vanished entries; any
				// other exception is reported.
				if (!(e instanceof ErrnoException)) {
					DeviceUtils.reportError(e);
				}
			}
		}

		// Each bucket is sorted on its own, so the merged list stays grouped by kind.
		EntryComparator cmp = EntryComparator.INSTANCE;
		folders.sort(cmp);
		tracks.sort(cmp);
		images.sort(cmp);
		files.sort(cmp);

		// Merge lists into output
		// Order: folders, then tracks, then images, then other files
		Object tmp[];

		tmp = folders.elements;
		int count = folders.size;
		for (int i = 0; i < count; i++) {
			NavItem dir = (NavItem) tmp[i];
			out.add(dir);

			// A flag-16 folder's current entry is listed after it unless already among the tracks.
			// It is listed only when the file size on disk equals se.size.
			if (dir.flags == 16) {
				Folder folder = (Folder) dir;
				PathEntry2 se;
				if ((se = (PathEntry2) folder.currentEntry) != null) {
					Object subEntries[] = tracks.elements;
					int trackCount = tracks.size;
					boolean listed = false;
					for (int j = 0; j < trackCount; j++) {
						if (subEntries[j] == se) {
							listed = true;
							break;
						}
					}
					if (!listed) {
						// The candidate path is the folder's path joined with the entry's key.
						String subPath = tb.formatAt(tb.finishWithSeparator(folder.path), se.key);
						if (FileHandle.fileSize(subPath) == se.size) {
							se.path = subPath;
							se.chapter = folder;
							// Flag value 321 marks an entry shown under its folder; the track loop
							// uses 385 for one shown under a track.
							se.flags = 321;
							out.add(se);
						}
					}
				}
			}
		}

		tmp = tracks.elements;
		count = tracks.size;
		for (int i = 0; i < count; i++) {
			NavItem item = (NavItem) tmp[i];
			out.add(item);

			int t = item.flags;
			// Items flagged 67 were set above for PathEntry2 matches; their bookmarks are encoded
			// and handed to insertSorted together with out.
			if (t == 67) {
				MethodEntry bookmarks[] = ((Segment) item).bookmarks;
				if (bookmarks != null) {
					MethodEntry.encodeAll(bookmarks, TextBuilder.largeBuilder);
					MethodEntry.insertSorted(bookmarks, out, true);
				}
			} else if (t == 32) {
				NavItem se = ((Chapter) item).currentEntry;
				if (se != null) {
					se.flags = 385;
					out.add(se);
				}
			}
		}

		// Images and other files are appended in sorted order with no extra entries.
		out.addAll(images.elements, 0, images.size);
		out.addAll(miscFiles.elements, 0, miscFiles.size);

		// Special handling for "/", "/mnt" and "/storage"
		if (isRootOrMnt) {
			// Storage roots
			StorageRoot roots[] = StorageRoot.getRoots();
			int rootCount = roots.length;

			// roots[0] is taken as the internal root, and roots[2], when more than two exist, as
			// the removable one; getRoots must return at least one root.
			StorageRoot root = roots[0];
			String internalPath = root.path;
			PathEntry pe1 = new PathEntry(root.getDisplayName(), internalPath);
			PathEntry pe2 = null;
			String removablePath = null;

			if (rootCount > 2) {
				root = roots[2];
				removablePath = root.path;
				pe2 = new PathEntry(root.getDisplayName(), removablePath);
			}

			// The two extra slots hold the storage root entries.
			ObjectList newOut = new ObjectList(NavItem.class, out.size + 2);

			if (isRoot) {
				// Add storage roots
				newOut.add(pe1);
				if (pe2 != null) newOut.add(pe2);

				// Add up to 5 directories holding the longest audio files
				ContentResolver cr = AppRuntime.appContext.getContentResolver();
				String cols[] = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
				// 9 * 60 * 1000 = 540000 ms, so only audio longer than nine minutes counts. Only
				// the first 50 rows are read (the media provider refuses a LIMIT in the sort clause).
				String sel = "duration > " + (9 * 60 * 1000);
				String order = MediaStore.Audio.Media.DURATION + " DESC";
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				ObjectList dirNames = new ObjectList(String.class, 5);
				// An IllegalArgumentException or IllegalStateException from the query leaves out
				// the media-store directories but keeps the roots.
				try {
					Cursor cursor = cr.query(uri, cols, sel, null, order);
					try {
						if (cursor != null) {
							int cursorCount = Math.min(cursor.getCount(), 50);

							for (int i = 0; i < cursorCount; i++) {
								String dirPath2;

								cursor.moveToPosition(i);
								dirPath2 = cursor.getString(0);
								if (dirPath2 == null) continue;
								// The audio file's parent directory is the candidate.
								if ((dirPath2 = getParentPath(dirPath2)) == null) continue;
								if (dirNames.contains(dirPath2)) continue;

								// Comparing canonical forms skips the storage roots already
								// listed, even when the media path reaches them another way.
								String canon = DeviceUtils.getCanonicalPath(dirPath2);
								if (canon == null) continue;
								if (canon.equals(pe1.canonicalPath)) continue;
								if (pe2 != null && canon.equals(pe2.canonicalPath)) continue;

								// A directory is added only if neither it nor its parent is
								// already chosen; with /music/a chosen, /music/a/b is skipped.
								if (!dirNames.contains(canon)
										&& (dirPath2 = getParentPath(canon)) != null
										&& !dirNames.contains(dirPath2)) {
									dirNames.add(canon);
									// Rows come in descending duration order, so the first five
									// directories found hold the longest files.
									if (dirNames.size == 5) break;
								}
							}
						}

						tmp = dirNames.elements;
						count = dirNames.size;
						for (int i = 0; i < count; i++) {
							String dir = (String) tmp[i];
							newOut.add(new PathEntry(getFileName(dir), dir));
						}
					} catch (Throwable th) {
						if (cursor != null) {
							try {
								cursor.close();
							} catch (Throwable th2) {
								th.addSuppressed(th2);
							}
						}
						throw th;
					}
					if (cursor != null) cursor.close();
				} catch (IllegalArgumentException | IllegalStateException ignored) {
				}
			}

			// On the root of Android 6+, only the entries added above are listed
			boolean showExternal = isRoot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

			// Otherwise the scanned items are copied. Non-folders with bit 64 set are dropped, and
			// so are folders whose canonical path is unknown or equals a storage root's path.
			if (!showExternal) {
				tmp = out.elements;
				count = out.size;
				for (int j = 0; j < count; j++) {
					NavItem item = (NavItem) tmp[j];
					if (item.flags != 2 && item.flags != 16) {
						if ((item.flags & 64) != 0) continue;
					} else {
						String itemPath = DeviceUtils.getCanonicalPath(item.getLabel());
						if (itemPath == null) continue;
						if (itemPath.equals(internalPath)) continue;
						if (itemPath.equals(removablePath)) continue;
					}
					newOut.add(item);
				}
			}

			// Replace out with newOut contents
			int newCount = newOut.size;
			// out is overwritten in place, so the caller's list object holds the rebuilt result.
			out.size = 0;
			out.ensureCapacity(newCount);
			System.arraycopy(newOut.elements, 0, out.elements, 0, newCount);
			out.size = newCount;

			if (newCount == 0) return R.string.toast_inaccessible_dir;
		}

		// For non-root paths, an empty result is reported as inaccessible instead of being sent.
		if (out.size == 0 && !isRoot) return R.string.toast_inaccessible_dir;

		Object result[] = out.toArray();
		// Items are sent as an array, tagged with the generation taken at the start.
		MetadataLoader.instance.sendNow(1, generation, 0, result);

		return 0;
	}

	/**
	 * Picks a cover for a directory. If the directory holds any type-1 file, the largest type-0
	 * file is tried first. When that yields nothing, the first type-1 file by case-insensitive
	 * name that TypeEntry does not know is used instead. Each candidate becomes an AssetLocation
	 * through writer.
	 */
	public static AssetLocation findCover(String dirPath, TextBuilder tb, ExtensionComparator cmp, ByteWriter writer) {
		String entries[] = listFiles(dirPath);
		if (entries == null) return null;

		int prefixLen = tb.finishWithSeparator(dirPath);

		long bestSize = 0;
		boolean hasAudio = false;
		String bestPath = null;
		for (String name : entries) {
			int type = cmp.classifyExtension(name);
			if (type == 0) {
				String filePath = tb.formatAt(prefixLen, name);
				long size = FileHandle.fileSize(filePath);
				// Strict greater-than keeps the first of equal-sized images, and starting at 0
				// skips empty files.
				if (size > bestSize) {
					bestSize = size;
					bestPath = filePath;
				}
			} else if (type == 1) {
				hasAudio = true;
			}
		}

		// Without any type-1 file, bestPath is dropped and null is passed.
		AssetLocation cc = AssetLocation.fromPath(writer, hasAudio ? bestPath : null);
		if (cc != null) return cc;

		// Otherwise use the first file of type 1 that is not a known track
		Arrays.sort(entries, CaseInsensitiveComparator.INSTANCE);
		prefixLen = tb.finishWithSeparator(dirPath);
		String firstChunkPath = null;
		for (String name : entries) {
			if (cmp.classifyExtension(name) == 1) {
				String filePath = tb.formatAt(prefixLen, name);
				// A file that TypeEntry already knows by size and name is passed over.
				if (TypeEntry.find(FileHandle.fileSize(filePath), name) == null) {
					firstChunkPath = filePath;
					break;
				}
			}
		}

		return AssetLocation.resolve(writer, firstChunkPath);
	}

	// ---- Storage volumes ----

	public static List getStorageVolumes() {
		// Returns the cached list once it is set.
		List sv = volumes;
		if (sv != null) return sv;

		StorageManager sm = AppRuntime.storageManager;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sv = sm.getStorageVolumes();
			// From Android 11, volumes whose getDirectory() is null are dropped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				List filtered = new ArrayList();    // list of filtered StorageVolumes

				for (int i = 0, n = sv.size(); i < n; i++) {
					StorageVolume volume = (StorageVolume) sv.get(i);
					if (volume.getDirectory() != null) {
						filtered.add(volume);
					}
				}
				sv = filtered;
			}
		} else {
			// Before Android 7 the volume array is wrapped as a fixed-size list.
			sv = Arrays.asList(sm.getVolumeList());
		}

		volumes = sv;
		return sv;
	}

	// ---- File utilities ----

	public static String[] listFiles(String fsPath) {
		// For any path other than "/", File.list() is returned as is, which is null when the
		// directory cannot be listed.
		File file = new File(fsPath);
		String files[] = file.list();

		if (fsPath.length() != 1) return files;
		// If the root cannot be listed, a fixed set of common mount names is offered in its place.
		if (files == null || files.length == 0) return new String[]{"extSdCard", "external_sd", "mnt", "sdcard", "storage"};

		// System entries hidden in the root directory (sorted for binary search)
		String hiddenEntries[] = {".system", "acct", "cache", "config", "d", "data", "dev", "etc", "firmware", "knox_data", "lib", "oem", "persdata", "proc", "res", "root", "sbin", "selinux", "sys", "system", "tmp-mksh", "vendor"};

		int count = files.length;
		int newCount = count;

		for (int i = 0; i < count; i++) {
			String name = files[i];
			// Hidden names are nulled and counted, then the remaining names are compacted in their
			// original order.
			if (Arrays.binarySearch(hiddenEntries, name) >= 0) {
				files[i] = null;
				newCount--;
			}
		}

		// If every root entry is hidden, the hidden list itself is returned.
		if (newCount == 0) return hiddenEntries;

		String newFiles[] = new String[newCount];
		int j = 0;
		for (int i = 0; i < count; i++) {
			String name = files[i];
			if (name != null) {
				newFiles[j++] = name;
			}
		}

		return newFiles;
	}

	public static String getFileName(String filePath) {
		// Examples: "/a/b" gives "b", "/" gives "/", and a name with no slash (idx -1) is returned
		// whole.
		int idx = filePath.lastIndexOf('/');
		if (idx == 0 && filePath.length() == 1) return filePath;
		return filePath.substring(idx + 1);
	}

	public static String getParentPath(String filePath) {
		int idx = filePath.lastIndexOf('/');
		if (idx == 0) {
			if (filePath.length() == 1) {
				// "/" => null
				return null;
			}
			// "/a" => "/"
			return "/";
		}
		// For example, "/a/b" gives "/a" and "/a/" gives "/a".
		return filePath.substring(0, idx);
	}
}
