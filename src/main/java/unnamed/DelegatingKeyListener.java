package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Everything is forwarded to delegate except key-down for the two delete keys.
 */
public final class DelegatingKeyListener implements KeyListener {
    public final KeyListener delegate;

    public DelegatingKeyListener(KeyListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable editable, int i) {
        this.delegate.clearMetaKeyState(view, editable, i);
    }

    @Override
    public final int getInputType() {
        return this.delegate.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable editable, int keyCode, KeyEvent event) {
        // Delete and forward delete are offered to EmojiProcessor first.
        boolean handled;
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            // Forward delete passes true to EmojiProcessor.delete, while delete (line below) passes false.
            handled = keyCode == KeyEvent.KEYCODE_FORWARD_DEL && EmojiProcessor.delete(editable, event, true);
        } else {
            handled = EmojiProcessor.delete(editable, event, false);
        }

        // When EmojiProcessor consumes the key, meta state is adjusted as after a normal keypress, and the
        // delegate never sees the key.
        if (handled) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
            return true;
        }
        // Other keys, and delete keys that EmojiProcessor declines, fall through to the delegate.
        if (this.delegate.onKeyDown(view, editable, keyCode, event)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean onKeyOther(View view, Editable editable, KeyEvent event) {
        return this.delegate.onKeyOther(view, editable, event);
    }

    @Override
    public final boolean onKeyUp(View view, Editable editable, int i, KeyEvent event) {
        return this.delegate.onKeyUp(view, editable, i, event);
    }
}
