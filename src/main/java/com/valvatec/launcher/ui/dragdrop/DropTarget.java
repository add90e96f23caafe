/*
 * Page scrolling hooks for edge drags; canScroll is checked before each scroll.
 */
package com.valvatec.launcher.ui.dragdrop;

public interface DropTarget {
    void scrollLeft();
    void scrollRight();
    boolean canScroll();
}
