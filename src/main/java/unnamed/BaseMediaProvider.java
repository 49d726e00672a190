/*
 * Content provider base that refuses every table operation: insert, query and getType return null,
 * and delete and update report zero rows. All of these are final, so subclasses cannot change
 * them. Its only work is onCreate, which starts AppRuntime from the provider's context and returns
 * true so the platform treats the provider as loaded.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class BaseMediaProvider extends ContentProvider {
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public final boolean onCreate() {
        Context ctx = getContext();
        AppRuntime.init(ctx);
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
