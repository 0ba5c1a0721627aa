/*
 * Stacks LETTERS in equal slots down the view's height and colours the slot under the finger. Each
 * touch's y position is mapped to a slot, and the listener hears a label only when the slot
 * changes. Lifting or cancelling the touch clears the highlight.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical index bar: popular (✯), recently used (❤), the first letter section (❃), then A to Z.
 * Touching or dragging over a label tells the listener that label.
 */
public class YOzSideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public static final String[] LETTERS = {"\u272F", "\u2764", "\u2743", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener listener;
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YOzSideBar(Context context) {
        super(context);
    }

    public YOzSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a height of 580 with 29 labels gives 20 px slots.
        float itemHeight = (float) getHeight() / LETTERS.length;
        // The text is 80% of the slot height or of the view width, whichever is smaller.
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#0F7BC4") : Color.parseColor("#595757"));
            // The baseline sits 20% of a slot above the slot's bottom: with 20 px slots, label 0
            // is drawn at y=16.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: y=250 in a height of 580 gives 250/580*29 = 12.5, truncated to 12, which is
        // "J". A touch above or below the view falls outside the range check and is ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null)
                listener.onTouchingLetterChanged(LETTERS[index]);
        }
        invalidate();
        // Returning true keeps move and up events coming to this view after the down.
        return true;
    }
}
