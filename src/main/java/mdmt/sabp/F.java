/*
 * Content provider serving files. The F authority opens a filesystem path read-only. The FP
 * authority maps a path to an asset location and wraps its descriptor with offset and size.
 */
package mdmt.sabp;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.AssetLocation;
import unnamed.BaseMediaProvider;
import unnamed.ExtensionComparator;

public class F
        extends BaseMediaProvider
{
    public static Uri buildContentUri(String authority, String path)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(authority);
        // Escapes % as %25 because encodedPath takes text as already encoded. For example, a%20b
        // decodes back to a%20b instead of becoming "a b".
        builder.encodedPath(path.replace("%", "%25"));
        return builder.build();
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        String authority = uri.getAuthority();
        // Only the F authority is served here; others get null.
        if("mdmt.sabp.F".equals(authority)) {
            return ParcelFileDescriptor.open(
                    new File(uri.getPath()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return null;
    }

    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        String path = uri.getPath();
        int type;
        AssetFileDescriptor afd;

        String authority = uri.getAuthority();
        if("mdmt.sabp.F".equals(authority)) {
            return super.openAssetFile(uri, mode);
        } else if("mdmt.sabp.FP".equals(authority)) {
            AssetLocation location;
            // Type 0 from classifyExtension uses AssetLocation.fromPath, and any other type uses
            // AssetLocation.resolve. A null location yields null.
            type = new ExtensionComparator().classifyExtension(path);
            if(type == 0) {
                location = AssetLocation.fromPath(null, path);
            } else {
                location = AssetLocation.resolve(null, path);
            }
            afd = null;
            if(location == null) return afd;
            // adoptFd takes ownership, so closing the returned descriptor also closes
            // location.source.fd.
            afd = new AssetFileDescriptor(
                    ParcelFileDescriptor.adoptFd(location.source.fd),
                    location.offset,
                    location.size);
            return afd;
        }
        return null;
    }
}
