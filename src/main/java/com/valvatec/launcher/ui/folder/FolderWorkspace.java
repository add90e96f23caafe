/*
 * Grid of a folder's items whose pointToPosition hit-tests the laid-out children directly.
 * Children are checked from last to first, INVISIBLE children count as well as VISIBLE ones, and
 * the result is the first visible position plus the child index, or -1 when no child contains the
 * point.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class FolderWorkspace extends GridView {

    private Rect hitRect;

    public FolderWorkspace(Context context) {
        super(context);
    }

    public FolderWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderWorkspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int pointToPosition(int x, int y) {
        // One Rect is created on first use and reused on later calls.
        Rect rect;
        if (hitRect != null) {
            rect = hitRect;
        } else {
            hitRect = new Rect();
            rect = hitRect;
        }

        for (int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.VISIBLE
                    || view.getVisibility() == View.INVISIBLE) {
                view.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }
}
