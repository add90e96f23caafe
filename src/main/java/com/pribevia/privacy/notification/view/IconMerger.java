package com.pribevia.privacy.notification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal strip of the fake status bar that holds the notification icons (NotificationRow
 * views); NotificationHideService adds and removes them.
 */
public class IconMerger extends LinearLayout {

    public IconMerger(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after inflation, so the strip is horizontal whatever the XML says.
        setOrientation(HORIZONTAL);
    }
}
