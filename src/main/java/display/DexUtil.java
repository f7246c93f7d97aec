package display;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;

/**
 * Detects Samsung DeX desktop mode. Samsung adds the public fields semDesktopModeEnabled and
 * SEM_DESKTOP_MODE_ENABLED to Configuration; they are read reflectively, so on other devices
 * DeX simply reads as off.
 */
public class DexUtil {

    public static boolean dexModeEnabled = false;
    // DeX runs on a display of its own while the phone keeps its screen
    public static boolean dexDualMode = false;
    public static String dexModeString = "off";

    public static boolean dexModeEnabled(Activity activity) {
        return dexModeEnabled(activity.getResources().getConfiguration());
    }

    /**
     * Reads the DeX state from the configuration and keeps it in the dexModeEnabled field.
     */
    public static boolean dexModeEnabled(Configuration config) {
        boolean enabled = false;
        try {
            Class<?> configClass = config.getClass();
            // The constant is static, so getInt ignores its argument, while the current state is
            // config's instance field. If either field is missing, DeX reads as off.
            enabled = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
                    == configClass.getField("semDesktopModeEnabled").getInt(config);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            // not a Samsung device with DeX
        }
        dexModeEnabled = enabled;
        return enabled;
    }

    /**
     * Updates dexDualMode and dexModeString from the last detected DeX state and the display the
     * activity runs on.
     */
    public static void checkDesktopMode(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Reads the field stored by the last dexModeEnabled call, so that call has to come first.
        // While DeX is off, dexDualMode is always false.
        dexDualMode = dexModeEnabled && display.getDisplayId() != Display.DEFAULT_DISPLAY;
        if (!dexModeEnabled) {
            dexModeString = "off";
        } else {
            dexModeString = dexDualMode ? "dual" : "standalone";
        }
    }
}
