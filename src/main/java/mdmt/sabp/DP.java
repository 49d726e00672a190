/*
 * Media provider whose asset-file requests always return null, so it never serves a stream.
 */
package mdmt.sabp;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import unnamed.BaseMediaProvider;

public final class DP
        extends BaseMediaProvider
{
    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode)
    {
        "/1".equals(uri.getPath());
        return null;
    }
}
