package com.peltevan.client.numberprogressbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal progress bar with its percentage, from the served NumberProgressBar library.
 */
public class NumberProgressBar extends com.daimajia.numberprogressbar.NumberProgressBar {

    public NumberProgressBar(Context context) {
        super(context);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
