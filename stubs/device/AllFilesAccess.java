/*
 * DEVICE STAND-IN (host side), not part of the app: the OS's all-files access switch. Robolectric's
 * Environment has no external volumes for Environment.isExternalStorageManager() to look at, so this
 * shadow answers it with what the user set on the system's all-files access page.
 */
package device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class AllFilesAccess extends ShadowEnvironment {
    public static boolean allowed = false;

    @Implementation
    protected static boolean isExternalStorageManager() {
        // Unlike Android, this ignores the calling app's own grant and answers only this flag.
        return allowed;
    }
}
