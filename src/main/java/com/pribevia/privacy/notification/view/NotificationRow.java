package com.pribevia.privacy.notification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The status-bar icon of one notification entry (NotificationList.Entry.row); the row itself is
 * Entry.view. NotificationHideService puts it into the IconMerger.
 */
public class NotificationRow extends ImageView {

    /**
     * Only the inflation constructor exists, so the icon must come from XML or get an
     * AttributeSet.
     */
    public NotificationRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
