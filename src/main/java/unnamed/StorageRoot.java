/*
 * Lists the device's storage locations once and caches them: the primary storage, then the
 * filesystem root /, then each usable secondary volume. resolvePath splits an absolute path into
 * the root with the longest matching prefix and the remainder. getDisplayName names a root for the
 * user.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.util.Pair;

import java.io.File;
import java.util.List;

import mdmt.sabp.R;

public final class StorageRoot {
	public final String path;
	public final boolean primary;
	public final boolean root;
	public final String label;
	public final StorageVolume volume;

	public StorageRoot(boolean primary, String path, String volumeLabel, StorageVolume volume) {
		this.path = path;
		this.primary = primary;
		// A one-character path such as "/" marks the filesystem root.
		this.root = path.length() == 1;
		this.label = volumeLabel;
		this.volume = volume;
	}

	/**
	 * Example: with roots /storage/emulated/0 and /, the path /storage/emulated/0/Books/a gives
	 * that root and Books/a. The path /data/x gives / and data/x, and a path equal to its root
	 * gives an empty string.
	 */
	public static Pair resolvePath(String path) {
		StorageRoot[] roots = getRoots();
		StorageRoot selectedRoot = null;
		for (int i = 0; i < roots.length; ++i) {
			StorageRoot volume = roots[i];
			String rootPath = volume.path;
			if (path.startsWith(rootPath)) {
				if (selectedRoot == null || selectedRoot.path.length() < rootPath.length()) {
					selectedRoot = volume;
				}
			}
		}

		// noinspection ConstantConditions
		String relPath = selectedRoot.path;
		if (relPath.equals(path)) {
			relPath = "";
		} else {
			relPath = path.substring(selectedRoot.root ? 1 : relPath.length() + 1);
		}
		return new Pair(selectedRoot, relPath);
	}

	public static volatile StorageRoot[] cache;

	/**
	 * The first result is kept in cache and returned on every later call; nothing here clears it.
	 */
	public static StorageRoot[] getRoots() {
		StorageRoot[] cache = StorageRoot.cache;
		if (cache != null) {
			return cache;
		}
		List volumeList = DirectoryScanner.getStorageVolumes();
		int sdk = Build.VERSION.SDK_INT;
		int size = volumeList.size();
		int estimatedCount = size + 1;
		// Capacity covers primary, root and the volumes; before M no volume is skipped, so one
		// more slot is reserved.
		if (sdk < Build.VERSION_CODES.M) {
			++estimatedCount;
		}
		ObjectList list = new ObjectList(StorageRoot.class, estimatedCount);
		StorageVolume primary = null;
		String primaryPath;
		int startIndex = 0;
		// Before M the primary path comes from Environment, and a volume at that same path is
		// skipped later. From M the first volume is the primary and the loop starts after it; on R
		// and later with no volumes, the system's primary volume is used.
		if (sdk < Build.VERSION_CODES.M) {
			primaryPath = Environment.getExternalStorageDirectory().getPath();
		} else {
			if (size == 0 && sdk >= Build.VERSION_CODES.R) {
				primary = AppRuntime.storageManager.getPrimaryStorageVolume();
			} else {
				primary = (StorageVolume) volumeList.get(0);
			}
			if (!primary.isPrimary()) {
				DeviceUtils.reportError(primary.toString());
			}
			if (sdk >= Build.VERSION_CODES.R) {
				primaryPath = Environment.getExternalStorageDirectory().getPath();
			} else {
				primaryPath = DeviceUtils.getVolumePath(primary);
			}
			startIndex = 1;
		}
		list.add(new StorageRoot(true, primaryPath, null, primary));
		list.add(new StorageRoot(false, "/", null, null));
		for (int index = startIndex; index < size; index++) {
			StorageVolume volume = (StorageVolume) volumeList.get(index);
			String volumePath;
			if (sdk >= Build.VERSION_CODES.R) {
				File file = volume.getDirectory();
				if (file == null) {
					continue;
				}
				volumePath = file.getPath();
			} else {
				volumePath = volume.getPath();
			}

			if (volumePath == null) {
				DeviceUtils.reportError(volume.toString());
			}
			// Before R, only volumes mounted read-write or read-only are listed.
			if (sdk < Build.VERSION_CODES.R) {
				String state = volume.getState();
				boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				if (!mounted || sdk < Build.VERSION_CODES.M && primaryPath.equals(volumePath)) {
					continue;
				}
			}
			String label = volume.getUserLabel();
			if (label != null && label.length() != 0) {
				// A label of the form XXXX-XXXX in hex digits is a volume serial, not a name
				if (label.length() == 9 && label.charAt(4) == '-') {
					// Example: 1A2B-3C4D counts as a serial and is dropped, so the root shows the
					// external storage string; lowercase hex digits do not match.
					boolean serial = true;
					for (int j = 0; j < 9; j++) {
						if (j == 4) {
							continue;
						}
						char c = label.charAt(j);
						boolean isHex = c >= '0' && c <= '9' || c >= 'A' && c <= 'F';
						if (!isHex) {
							serial = false;
							break;
						}
					}
					if (serial) {
						label = null;
					}
				}
			} else {
				label = null;
			}
			StorageRoot storageRoot = new StorageRoot(false, volumePath, label, volume);
			list.add(storageRoot);
		}
		return StorageRoot.cache = (StorageRoot[]) list.toArray();
	}

	/**
	 * The primary flag takes precedence over root, and an unlabelled secondary volume gets the
	 * generic external storage string.
	 */
	public final String getDisplayName() {
		Resources resources = AppRuntime.resources;
		if (this.primary) {
			return resources.getString(R.string.main_storage);
		} else if (this.root) {
			return "/";
		} else {
			String label = this.label;
			if (label != null) {
				return label;
			} else {
				return resources.getString(R.string.external_storage);
			}
		}
	}
}
