package app.player.view;

import android.app.Activity;
import android.provider.Settings;

public final class BrightnessUtils {

    /**
     * The system screen brightness, 0-255; 0 when the setting is missing.
     */
    public static float getBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }
}
