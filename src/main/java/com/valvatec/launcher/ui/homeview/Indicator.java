package com.valvatec.launcher.ui.homeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribevia.privacy.R;

/**
 * The page dots under the workspace, one per page, the current one selected. A tap on a dot
 * selects that page; sliding along the dots scrubs the workspace and releasing snaps to the page
 * under the finger. Touches are refused while the listener is busy.
 */
public class Indicator extends LinearLayout {

    public interface IndicatorListener {
        void onSelect(int position);

        void onScroll(float progress);

        void onScrollEnd(int position);

        boolean isBusy();
    }

    private final int dotWidth;
    private final int dotHeight;
    private final int dotGap;
    private final int touchSlop;
    /**
     * -1 means no dot is selected; setScrollProgress treats it as differing from every index, so
     * the first progress call always selects a dot.
     */
    private int selected = -1;
    private IndicatorListener listener;
    private float downX;
    private boolean scrubbing;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Indicator);
        // An unset size falls back to WRAP_CONTENT, which getDimensionPixelSize returns as it is
        // and LayoutParams reads as wrap content.
        dotWidth = a.getDimensionPixelSize(R.styleable.Indicator_indicatorWidth,
                LayoutParams.WRAP_CONTENT);
        dotHeight = a.getDimensionPixelSize(R.styleable.Indicator_indicatorHeight,
                LayoutParams.WRAP_CONTENT);
        dotGap = a.getDimensionPixelSize(R.styleable.Indicator_indicatorGap, 0);
        a.recycle();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void setListener(IndicatorListener listener) {
        this.listener = listener;
    }

    /**
     * Drops every dot and the selection.
     */
    public final void reset() {
        removeAllViews();
        selected = -1;
        scrubbing = false;
    }

    public final void addDot() {
        ImageView dot = new ImageView(getContext());
        dot.setImageResource(R.drawable.home_indicator);
        dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams lp = new LayoutParams(dotWidth, dotHeight);
        // An odd gap is split unevenly so two neighbours still add up to the full gap: with a gap
        // of 5, the margins are 2 on the left and 3 on the right.
        lp.leftMargin = dotGap / 2;
        lp.rightMargin = dotGap - dotGap / 2;
        addView(dot, lp);
        // A dot added after setSelected named its index comes up selected: setSelected(2) followed
        // by a third addDot marks the new dot.
        dot.setSelected(getChildCount() - 1 == selected);
    }

    public final void removeDot() {
        int count = getChildCount();
        if (count > 0) {
            removeViewAt(count - 1);
            // If the selected dot (or an index past it) is gone, the new last dot takes the
            // selection; with no dots left, count - 2 is -1 and nothing is selected.
            if (selected >= count - 1) {
                setSelected(count - 2);
            }
        }
    }

    /**
     * Marks the dot of the given page; an index outside the dots leaves none marked.
     */
    public final void setSelected(int index) {
        selected = index;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Follows a running scroll: progress is the scroll position over the width of all pages
     * (0 = first page, 1 = one page past the last, which wraps to the first when looping).
     */
    public final void setScrollProgress(float progress) {
        int count = getChildCount();
        if (count > 0) {
            int index = Math.round(progress * count);
            // Java's % keeps the sign, hence the second modulo. With 4 dots, progress 0.9 rounds
            // to 4 and wraps to 0, and progress -0.2 rounds to -1 and becomes 3.
            index = ((index % count) + count) % count;
            if (index != selected) {
                setSelected(index);
            }
        }
    }

    /**
     * Page position under x, in pages, limited to the first and last dot.
     */
    private float pageAt(float x) {
        int count = getChildCount();
        View first = getChildAt(0);
        View last = getChildAt(count - 1);
        float start = (first.getLeft() + first.getRight()) / 2f;
        float end = (last.getLeft() + last.getRight()) / 2f;
        // Before layout every dot sits at 0, so end equals start; returning 0 avoids dividing by
        // zero below.
        if (count == 1 || end <= start) {
            return 0f;
        }
        // With 5 dots centred from 20 to 180, x = 100 gives 80 / 160 * 4 = page 2.
        float page = (x - start) / (end - start) * (count - 1);
        return Math.max(0f, Math.min(count - 1, page));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || getChildCount() == 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Refusing the DOWN keeps the rest of this touch stream away from the view.
            if (listener.isBusy()) {
                return false;
            }
            downX = x;
            scrubbing = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            // Moves within the touch slop still count as a tap, so a tap is delivered through
            // onSelect, not onScroll.
            if (!scrubbing && Math.abs(x - downX) > touchSlop) {
                scrubbing = true;
            }
            if (scrubbing) {
                float page = pageAt(x);
                listener.onScroll(page);
                setSelected(Math.round(page));
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (scrubbing) {
                listener.onScrollEnd(Math.round(pageAt(x)));
            } else {
                listener.onSelect(Math.round(pageAt(x)));
            }
            scrubbing = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (scrubbing) {
                // The gesture ended without a position, so the dot last shown is used; max guards
                // against a selection of -1.
                listener.onScrollEnd(Math.max(0, selected));
            }
            scrubbing = false;
            return true;
        default:
            return true;
        }
    }
}
