package com.valvatec.launcher.data.item;

import android.graphics.RectF;

/**
 * Bounds and span of an item's layout area.
 */
public final class ItemLayoutRect
    {
        public RectF bounds;
        
        public int span;
        
    }
