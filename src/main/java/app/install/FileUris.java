package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's files, through its FileProvider.
 */
public class FileUris {

    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "a.i.taiwantable.fileprovider", file);
    }

    /**
     * Opens the package installer on the APK.
     */
    public static void install(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
