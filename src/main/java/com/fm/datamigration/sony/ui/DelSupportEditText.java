package com.fm.datamigration.sony.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text that hands the delete key to a listener. With a listener set, delete (from the
 * hardware key or from the soft keyboard) is consumed here and the listener removes the text
 * itself; without one the field deletes as usual.
 */
public class DelSupportEditText extends AppCompatEditText {
    private DelKeyEventListener delKeyEventListener;

    public DelSupportEditText(Context context) {
        super(context);
    }

    public DelSupportEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelSupportEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        delKeyEventListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        return base == null ? null : new DelInputConnection(base);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
            delKeyEventListener.onDelKeyEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Called once for each delete the user makes. */
    public interface DelKeyEventListener {
        void onDelKeyEvent();
    }

    private class DelInputConnection extends InputConnectionWrapper {
        DelInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    delKeyEventListener.onDelKeyEvent();
                }
                return true;
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0 && delKeyEventListener != null) {
                delKeyEventListener.onDelKeyEvent();
                return true;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
