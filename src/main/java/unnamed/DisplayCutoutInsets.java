package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

/** A version of {@link gk0} that also exposes the display cutout. */
public class DisplayCutoutInsets extends gk0 {

    public DisplayCutoutInsets(
            mk0 windowInsetsCompat, WindowInsets platformInsets) {
        super(windowInsetsCompat, platformInsets);
    }

    @Override
    public mk0 a() {
        // consumeDisplayCutout returns new insets, so c itself is left as it was.
        return mk0.g(c.consumeDisplayCutout(), null);
    }

    @Override
    public ui e() {
        DisplayCutout cutout = c.getDisplayCutout();
        // Returns null when the window has no cutout.
        return cutout == null ? null : new ui(cutout);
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
        return Objects.equals(c, that.c)
                && Objects.equals(g, that.g);
    }

    @Override
    public int hashCode() {
        // Uses only c, which keeps it consistent with equals, since equal objects always have
        // equal c.
        return c.hashCode();
    }
}
