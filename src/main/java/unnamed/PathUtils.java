/*
 * Turns an intent's data Uri into a filesystem path. For the content scheme it queries the content
 * resolver for the MediaStore DATA column; for any other scheme it takes the Uri's own path.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtils {

    /**
     * The file path of the intent's data: a file Uri's own path, or the MediaStore data column
     * of a content Uri.
     */
    public static String getPath(Context context, Intent intent) {
        Uri uri = intent.getData();
        // Every non-content scheme, file included, falls through to uri.getPath().
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            // A null cursor and an empty result both end here, so callers must allow for a null
            // path.
            return null;
        }
        return uri.getPath();
    }
}
