/*
 * Base insets implementation that reports nothing: no insets, no display cutout, not round, not
 * consumed, and its setters do nothing. The wrapped WindowInsetsWrapper comes back from
 * getWindowInsets, getRootWindowInsets and getConsumedWindowInsets, while inset returns the shared
 * CONSUMED_INSETS whatever the amounts. equals and hashCode use the same five getter values, so
 * subclasses that override those getters keep the two consistent.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import java.util.Objects;

public class WindowInsetsHolder {

    public static final WindowInsetsWrapper CONSUMED_INSETS;

    public final WindowInsetsWrapper impl;

    static {
        // Chooses the SDK-specific variant (30 and up, 29, otherwise the 20 one) and keeps the
        // consumed insets reached from it, built once when the class loads.
        int sdkInt = Build.VERSION.SDK_INT;
        CONSUMED_INSETS = (sdkInt >= 30 ? new WindowInsetsImpl30() : sdkInt >= 29 ? new WindowInsetsImpl29() : new WindowInsetsImpl20())
                .getRootWindowInsets().impl.getWindowInsets().impl.getRootWindowInsets().impl.getConsumedWindowInsets();
    }

    public WindowInsetsHolder(WindowInsetsWrapper windowInsetsWrapper) {
        this.impl = windowInsetsWrapper;
    }

    public void setStableInsets(InsetBounds insets) {
    }

    public void setRootWindowInsets(WindowInsetsWrapper windowInsets) {
    }

    public void onViewAttached(View view) {
    }

    /**
     * Gesture, mandatory gesture and tappable insets all follow getSystemWindowInsets, so
     * overriding that one getter changes all four.
     */
    public InsetBounds getSystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetBounds getMandatorySystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetBounds getTappableElementInsets() {
        return getSystemWindowInsets();
    }

    public InsetBounds getStableInsets() {
        return InsetBounds.NONE;
    }

    public boolean isRound() {
        return false;
    }

    public void setInsets(InsetBounds[] insets) {
    }

    public WindowInsetsWrapper inset(int left, int top, int right, int bottom) {
        return CONSUMED_INSETS;
    }

    public WindowInsetsWrapper getWindowInsets() {
        return this.impl;
    }

    public WindowInsetsWrapper getRootWindowInsets() {
        return this.impl;
    }

    public boolean isConsumed() {
        return false;
    }

    public InsetBounds getInsets(int typeMask) {
        return InsetBounds.NONE;
    }

    public InsetBounds getSystemWindowInsets() {
        return InsetBounds.NONE;
    }

    public WindowInsetsWrapper getConsumedWindowInsets() {
        return this.impl;
    }

    public DisplayCutoutInfo getDisplayCutout() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowInsetsHolder)) {
            return false;
        }
        WindowInsetsHolder other = (WindowInsetsHolder) o;
        return isConsumed() == other.isConsumed() && isRound() == other.isRound() && Objects.equals(getSystemWindowInsets(), other.getSystemWindowInsets()) && Objects.equals(getStableInsets(), other.getStableInsets()) && Objects.equals(getDisplayCutout(), other.getDisplayCutout());
    }

    @Override
    public int hashCode() {
        return Objects.hash(Boolean.valueOf(isConsumed()), Boolean.valueOf(isRound()), getSystemWindowInsets(), getStableInsets(), getDisplayCutout());
    }
}
