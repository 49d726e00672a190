/*
 * Confirms and carries out deletion of a single file (any kind but 0) or of a directory (kind 0).
 * canShow reads the path from pendingArgs, stores it in file and builds the message. For a
 * directory it also lists the children, directories first and tinted. onBeforeConfirm then acts on
 * that stored file: a directory goes to DeleteOrLoadTask, while a file is deleted directly when
 * writable or else through the external-storage documents provider, and on success the matching
 * Folder and any current playback are refreshed. deleteMediaFile is the entry point for media
 * paths and chooses between this dialog and the system MediaStore delete request.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mdmt.sabp.A;
import mdmt.sabp.R;

public final class DeleteDialog extends ManagedDialog {
    /**
     * Set by canShow and read by onBeforeConfirm, so canShow must have returned true before a
     * confirm can act on it.
     */
    public File file;
    public final int kind;
    public DeleteDialog(View targetView, int kind) {
        super(targetView);
        this.kind = kind;
    }
    /**
     * Returns false only in the non-directory branch when key "a" is absent; the directory branch
     * reads key "0" instead and always returns true.
     */
    @Override public final boolean canShow() {
        switch (kind) {
        default:
            // Key "a" is the key deleteMediaFile puts in its Bundle before showing dialog 2.
            String path = pendingArgs.getString("a");
            if (path == null) return false;
            file = new File(path);

            String name = file.getName();
            setMessage(AppRuntime.resources.getString(R.string.d_delete_file_msg, name));

            setButtonWithText(BUTTON_POSITIVE, R.string.yes, this);
            setNegativeButtonText(R.string.no);
            return true;
        case 0:
            path = pendingArgs.getString("0");
            file = new File(path);

            name = file.getName();
            // File.list returns null when the path isn't a readable directory; len then falls to 0
            // and the listing area is hidden further down.
            String[] list = file.list();
            Resources res = AppRuntime.resources;
            A act = activity;
            LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);
            int pad = TouchableGroup.toPixels(16);
            ll.setPadding(pad, pad, pad, pad);

            ScrollTextView diTv = new ScrollTextView(ll, 18, -1);
            diTv.setText(res.getString(R.string.d_delete_dir_msg, name));
            ll.addView(diTv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ScrollView linkSv = new ScrollView(act);
            linkSv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            linkSv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            linkSv.setScrollbarFadingEnabled(false);
            // Zero height with weight 1 makes the scroll view take only the space left under the
            // message, so a long listing scrolls while the message stays in view.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            lp1.topMargin = TouchableGroup.toPixels(8);
            ll.addView(linkSv, 1, lp1);

            ScrollTextView linkTv = new ScrollTextView(ll, 18, -1);
            linkSv.addView(linkTv, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            TextBuilder tb = TextBuilder.smallBuilder;
            // prefixLen is handed to formatAt for every child, so each child's full path is built
            // on the same directory prefix without rebuilding it.
            int prefixLen = tb.finishWithSeparator(path);
            int len = list != null ? list.length : 0;
            ObjectList<NavItem> dirX = new ObjectList<NavItem>(NavItem.class, len + 1);
            ObjectList<NavItem> fileX = new ObjectList<NavItem>(NavItem.class, len + 1);
            for (int i = 0; i < len; ++i) {
                String name2 = list[i];
                String path2 = tb.formatAt(prefixLen, name2);
                File file2 = new File(path2);
                // Entries that are neither regular files nor directories are left out of the
                // listing.
                if (file2.isFile()) {
                    NavItem info = new RecentEntry();
                    info.key = name2;
                    // The listing loops below treat flags 2 as a directory, so giving files 5
                    // makes the first file end the first loop.
                    info.flags = 5;
                    fileX.add(info);
                } else if (file2.isDirectory()) {
                    NavItem info = new DirectoryScanner(name2, null);
                    dirX.add(info);
                }
            }
            ObjectList<NavItem> sortedX = new ObjectList<NavItem>(NavItem.class, dirX.size + fileX.size);
            EntryComparator comparator = EntryComparator.INSTANCE;
            // Each group is sorted on its own and then concatenated, so directories precede files
            // whatever the comparator would say across the groups.
            dirX.sort(comparator);
            fileX.sort(comparator);
            sortedX.addAll(dirX.elements, 0, dirX.size);
            sortedX.addAll(fileX.elements, 0, fileX.size);

            // directories come first and are highlighted
            NavItem[] infos = (NavItem[]) sortedX.elements;
            int count = sortedX.size;
            int i;
            for (i = 0; i < count; ++i) {
                NavItem info = infos[i];
                if (info.flags != 2) break;
                tb.appendString(info.key);
                tb.appendString("\n\n");
            }
            // Marks the end of the directory names without their trailing separator; starting from
            // an empty builder, directories "a" and "bc" give "a\n\nbc\n\n", position 7 and
            // dirXLen 5, which covers "a\n\nbc".
            int dirXLen = tb.position - 2;
            for (; i < count; ++i) {
                tb.appendString(infos[i].key);
                tb.appendString("\n\n");
            }

            // After both loops i equals count, so this holds when at least one entry was listed;
            // the last "\n\n" is dropped before the text is taken.
            if (i > 0) {
                tb.position -= 2;
                CharSequence msg = tb.toStringAndReset();
                // A dirXLen that isn't positive means there are no directory names to tint, so the
                // plain text is used.
                if (dirXLen > 0) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
                    ssb.setSpan(new ForegroundColorSpan(ScrollTextView.textColors[1]), 0, dirXLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    msg = ssb;
                }
                linkTv.setText(msg);
            } else {
                // An empty or unreadable directory shows only the message.
                linkSv.setVisibility(View.GONE);
            }

            setView(ll);
            setButtonWithText(BUTTON_POSITIVE, R.string.yes, this);
            setNegativeButtonText(R.string.no);
            return true;
        }
    }

    // 0: not yet known, 1: secondary user, 2: system user
    public static int userType;

    @Override public final void onBeforeConfirm() {
        switch (kind) {
        default:
            File file = this.file;
            // Writable files use File.delete; otherwise deleteFromSaf is tried, which returns
            // false when no matching removable volume is found.
            boolean r = file.canWrite() ? file.delete() : deleteFromSaf(file, TextBuilder.smallBuilder);
            if (!r) {
                AppRuntime.showToast(R.string.toast_deletion_failed, Toast.LENGTH_SHORT);
            } else {
                String p = file.getAbsolutePath();
                // Derives the parent folder's name, its last path component, which is what
                // Folder.findByPath is queried with: "/sdcard/Music/a.mp3" has lastSlash 13 and a
                // previous slash at 7, giving "Music"; "/a.mp3" gives "/"; "/" itself gives null.
                int lastSlash = p.lastIndexOf('/');
                String folder;
                if (lastSlash == 0) folder = p.length() != 1 ? "/" : null;
                else {
                    int i = p.lastIndexOf('/', lastSlash - 1);
                    folder = i != -1 ? p.substring(i + 1, lastSlash) : null;
                }
                if (folder != null) {
                    Folder book = Folder.findByPath(folder);
                    if (book != null) {
                        // When the folder is the one being played, the player's own item list is
                        // reloaded instead of the Folder's.
                        if (book == PlaybackSession.currentBook) {
                            String currentName = PlaybackSession.currentBookmark.key;
                            QueuePlayer player = (QueuePlayer) PlaybackSession.current;
                            String deletedName = DirectoryScanner.getFileName(p);
                            // skipToNext runs only when the deleted file is the current bookmark;
                            // if it can't move on, the player gets command 6, its progress is set
                            // to 0 and the controller is refreshed.
                            if (deletedName.equals(currentName) && !player.skipToNext()) {
                                player.sendCommand(6, 0, 0);
                                player.setProgress(0);
                                PlaybackController.refresh();
                            }

                            // The old item list is kept when loadEntries returns null.
                            PathEntry2[] files = player.owner.loadEntries();
                            if (files != null) player.items = files;
                        } else book.loadEntries();
                    }

                    // Sent for any resolved parent folder, even when no Folder matched it.
                    DualPaneLayout.broadcastEvent(20, null);
                }
            }
            return;
        case 0:
            // Directory deletion is handed to DeleteOrLoadTask with the activity's content view;
            // nothing is deleted here.
            new DeleteOrLoadTask(activity.contentView, this.file);
            return;
        }
    }

    /**
     * False unless storage is legacy, and false for paths ending in "sdcard"; otherwise true when
     * a '/' appears at index 2 or later, so "/storage/x" is true while "/a" and "/mnt/sdcard" are
     * false.
     */
    public static boolean isDeletableSdPath(String p) {
        if (!DeviceUtils.isLegacyStorage()) return false;
        if (p.endsWith("sdcard")) return false;
        for (int i = 2, e = p.length(); i < e; ++i) {
            if (p.charAt(i) == '/') return true;
        }
        return false;
    }

    /**
     * Finds the non-primary, mounted volume with a UUID whose canonical path is a prefix of the
     * file's canonical path, builds the file's document URI under that volume and calls
     * DocumentsContract.deleteDocument. Returns false when no volume matches or every delete
     * attempt fails. tb serves only as scratch space.
     */
    public static boolean deleteFromSaf(File file, TextBuilder tb) {
        String filePath = null, uuid;
        StorageVolume pendingSaf = null;
        {
            try {
                // On IOException filePath stays null.
                filePath = file.getCanonicalPath();
            } catch (IOException e) {
            }

            List<StorageVolume> volumes = DirectoryScanner.getStorageVolumes();
            for (int i = 0, len = volumes.size(); i < len; ++i) {
                StorageVolume volume = volumes.get(i);
                uuid = volume.getUuid();
                // Volumes without a UUID are skipped because the document ID built below is the
                // UUID followed by the relative path.
                if (!volume.isPrimary() && volume.getState().equals(Environment.MEDIA_MOUNTED) && uuid != null) {
                    String p = DeviceUtils.getVolumePath(volume);
                    p = DeviceUtils.getCanonicalPath(p);
                    if (p != null && StorageAccessPage.isPathPrefix(p, filePath)) {
                        pendingSaf = volume;
                        break;
                    }
                }
            }
            if (pendingSaf == null) return false;
        }

        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        b.authority("com.android.externalstorage.documents");

        String volumePath = DeviceUtils.getVolumePath(pendingSaf);
        volumePath = DeviceUtils.getCanonicalPath(volumePath);

        filePath = null;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
        }

        uuid = pendingSaf.getUuid();
        // With UUID "ABCD-1234", volume "/storage/ABCD-1234" and file "/storage/ABCD-1234/Music/a
        // b.mp3", the path becomes "/tree/ABCD-1234%3A/document/ABCD-1234%3AMusic%2Fa%20b.mp3",
        // where %3A is an encoded ':'.
        tb.appendString("/tree/");
        tb.appendString(uuid);
        tb.appendString("%3A");
        tb.appendString("/document/");
        tb.appendString(uuid);
        tb.appendString("%3A");
        int volumePathLength = volumePath.length();
        // The +1 skips the separator after the volume path, and Uri.encode also escapes '/' so the
        // whole relative path stays one document ID; when the file is the volume root nothing is
        // appended.
        if (volumePathLength != filePath.length()) tb.appendString(Uri.encode(filePath.substring(volumePathLength + 1)));
        // encodedPath keeps the already escaped text from being escaped a second time.
        b.encodedPath(tb.toStringAndReset());

        // content://com.android.externalstorage.documents/tree/{uuid}:/document/{uuid}:{path}
        Uri uri = b.build();
        ContentResolver cr = AppRuntime.appContext.getContentResolver();
        boolean r = false;
        try {
            // Any exception from the provider counts as a failed delete.
            r = DocumentsContract.deleteDocument(cr, uri);
        } catch (Exception e) {
        }
        if (!r) {
            int t = userType;
            // The user type is worked out once and then cached in the static userType for later
            // calls.
            if (t == 0) {
                // Before M, a UID below 100000 means user 0, since Android UIDs are the user ID
                // times 100000 plus the app ID; from M on, UserManager.isSystemUser answers
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? android.os.Process.myUid() < 100000 : ((UserManager) AppRuntime.appContext.getSystemService(Context.USER_SERVICE)).isSystemUser()) t = 2;
                else t = 1;
                userType = t;
            }
            // a secondary user retries through the owner user's documents provider
            if (t == 1) {
                Uri.Builder ownerBuilder = uri.buildUpon();
                // The "0@" prefix addresses user 0's instance of the documents provider.
                ownerBuilder.authority("0@com.android.externalstorage.documents");
                Uri ownerUri = ownerBuilder.build();
                try {
                    r = DocumentsContract.deleteDocument(cr, ownerUri);
                } catch (Exception e) {
                }
            }
        }
        return r;
    }

    /**
     * With legacy storage, a true return from StorageAccessPage.requestWriteAccess ends the call;
     * otherwise dialog 2 is shown with the path under key "a". Without legacy storage the
     * canonical path is looked up in the MediaStore audio, video and image tables in that order,
     * and the first single-row match goes to the system delete request; a toast reports a missing
     * match or a failed launch.
     */
    public static void deleteMediaFile(View targetView, String path) {
        if (DeviceUtils.isLegacyStorage()) {
            if (StorageAccessPage.requestWriteAccess(targetView, path)) return;
            Bundle args = new Bundle(1);
            args.putString("a", path);
            ManagedDialog.show(targetView, 2, null, args);
            return;
        }

        ContentResolver cr = AppRuntime.appContext.getContentResolver();
        Uri uri = null;
        // A null canonical path skips the lookup, leaving uri null and ending in the failure
        // toast.
        path = DeviceUtils.getCanonicalPath(path);
        if (path != null) {
            String[] projection = { MediaStore.Audio.Media._ID };
            String[] selectionArgs = { path };
            String where = MediaStore.Files.FileColumns.DATA + "=?";
            for (int i = 0; i < 3; ++i) {
                Uri media;
                switch (i) {
                case 0:
                    media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case 1:
                    media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                }

                // Query errors are swallowed and the next table is tried.
                try (Cursor cursor = cr.query(media, projection, where, selectionArgs, null, null)) {
                    // Zero or several matching rows move on to the next table.
                    if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                        break;
                    }
                } catch (Throwable ex) {
                }
            }
        }

        boolean r = true;
        if (uri == null) r = false;
        else {
            PendingIntent intent;
            try {
                // createDeleteRequest is reached by reflection, and a reflection failure is
                // rethrown unchecked instead of being shown as a toast.
                intent = (PendingIntent) MediaStore.class.getDeclaredMethod("createDeleteRequest", ContentResolver.class, Collection.class).invoke(null, cr, Collections.singletonList(uri));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            A act = (A) targetView.getContext();
            try {
                // The system shows its own confirmation, and its result comes back to the activity
                // under request code 2.
                act.startIntentSenderForResult(intent.getIntentSender(), 2, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                r = false;
            }
        }
        if (!r) {
            AppRuntime.showToast(R.string.toast_deletion_failed, Toast.LENGTH_SHORT);
        }
    }
}
