package com.peltevan.client.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells its listener when the soft keyboard shows or hides, seen as the
 * layout losing (or getting back) more than a quarter of the tallest height it had at its width.
 */
public class RelativeLayoutThatDetectsSoftKeyboard extends RelativeLayout {

    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private Listener listener;
    private int fullHeight;

    public RelativeLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            fullHeight = 0;
        fullHeight = Math.max(fullHeight, h);
        if (listener != null)
            listener.onSoftKeyboardShown(h < fullHeight * 3 / 4);
    }
}
