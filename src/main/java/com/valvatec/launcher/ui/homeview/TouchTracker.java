package com.valvatec.launcher.ui.homeview;

import android.view.MotionEvent;

/**
 * Watches a touch stream for a two-finger pinch. While one is in progress every move is handed to
 * the listener as a PinchGesture, which the listener may execute (asking onPinch whether the
 * pinch is enough to act on). handleEvent returns true while a pinch holds the stream, so the
 * caller keeps the events away from long presses and scrolling. cancel() ends the pinch; the rest
 * of that touch stream is then swallowed until all fingers are up.
 */
public class TouchTracker<T> {

    public interface TouchListener<T> {
        T getDragTarget();

        void onGesture(PinchGesture gesture);

        void onGestureStart();

        boolean onPinch(PinchGesture gesture);

        boolean isIndicatorLocked();

        boolean isWorkspaceVisible();
    }

    /**
     * A pinch at its current scale (finger distance over the distance when the second finger
     * went down).
     */
    public static final class PinchGesture {
        /**
         * Package-visible so the tracker can set the scale on this one shared instance, which is
         * reused for every pinch.
         */
        float scale = 1.0f;
        private final TouchListener<?> listener;

        PinchGesture(TouchListener<?> listener) {
            this.listener = listener;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Offers the pinch to the listener.
         */
        public void execute() {
            // The result of onPinch is ignored here.
            listener.onPinch(this);
        }
    }

    private final TouchListener<T> listener;
    private final PinchGesture gesture;
    private boolean pinching;
    private boolean cancelled;
    private float startSpan;

    public TouchTracker(TouchListener<T> listener) {
        this.listener = listener;
        gesture = new PinchGesture(listener);
    }

    public boolean handleEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            pinching = false;
            cancelled = false;
            return false;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A pinch starts only when the second finger goes down; cancelled keeps it from
            // restarting before every finger is up.
            if (!pinching && !cancelled && event.getPointerCount() == 2
                    && listener.isWorkspaceVisible() && !listener.isIndicatorLocked()) {
                startSpan = span(event);
                // Two fingers at one point give a span of 0, which would be divided by below.
                if (startSpan > 0) {
                    pinching = true;
                    gesture.scale = 1.0f;
                    listener.onGestureStart();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (pinching && event.getPointerCount() >= 2) {
                // A start span of 200 px and a current span of 300 px give a scale of 1.5.
                gesture.scale = span(event) / startSpan;
                listener.onGesture(gesture);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The count still includes the finger going up, so a count of 2 or less leaves at most
            // one finger down.
            if (pinching && event.getPointerCount() <= 2) {
                pinching = false;
                cancelled = true;
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            // The closing event is reported as held too, so the caller does not take the last UP
            // of a pinch as a tap.
            boolean held = pinching || cancelled;
            pinching = false;
            cancelled = false;
            return held;
        }
        default:
            break;
        }
        return pinching || cancelled;
    }

    public void cancel() {
        if (pinching) {
            pinching = false;
            cancelled = true;
        }
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
