/*
 * Lets media browser clients connect to the app's existing media session and browse its chapters.
 * onCreate waits for PlaybackController's session and hands its token to the framework. onGetRoot
 * admits a client in four cases: it matches the last admitted uid and package, it is the system
 * uid, one of its signing digests appears in a raw resource, or it was granted one of two media
 * permissions. onLoadChildren then ignores the parent id and returns every valid folder and track
 * chapter, sorted by compare with the most recently used first.
 */
package mdmt.sabp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.service.media.MediaBrowserService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppRuntime;
import unnamed.Chapter;
import unnamed.DeviceUtils;
import unnamed.Folder;
import unnamed.ObjectList;
import unnamed.PlaybackController;
import unnamed.PlaybackSession;
import unnamed.TypeEntry;

/**
 * Browser service that lists known chapters to media clients as one flat list. It also acts as the
 * comparator for that list, ordering chapters by last use with the newest first.
 */
public final class AutoMediaService extends MediaBrowserService implements Comparator {
    /**
     * Set only after onCreate finds a PlaybackController and cleared in onDestroy, so code reading
     * it sees null whenever the service has no session to publish.
     */
    public static AutoMediaService instance;

    /**
     * These remember the last admitted client, so a repeat connection with the same uid and
     * package skips the package lookup. They start as 0 and null, and equals(null) is false, so
     * the first client goes through the checks unless it is the system uid.
     */
    public int callerUid;
    public String callerPackage;

    public final void onCreate() {
        super.onCreate();
        AppRuntime.init(this);
        PlaybackController controller = PlaybackController.instance;
        // Without a controller there is no session, so the service runs without a session token
        // and onGetRoot later refuses every client.
        if(controller == null) {
            return;
        }
        instance = this;

        // Wait until the media session is created
        while(true) {
            MediaSession s = controller.session;
            if(s != null) {
                this.setSessionToken(s.getSessionToken());
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if(PlaybackController.instance == null) {
            return null;
        }

        // The permission fallback needs the requested permissions and the digest check needs the
        // signatures; API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES.
        int flag = PackageManager.GET_PERMISSIONS;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            flag |= PackageManager.GET_SIGNING_CERTIFICATES;
        }
        else {
            flag |= PackageManager.GET_SIGNATURES;
        }

        boolean trusted;
        // The Android system uid is accepted without checks.
        if((clientUid == callerUid && clientPackageName.equals(callerPackage)) || clientUid == Process.SYSTEM_UID) {
            trusted = true;
        }
        else {
            trusted = false;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(clientPackageName, flag);

                // Check if the package signature is valid
                byte[][] digests = DeviceUtils.getSignatureDigests(info);
                // The resource is read as consecutive 32-byte records, and each record is compared
                // with every digest of the package. A short read is reported as error 23, but the
                // partly filled buffer is still compared.
                byte[] loadedDigest = new byte[32];
                // Read the signature in the resources
                try (InputStream is = AppRuntime.resources.openRawResource(R.raw.aasig)) {
                    // Check if any of the digest from the package is the same
                    // as the one in the resources, in which case we trust it.
                    while(is.available() != 0) {
                        if (is.read(loadedDigest) != 32) {
                            DeviceUtils.reportError(23);
                        }
                        for (byte[] d : digests) {
                            if (Arrays.equals(d, loadedDigest)) {
                                trusted = true;
                                break;
                            }
                        }
                        if (trusted || is.available() == 0)
                        {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the digests closes the digest route, even after a
                    // match was found, but the permission fallback below still runs.
                    DeviceUtils.reportError(e);
                    trusted = false;
                }

                if (!trusted) {
                    // If the signature is invalid, trust it if it has such permission
                    String[] permissions = info.requestedPermissions;
                    int nPerms = permissions != null ? permissions.length : 0;
                    int[] permissionFlags = info.requestedPermissionsFlags;
                    // Only permissions the package was actually granted count. The list is sorted
                    // so that binarySearch below can find names. A package that requests no
                    // permissions leaves the list empty and is refused.
                    List<String> runtimePermissionSubset = new ArrayList<>(nPerms);
                    for (int i = 0; i < nPerms; i++) {
                        if ((permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            runtimePermissionSubset.add(permissions[i]);
                        }
                    }
                    Collections.sort(runtimePermissionSubset);
                    String[] requiredPerm =
                            {
                                    "android.permission.MEDIA_CONTENT_CONTROL",
                                    "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"
                            };
                    // Either permission is enough: the loop stops at the first one found, so
                    // trusted ends false only when neither is granted.
                    for (String d : requiredPerm) {
                        trusted = Collections.binarySearch(runtimePermissionSubset, d) >= 0;
                        if (trusted) {
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package name that cannot be found is refused.
                trusted = false;
            }
        }

        if(!trusted)
            return null;

        // The admitted client is cached so its next onGetRoot returns at once.
        callerUid = clientUid;
        callerPackage = clientPackageName;

        Bundle extras = new Bundle(7);

        // Enable support for browsable and playable hints, shown as list items
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);

        // Enable support for "the most important items for offline playback"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            extras.putBoolean("android.service.media.extra.OFFLINE", true);
            extras.putBoolean("android.service.media.extra.RECENT", true);
        }

        // Let the client read every content URI of the file provider
        grantUriPermission(clientPackageName, F.buildContentUri("mdmt.sabp.FP", "/"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        PlaybackSession.state = 30;

        // The root id is never compared, because onLoadChildren ignores parentId, so browsing any
        // id gives the same flat list.
        return new BrowserRoot("\0", extras);
    }

    @Override
    public final void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Calls without options give the same result, since the three-argument form never reads
        // options.
        onLoadChildren(parentId, result, null);
    }

    /**
     * Merges Folder.pool and TypeEntry.pool, sorts them newest first, and sends only the
     * playable ones. Empty sources give an empty list.
     */
    public final void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result, Bundle options) {
        ObjectList folders = Folder.pool;
        ObjectList typeEntries = TypeEntry.pool;
        int folderCount = folders.size;
        int typeEntryCount = typeEntries.size;
        int nTotal = folderCount + typeEntryCount;
        ObjectList copy = new ObjectList(Chapter.class, nTotal + 1);
        copy.addAll(folders.elements, 0, folderCount);
        copy.addAll(typeEntries.elements, 0, typeEntryCount);
        copy.sort(this);
        Object[] arr = copy.elements;

        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>(nTotal);
        // Chapters whose isValid is false are dropped, so the list sent can be shorter than
        // nTotal. Each item's media id is the chapter's path.
        for(int i = 0; i < nTotal; i++) {
            Chapter e = (Chapter)arr[i];
            if (e.isValid()) {
                MediaDescription.Builder builder = new MediaDescription.Builder();
                builder.setMediaId(e.path);
                builder.setTitle(e.getTitle());
                MediaDescription desc = builder.build();

                items.add(new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }

        result.sendResult(items);
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // The arguments are swapped so a larger lastUsed sorts first. For lastUsed 100 against
        // 200, compare gives Long.compare(200, 100) = 1, which places the 200 item ahead.
        return Long.compare(((Chapter)rhs).lastUsed, ((Chapter)lhs).lastUsed);
    }
}
