/*
 * Keeps a TextView's transformation method and input filters in step with the enabled flag.
 * setVisibleState stores the flag and applies both: when on, the current transformation is wrapped
 * in an EmojiTransformation and this object's EmojiTextInputFilter is appended; when off, the
 * wrapper is unwrapped and every EmojiTextInputFilter is removed. setEnabledState only re-applies
 * the transformation, and only when passed true.
 */
package unnamed;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class TextViewEmojiHelper extends LegacyDataBootstrap {
    public boolean enabled;
    public final EmojiTextInputFilter emojiFilter;
    public final TextView textView;

    public TextViewEmojiHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.emojiFilter = new EmojiTextInputFilter(textView);
    }

    /**
     * An existing EmojiTransformation is left as is so it is never wrapped twice, and a
     * PasswordTransformationMethod is never wrapped, so masking stays; when disabled, only a
     * wrapper is replaced by its original transformation.
     */
    public final void applyTransformation() {
        TextView view = this.textView;
        TransformationMethod transform = view.getTransformationMethod();
        boolean enabled = this.enabled;
        TransformationMethod t = transform;
        if (enabled) {
            if (!(transform instanceof EmojiTransformation)) {
                if (!(transform instanceof PasswordTransformationMethod)) {
                    t = new EmojiTransformation(transform);
                }
            }
        } else if ((transform instanceof EmojiTransformation)) {
            t = ((EmojiTransformation) transform).original;
        }
        view.setTransformationMethod(t);
    }

    @Override // unnamed.LegacyDataBootstrap
    public final InputFilter[] applyInputFilters(InputFilter[] filters) {
        if (this.enabled) {
            for (InputFilter filter : filters) {
                if (filter == this.emojiFilter) {
                    return filters;
                }
            }
            int origLen = filters.length;
            InputFilter[] newArray = new InputFilter[origLen + 1];
            System.arraycopy(filters, 0, newArray, 0, origLen);
            newArray[origLen] = this.emojiFilter;
            return newArray;
        }
        SparseArray<InputFilter> emojiFilterIndices = new SparseArray<>(1);
        for (int index = 0; index < filters.length; index++) {
            InputFilter inputFilter = filters[index];
            if (inputFilter instanceof EmojiTextInputFilter) {
                emojiFilterIndices.put(index, inputFilter);
            }
        }
        int emojiFilterCount = emojiFilterIndices.size();
        if (emojiFilterCount == 0) {
            return filters;
        }
        int origLen = filters.length;
        InputFilter[] newArray = new InputFilter[filters.length - emojiFilterCount];
        int newArrayPos = 0;
        for (int i = 0; i < origLen; i++) {
            if (emojiFilterIndices.indexOfKey(i) < 0) {
                newArray[newArrayPos] = filters[i];
                newArrayPos++;
            }
        }
        return newArray;
    }

    @Override // unnamed.LegacyDataBootstrap
    public final void setEnabledState(boolean enabled) {
        if (enabled) {
            applyTransformation();
        }
    }

    @Override // unnamed.LegacyDataBootstrap
    public final void setVisibleState(boolean visible) {
        this.enabled = visible;
        applyTransformation();
        TextView view = this.textView;
        view.setFilters(applyInputFilters(view.getFilters()));
    }
}
