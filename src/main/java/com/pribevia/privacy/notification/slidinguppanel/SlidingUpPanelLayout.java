package com.pribevia.privacy.notification.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;

/**
 * Layout with a main view (first child) and a panel (second child) that slides over it from the
 * bottom edge, or from the top edge with android:gravity="top". The panel shows umanoPanelHeight
 * pixels when collapsed, all of itself when expanded, anchorPoint of its slide range when
 * anchored, and nothing when hidden.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    private static final int DEFAULT_PANEL_HEIGHT = 68; // dp

    private static final int[] DEFAULT_ATTRS = new int[] { android.R.attr.gravity };

    private PanelState panelState = PanelState.COLLAPSED;

    private int panelHeight;

    private float anchorPoint = 1.f;

    private boolean slidingUp = true;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 68 dp to whole pixels, rounded to the nearest. At density 2.0: 68 * 2 + 0.5 =
        // 136.5, which gives 136.
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT * getResources().getDisplayMetrics().density + 0.5f);
        if (attrs != null) {
            TypedArray defAttrs = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS);
            // Only a gravity of exactly top makes the panel slide down. A combined value such as
            // top|center_horizontal does not equal Gravity.TOP.
            slidingUp = defAttrs.getInt(0, Gravity.BOTTOM) != Gravity.TOP;
            defAttrs.recycle();

            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
            panelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_umanoPanelHeight, panelHeight);
            anchorPoint = ta.getFloat(R.styleable.SlidingUpPanelLayout_umanoAnchorPoint, anchorPoint);
            // umanoInitialState: expanded 0, collapsed 1, anchored 2, hidden 3 (the PanelState order)
            panelState = PanelState.values()[ta.getInt(R.styleable.SlidingUpPanelLayout_umanoInitialState,
                    PanelState.COLLAPSED.ordinal())];
            ta.recycle();
        }
    }

    /**
     * The panel jumps to the new state at once. If the layout is not yet measured, the next
     * onLayout places it.
     */
    public void setPanelState(PanelState state) {
        // DRAGGING only comes from a touch, it cannot be set.
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        panelState = state;
        placePanel();
    }

    /**
     * Brings a hidden panel back in its collapsed state.
     */
    public void showPanel() {
        if (panelState == PanelState.HIDDEN) {
            setPanelState(PanelState.COLLAPSED);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The translation depends on getHeight() and the child's top and bottom. Layout can change
        // these, so it is worked out again after every pass.
        placePanel();
    }

    /**
     * Moves the panel child so that the part of it its state asks for is inside the layout.
     */
    private void placePanel() {
        if (getChildCount() < 2) {
            return;
        }
        View panel = getChildAt(1);
        int panelSize = panel.getHeight();
        // The part of the panel that can leave the layout while panelHeight stays visible. A 500
        // px panel with a 136 px panelHeight gives 364. A panel no taller than panelHeight gives
        // 0, so collapsed then looks like expanded.
        int slideRange = Math.max(0, panelSize - panelHeight);
        // How far the panel is pushed out of the layout, past its edge.
        float offset;
        switch (panelState) {
            case EXPANDED:
                offset = 0;
                break;
            case ANCHORED:
                // anchorPoint 1 leaves the panel fully out, as expanded. With 0.5 and a range of
                // 364, the offset is 182.
                offset = slideRange * (1.f - anchorPoint);
                break;
            case HIDDEN:
                offset = panelSize;
                break;
            default:
                // COLLAPSED lands here, and so does DRAGGING if umanoInitialState gave 4. Only
                // panelHeight pixels stay inside.
                offset = slideRange;
                break;
        }
        if (slidingUp) {
            // The panel lies against the bottom edge.
            panel.setTranslationY(getHeight() - panel.getBottom() + offset);
        } else {
            // Moves the panel's top onto the layout's top, then pulls it up by offset.
            panel.setTranslationY(-panel.getTop() - offset);
        }
    }
}
