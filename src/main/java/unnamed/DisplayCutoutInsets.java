package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;

/** A version of {@link WindowInsetsCompatImpl21} that also exposes the display cutout. */
public class DisplayCutoutInsets extends WindowInsetsCompatImpl21 {

    public DisplayCutoutInsets(
            WindowInsetsCompat windowInsetsCompat, WindowInsets platformInsets) {
        super(windowInsetsCompat, platformInsets);
    }

    @Override
    public WindowInsetsCompat consumeDisplayCutout() {
        // consumeDisplayCutout returns new insets, so platformInsets itself is left as it was.
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets.consumeDisplayCutout(), null);
    }

    @Override
    public DisplayCutoutInfo getDisplayCutout() {
        DisplayCutout cutout = platformInsets.getDisplayCutout();
        // Returns null when the window has no cutout.
        return cutout == null ? null : new DisplayCutoutInfo(cutout);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DisplayCutoutInsets)) {
            return false;
        }
        DisplayCutoutInsets that = (DisplayCutoutInsets) other;
        return Objects.equals(platformInsets, that.platformInsets)
                && Objects.equals(rootViewVisibleInsets, that.rootViewVisibleInsets);
    }

    @Override
    public int hashCode() {
        // Uses only platformInsets, which keeps it consistent with equals, since equal objects
        // always have equal platformInsets.
        return platformInsets.hashCode();
    }
}
