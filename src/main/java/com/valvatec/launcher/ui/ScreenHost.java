package com.valvatec.launcher.ui;

import com.valvatec.launcher.data.item.ItemContainer;

public interface ScreenHost {
    int getScreenMode();
    void setContainer(ItemContainer itemContainer);
    void setDragging(boolean dragging);
    void setSelected(boolean selected, Object object);
    void onShow();
    void setLocked(boolean lock);
    void onHide();

    /**
     * Plain holder with public fields. Unset fields stay null or false.
     */
    final class HighlightEvent {
        public Object payload;
        public Object extra;
        public boolean visible;
        public boolean enabled;
    }
}
