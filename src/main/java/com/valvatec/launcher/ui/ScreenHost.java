package com.valvatec.launcher.ui;

import com.valvatec.launcher.data.item.ItemContainer;

/**
 * A full-screen view that LauncherUiController switches between (home, preview, widget list).
 */
public interface ScreenHost {
    void show(boolean animated, Object extra);
    void hide(boolean animated);
    int getViewId();
    void onBackPressed();
    void handleBackPress(boolean immediate);
    void onScrollFinished();
    void removeItem(ItemContainer itemContainer);

    /**
     * Plain holder with public fields. Unset fields stay null or false. extra is handed to the
     * shown view's show(); an ItemLayoutRect there zooms the home view in from that rect.
     */
    class HighlightEvent {
        public Object payload;
        public Object extra;
        public boolean visible;
        public boolean enabled;
        public boolean animated;
        public boolean hideOthers;
    }
}
