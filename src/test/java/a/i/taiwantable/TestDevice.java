package a.i.taiwantable;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The storage a device has: one external volume that holds the public folders and the OBB folder.
 * It also forgets the FileProvider roots that an earlier test's folders left in the library's
 * static cache, which a device would not keep from one app start to the next.
 */
public final class TestDevice {

    public static File storage() throws Exception {
        // Robolectric keeps the base of these volumes from test to test: a new name gives a new one
        File sd = ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime());
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sd.toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return sd;
    }

    /**
     * Gives or takes this app's all-files access (op 92 is MANAGE_EXTERNAL_STORAGE).
     */
    public static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
