/*
 * Shows a skip amount in seconds on a button whose background is a forward or a rewind icon.
 */
package com.mitara.audiobook;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button which can both skip backwards and skip forwards.
 */
public class SkipButton extends AppCompatButton {
    private boolean rewind = false;

    public SkipButton(Context context) {
        super(context);
    }

    public SkipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkipButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRewind(boolean rewind, String amount) {
        this.rewind = rewind;

        // amount is in milliseconds, and integer division truncates: "30000" shows 30 and "1500"
        // shows 1. A non-numeric string throws NumberFormatException.
        int seconds = Integer.valueOf(amount) / 1000;

        setSkipAmount(String.valueOf(seconds));
        background();
    }

    private void background() {
        // Chooses between two drawable pairs by SDK version, then picks rewind or forward inside
        // the pair by the flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop devices use the older image assets
            setBackgroundResource(rewind ? R.drawable.ic_rewind_icon : R.drawable.ic_forward_icon);
        } else {
            setBackgroundResource(rewind ? R.drawable.ic_rewind : R.drawable.ic_forward);
        }
    }
    private void setSkipAmount(String amount) {
        setText(amount);
    }
}
