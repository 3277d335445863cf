// Stand-in for the Android support library's FileProvider (not served by the reachable registries):
// makes the content:// Uri of a file under the given authority, as the storage list hands it to a viewer.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * Unlike the support library, this ignores the provider's configured paths. Any file maps
     * under "root", where the library throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("root").appendEncodedPath(Uri.encode(file.getAbsolutePath(), "/").substring(1)).build();
    }
}
