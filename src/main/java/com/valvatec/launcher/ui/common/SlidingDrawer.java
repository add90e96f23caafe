package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The quick-settings drawer pulled up over the home screen. The handle and content children are
 * named by android:handle / android:content. dispatchOpened / dispatchClosed move the focus into
 * the panel after it opened and out of it after it closed.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void dispatchOpened() {
        View content = getContent();
        // Made visible first, since a hidden view cannot take the focus.
        content.setVisibility(View.VISIBLE);
        content.requestFocus();
    }

    public void dispatchClosed() {
        View content = getContent();
        // Focus is cleared only when it sits inside the panel; focus elsewhere stays where it is.
        if (content.hasFocus()) {
            content.clearFocus();
        }
    }
}
