package com.valvatec.launcher.ui.common;

import android.graphics.Bitmap;

/**
 * A view that shows a pressed glow through the DragLayer and drops it when a drag starts.
 */
public interface DragPreparable {
    void setPinned(boolean pinned);

    void clearPressBitmap();

    Bitmap getPressBitmap();

    int getPressBitmapPadding();

    void prepareForDrag();
}
