/*
 * Runs drag and drop for launcher items, from the first touch to the drop, a fling to delete or a
 * cancel. onTouchEvent sees every touch: its ACTION_DOWN stores the clamped touch point and the
 * screen size, and startDrag or startDragBitmap need both before they are called. beginDrag builds
 * the DragController2 view. Each move event then goes through onDragTouchEvent to moveDrag, which
 * hit-tests the registered drop targets, sends enter, over and exit calls, and sets up edge
 * scrolling through ScrollRunnable. On release, a fast upward fling leads to flingToDelete and
 * otherwise drop() runs; endDrag or endFlingToDelete then clears the shared drag state (dragging,
 * hoverTarget, dragSource, velocityTracker).
 */
package com.valvatec.launcher.ui.dragdrop;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.icon.BitmapRenderer;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.common.BubbleTextView;
import com.valvatec.launcher.ui.common.DragPreparable;
import com.valvatec.launcher.ui.folder.FolderContainer;
import com.valvatec.launcher.ui.folder.UserFolder;
import com.valvatec.launcher.ui.homeview.DockBar;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.preview.Preview;

import java.util.ArrayList;

public final class DragController {

	private static final String TAG = "Launcher.DragController";
	/**
	 * scrollState is MOVE_VIEW while a ScrollRunnable is posted or about to be, and INACTIVE
	 * otherwise.
	 */
	private static final int INACTIVE_SCROLL_STATE = 0;
	private static final int MOVE_VIEW_SCROLL_STATE = 1;
	/**
	 * Values for ScrollRunnable.setScrollDirection; any value other than LEFT scrolls right.
	 */
	private static final int SCROLL_STARTED_FOR_LEFT = 0;
	private static final int SCROLL_STARTED_FOR_RIGHT = 1;
	/**
	 * Largest angle, in degrees, between the release velocity and straight up that still counts as
	 * a fling to delete.
	 */
	static final int FLING_TO_DELETE_MAX_FLING_DEGREES = 35;

	/**
	 * True from beginDrag until endDrag or endFlingToDelete; onTouchEvent returns it so the host
	 * knows a drag owns the gesture.
	 */
	boolean dragging;
	View dragSourceView;
	Object dragObject;
	LauncherUiController launcher;
	DeleteZone deleteZone;
	/**
	 * Set only through setCurrentDropTarget and read only on the fling path; while it is null,
	 * getFlingVelocity always returns null and no fling happens.
	 */
	DropTarget2 currentDropTarget;
	DragSource dragSource;
	private Handler handler;
	private Context context;
	private Rect hitRect = new Rect();
	private IBinder windowToken;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Filled by findDropTarget with the touch point relative to the hit target's screen origin,
	 * then passed on as x and y to that target's callbacks.
	 */
	final int[] dragLocation = new int[2];
	/**
	 * Drag layer position where the drag bitmap started; animateReturn sends the drag view back
	 * toward it.
	 */
	private int[] dragOffset = new int[2];
	private DragController2 dragView;
	private View scrollBoundsView;
	private View unhandledMoveView;
	private ArrayList<DropTarget2> dropTargets = new ArrayList<DropTarget2>();
	/**
	 * Screen area that turns off edge scrolling while the finger is inside it; getDropArea reports
	 * an empty rect as null.
	 */
	private RectF dropArea;

	private InputMethodManager inputMethodManager;
	/**
	 * Clamped raw position of the most recent ACTION_DOWN; beginDrag measures the drag view
	 * offsets from it.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Touch point relative to the bitmap's registration point (the top-left of dragRegion), handed
	 * to drop targets as the offsets.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Width in pixels of the strip at each side edge where a held drag starts page scrolling.
	 */
	private int scrollZone;
	private DropTarget scroller;
	private int scrollState = INACTIVE_SCROLL_STATE;
	private ScrollRunnable scrollRunnable = new ScrollRunnable();
	private final Vibrator vibrator;
	private int dragMultiplyColor;
	/**
	 * Target that last got onDragEnter or onDragOver from moveDrag, or null when the finger is
	 * over none.
	 */
	DropTarget2 hoverTarget;
	/**
	 * True while hoverTarget has had an enter without a matching exit; endDrag uses it so it does
	 * not send a second exit.
	 */
	private boolean hoverNotified;
	/**
	 * Released at the end of each drag and obtained again by trackVelocity, so each drag measures
	 * only its own motion.
	 */
	private VelocityTracker velocityTracker;
	protected int flingMinVelocity;

	public DragController(Context context, LauncherUiController launcher) {
		dropArea = new RectF();
		this.context = context;
		this.launcher = launcher;
		handler = new Handler();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		scrollZone = context.getResources().getDimensionPixelSize(R.dimen.scroll_zone);

		dragMultiplyColor = context.getResources().getColor(R.color.drag_view_multiply_color);

		// Obtained here so the first drag's events are tracked before any release has happened.
		velocityTracker = VelocityTracker.obtain();
		Resources r = context.getResources();
		float density = r.getDisplayMetrics().density;
		// Config value (negative, for an upward fling) scaled by density, e.g. -1500 at density 2.0
		// gives -3000. getFlingVelocity compares it with the raw Y velocity, where upward motion is
		// negative.
		flingMinVelocity = (int) (r.getInteger(R.integer.config_flingToDeleteMinVelocity) * density);
	}

	/**
	 * Starts a drag. Creates a view which can be shown dragging. The touch
	 * point keeps the same relative position within the drag view as within
	 * the view it was picked up from.
	 * 
	 * @param originalView
	 *            The view that we're dragging around. It is drawn to create
	 *            the dragView.
	 * @param dragSource
	 *            An object representing where this drag originated
	 * @param dragInfo
	 *            The data associated with the object that is being dragged
	 * @param pressedColor
	 *            if 0, the original view is hidden while dragging
	 * @param yOffset
	 *            y offset used when locating the view in the drag layer
	 * @param removeSource
	 *            whether the delete zone is prepared for the dragged item
	 */
	public final void startDrag(View originalView, DragSource dragSource, Object dragInfo, int pressedColor, int yOffset,
			boolean removeSource) {

		this.dragSourceView = originalView;
		this.dragSource = dragSource;
		originalView.clearFocus();
		originalView.setPressed(false);
		Resources resources = context.getResources();

		// The bitmap is this many pixels larger in each dimension, with the content drawn
		// expanding/2 in from the top-left; with expanding 24, a 96x96 icon gives a 120x120 bitmap
		// drawn at (12,12).
		final int expanding = LauncherApplication.twelveDpInPx;

		Canvas canvas = new Canvas();

		int pressedViewColor = context.getResources().getColor(R.color.pressed_view_color);

		Bitmap b;
		// For a TextView only its top compound drawable is rendered, so the label is not part of
		// the drag image.
		if (originalView instanceof TextView) {
			Drawable d = ((TextView) originalView).getCompoundDrawables()[1];
			b = Bitmap.createBitmap(d.getIntrinsicWidth() + expanding, d.getIntrinsicHeight() + expanding,
					Bitmap.Config.ARGB_8888);
		} else {
			b = Bitmap.createBitmap(originalView.getWidth() + expanding, originalView.getHeight() + expanding,
					Bitmap.Config.ARGB_8888);
		}
		canvas.setBitmap(b);
		Rect bounds = new Rect();
		originalView.getDrawingRect(bounds);

		canvas.save();

		if (originalView instanceof TextView) {
			Drawable d = ((TextView) originalView).getCompoundDrawables()[1];
			bounds.set(0, 0, d.getIntrinsicWidth() + expanding, d.getIntrinsicHeight() + expanding);
			// Centres the drawable in the enlarged bitmap, leaving equal margins on all sides.
			canvas.translate(expanding / 2, expanding / 2);
			d.draw(canvas);
			canvas.restore();
		} else {
			if (originalView instanceof BubbleTextView) {
				BubbleTextView bubble = (BubbleTextView) originalView;
				int paddingTop = bubble.getExtendedPaddingTop() - 1;
				bounds.bottom = paddingTop + bubble.getLayout().getLineTop(0);
			} else if (originalView instanceof TextView) {
				final TextView textView = (TextView) originalView;
				int paddingTop = textView.getExtendedPaddingTop() - textView.getCompoundDrawablePadding();
				bounds.bottom = paddingTop + textView.getLayout().getLineTop(0);
			}

			// Undoes the view's own scroll so its visible content starts at (expanding/2,
			// expanding/2), then clips the drawing to bounds.
			canvas.translate(-originalView.getScrollX() + expanding / 2, -originalView.getScrollY() + expanding / 2);
			canvas.clipRect(bounds, Region.Op.REPLACE);
			originalView.draw(canvas);
			canvas.restore();
		}

		// The shadow is drawn after the content and before the multiply tint, so the tint also
		// darkens the shadow.
		BitmapRenderer.getInstance().drawSoftShadow(b, canvas, pressedViewColor);

		canvas.drawColor(dragMultiplyColor, PorterDuff.Mode.MULTIPLY);

		// Detaches the bitmap from the canvas before the bitmap goes to beginDrag and is then
		// recycled.
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			canvas.setBitmap(null);
		}

		int bitmapWidth = b.getWidth();

		int[] loc = new int[2];
		launcher.getDragLayer().getLocationInDragLayer(originalView, loc, yOffset);
		// Centres the wider bitmap over the view: a 100 px view with a 120 px bitmap puts xPos 10
		// px left of the view.
		int xPos = loc[0] + (originalView.getWidth() - bitmapWidth) / 2;
		// Moves up by the top margin so the drawn content lines up with the view's top edge.
		int yPos = loc[1] - expanding / 2;

		Point dragOffset = null;
		Rect dragRegion = null;
		// For TextViews, dragRegion is an icon-sized square centred horizontally at the top
		// padding; beginDrag uses its top-left as the registration point and the drag view gets it
		// as bounds.
		if (originalView instanceof TextView) {
			int iconSize = resources.getDimensionPixelSize(R.dimen.app_icon_size);
			int iconPaddingTop = resources.getDimensionPixelSize(R.dimen.app_icon_padding_top);
			int top = originalView.getPaddingTop();
			final int left = (bitmapWidth - iconSize) / 2;
			dragRegion = new Rect(left, top, left + iconSize, top + iconSize);
			// The -1 values shift the drag offset by one pixel each way, matching the -1 applied
			// to the padding when drawing BubbleTextView.
			dragOffset = new Point(-1, iconPaddingTop + top - 1);
			yPos += top;
		}

		if (originalView instanceof DragPreparable) {
			((DragPreparable) originalView).prepareForDrag();
		}
		beginDrag(b, xPos, yPos, dragSource, dragInfo, dragOffset, dragRegion, removeSource);

		// Recycled as soon as beginDrag returns, so nothing after this point may draw from b.
		b.recycle();

		// The hidden source is shown again by endDrag when the drop fails, or for a ShortcutInfo
		// even when it succeeds.
		if (pressedColor == 0) {
			originalView.setVisibility(View.GONE);
		}

	}

	/**
	 * Similar to startDrag, but the given bitmap is dragged instead of a
	 * drawing of the view.
	 * 
	 * @param dragOriginView
	 *            The view from which the start position is calculated
	 * @param bitmap
	 *            The bitmap to be dragged and dropped.
	 * @param yOffset
	 *            Offset on y of the dragging bitmap, relative to dragOriginView
	 */
	public final void startDragBitmap(View dragOriginView, Bitmap bitmap, DragSource dragSource, Object dragInfo,
			int yOffset) {

		this.dragSourceView = dragOriginView;
		int[] loc = new int[2];
		// Measures the origin view with no y offset, then adds yOffset by hand, so the bitmap's
		// top-left sits at the view's location plus yOffset.
		launcher.getDragLayer().getLocationInDragLayer(dragOriginView, loc, 0);
		loc[1] += yOffset;

		beginDrag(bitmap, loc[0], loc[1], dragSource, dragInfo, null, null, false);
	}

	public final Object getDragObject() {
		return dragObject;
	}

	/**
	 * Shared start of both drag entry points: it stores the drag state, informs the launcher and
	 * the delete zone, builds the drag view at the touch point and runs a first moveDrag so hover
	 * and edge checks happen without waiting for a move event.
	 */
	private void beginDrag(Bitmap bitmap, int xPos, int yPos, DragSource dragSource, Object dragInfo, Point dragOffset,
			Rect dragRegion, boolean removeSource) {

		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);

		// Offset of the touch inside the bitmap, measured from its top-left: touch (300,500) with
		// the bitmap at (250,430) gives (50,70).
		int xOffset = (int) touchDownX - xPos;
		int yOffset = (int) touchDownY - yPos;
		int registrationX = ((dragRegion == null) ? 0 : dragRegion.left);
		int registrationY = ((dragRegion == null) ? 0 : dragRegion.top);

		// Same offset measured from the registration point instead: with dragRegion at left 12 and
		// top 8, the touch above gives offsetX 38 and offsetY 62.
		this.offsetX = touchDownX - xPos - registrationX;
		this.offsetY = touchDownY - yPos - registrationY;

		// Kept so animateReturn can send the drag view back to where it began.
		this.dragOffset[0] = xPos;
		this.dragOffset[1] = yPos;

		dragging = true;

		this.dragSource = dragSource;
		this.dragObject = dragInfo;

		// Vibrates for 35 ms only when the system haptic setting reads 1; a missing setting counts
		// as 0.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1) {
			this.vibrator.vibrate(35);
		}

		launcher.enterEditMode();

		// When the first page is current and the workspace holds only one page, dragging that
		// page's preview does not prepare the delete zone, so the last page cannot be offered for
		// deletion.
		if (removeSource) {
			if (dragInfo instanceof Preview.PreviewTag) {
				Preview.PreviewTag previewTag = (Preview.PreviewTag) dragInfo;
				int screen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
						: LauncherSettings.currentScreen;
				if (previewTag.index == screen && previewTag.index == 0
						&& launcher.getWorkspace().getChildCount() == 1) {
					// the single remaining page is not handed to the delete zone
				} else {
					deleteZone.onBeginDrag(dragInfo);
				}
			} else {
				deleteZone.onBeginDrag(dragInfo);
			}
		}

		// Removes any drag view left over from an earlier drag before a new one is attached to the
		// drag layer.
		releaseDragView();
		dragView = new DragController2(launcher.getDragLayer(), bitmap, xOffset, yOffset, bitmap.getWidth(),
				bitmap.getHeight());

        dragView.setAlpha(1.0f);

		if (dragOffset != null) {
			dragView.setDragOffset(new Point(dragOffset));
		}

		if (dragRegion != null) {
			dragView.setBounds(new Rect(dragRegion));
		}
		int touchX = (int) touchDownX;
		int touchY = (int) touchDownY;

		// The touch-down point is already clamped in onTouchEvent; clamping again keeps the
		// arguments moveDrag uses for hit tests inside the screen.
		int adjustedX = clampToRange(touchX, displayMetrics.widthPixels);
		int adjustedY = clampToRange(touchY, displayMetrics.heightPixels);
		dragView.showAt(touchX, touchY);
		moveDrag(touchX, touchY, adjustedX, adjustedY);
	}

	/**
	 * Keeps a coordinate within [0, size-1]: with size 1080, -5 gives 0, 1080 gives 1079 and 500
	 * stays 500; when size is 0, any non-negative input gives -1.
	 */
	private static int clampToRange(int numberToClamp, int size) {
		int adjusted = numberToClamp;
		if (adjusted < 0) {
			adjusted = 0;
		} else if (adjusted >= size) {
			adjusted = size - 1;
		}
		return adjusted;
	}

	public final void setDeleteZone(DeleteZone deleteZone) {
		this.deleteZone = deleteZone;
	}

	public final void setWindowToken(IBinder token) {
		windowToken = token;
	}

	/**
	 * Sees every touch event whether or not a drag is in progress; returns whether a drag owns the
	 * gesture.
	 */
	public final boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);

		final int action = ev.getAction();

		// Reads the screen size on each touch-down, before the clamping below, so both clamped
		// values and later drags use the current display size.
		if (action == MotionEvent.ACTION_DOWN) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
					displayMetrics);
		}

		final int xPos = clampToRange((int) ev.getRawX(), displayMetrics.widthPixels);
		final int yPos = clampToRange((int) ev.getRawY(), displayMetrics.heightPixels);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = xPos;
			touchDownY = yPos;
			hoverTarget = null;
			break;
		// In this path ACTION_CANCEL drops like ACTION_UP, unlike onDragTouchEvent where it
		// cancels the drag.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				PointF flingVelocity = getFlingVelocity(dragSource);
				// A fling does not end the drag here; the fling animation's end handler or
				// flingToDelete's refusal path ends it.
				if (flingVelocity != null) {
					flingToDelete(flingVelocity);
					break;
				} else {
					drop(xPos, yPos);
					endDrag(true);
				}
			}
		}
		return dragging;
	}

	public final void setUnhandledMoveTarget(View view) {
		unhandledMoveView = view;
	}

	public final boolean dispatchUnhandledMove(View focused, int direction) {
		return (unhandledMoveView != null && unhandledMoveView.dispatchUnhandledMove(focused, direction));
	}

	/**
	 * Handles events only while dragging and returns whether it consumed the event; move events
	 * use raw coordinates for the drag view and clamped ones for hit testing.
	 */
	public final boolean onDragTouchEvent(MotionEvent ev) {
		boolean handledEvent = false;
		if (dragging) {
			trackVelocity(ev);

			final int action = ev.getAction();
			final int xPos = clampToRange((int) ev.getRawX(), displayMetrics.widthPixels);
			final int yPos = clampToRange((int) ev.getRawY(), displayMetrics.heightPixels);

            switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = xPos;
				touchDownY = yPos;
				// A touch-down inside either edge strip of scrollBoundsView posts the scroll after
				// 600 ms, keeping whatever direction was last set.
				int handleTouchStartWidth = scrollBoundsView.getWidth();
				if (xPos < scrollZone || xPos > handleTouchStartWidth - scrollZone) {
					scrollState = MOVE_VIEW_SCROLL_STATE;
					handler.postDelayed(scrollRunnable, 600);
				} else {
					scrollState = INACTIVE_SCROLL_STATE;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Uses raw coordinates for drawing the drag view and clamped ones for finding
				// targets.
				moveDrag((int) ev.getRawX(), (int) ev.getRawY(), xPos, yPos);
				break;
			// Clears workspace highlight and hover and removes any pending scroll before deciding
			// between a fling and a drop.
			case MotionEvent.ACTION_UP: {
				if (launcher != null) {
					Workspace workspace = launcher.getWorkspace();
					if (workspace != null) {
						workspace.clearCurrentHighlight();
					}
				}
				DragSource source = dragSource;
				notifyDragExit();
                handler.removeCallbacks(scrollRunnable);
                
                if (dragging) {
                        PointF flingVelocity = getFlingVelocity(dragSource);
                        if (flingVelocity != null) {
                        	flingToDelete(flingVelocity);
                        } else {
                        	drop(xPos, yPos);
                        	endDrag(true);
                        }
                }
				break;
			}
			// Cancel ends the drag with failure through cancelDrag and drops nothing.
			case MotionEvent.ACTION_CANCEL: {
				DragSource source = dragSource;
				notifyDragExit();
				cancelDrag();
				break;
			}
			}
			handledEvent = true;
		}
		return handledEvent;
	}

	/**
	 * Detect if the velocity of drag action reaches the criterion of fling to
	 * delete.
	 * 
	 * @param source
	 *            The drag source.
	 * @return null, if the velocity doesn't reach the criterion; or PointF, if
	 *         it does.
	 */
	private PointF getFlingVelocity(DragSource source) {
		PointF vel = null;
		// Checked only when a fling target was set, the source allows flinging and the workspace
		// or preview currently accepts drops.
		if ((currentDropTarget != null) && source.canFlingToDelete()
				&& (launcher.getWorkspace().isDropEnabled() || launcher.getPreview().isDropEnabled())) {

			ViewConfiguration config = ViewConfiguration.get(context);
			// Velocity in pixels per second, capped at the platform's maximum fling speed.
			velocityTracker.computeCurrentVelocity(1000, config.getScaledMaximumFlingVelocity());
			// Up is negative Y, so the release must move upward faster than the negative
			// flingMinVelocity.
			if (velocityTracker.getYVelocity() < flingMinVelocity) {

				PointF flingVel = new PointF(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
				PointF upVelocity = new PointF(0.0f, -1.0f);

				// only flings close enough to straight up count
				float dotProd = flingVel.x * upVelocity.x + flingVel.y * upVelocity.y;
				float magProduct = flingVel.length() * upVelocity.length();
				// Angle between the velocity and straight up: (-1000,-3000) gives cos =
				// 3000/3162.3 ≈ 0.949, about 18°, which counts; (-3000,-3000) gives 45°, which is
				// rejected.
				float angle = (float) Math.acos(dotProd / magProduct);
				if (angle <= Math.toRadians(FLING_TO_DELETE_MAX_FLING_DEGREES)) {
					vel = flingVel;
					launcher.getWorkspace().clearCurrentHover();
				}
			}
		}
		return vel;
	}

	/**
	 * Fling the view to the delete zone; ends the drag if the current drop
	 * target refuses it.
	 * 
	 * @param vel
	 *            PointF. No use.
	 */
	private void flingToDelete(PointF vel) {
		// don't fling anything on system
		if (!currentDropTarget.isDropEnabled()) {
			// A target that does not accept drops sends the drag view back, and the drag ends at
			// once.
			DebugLog.debug(TAG, "system app can't fling to delete");
			animateReturn((View) currentDropTarget);
			endDrag(true);
			return;
		}

		// Coordinates come from the last findDropTarget call in moveDrag, so they are relative to
		// the last target hit.
		int[] coordinates = dragLocation;
		int x = coordinates[0];
		int y = coordinates[1];

		// If the finger is over some other target, it gets an exit first so it is not left showing
		// hover feedback.
		if (!(hoverTarget == null || currentDropTarget == hoverTarget)) {
			hoverTarget.onDragExit(dragSource, 0, 0, dragView, dragObject);
			hoverNotified = false;
		}
		
		// Gives currentDropTarget an enter and an exit before acceptDrop, the same calls it would
		// get if the finger had passed over it.
		currentDropTarget.onDragEnter(dragSource, x, (int) offsetX, dragView, dragObject);
		currentDropTarget.onDragExit(dragSource, x, (int) offsetX, dragView, dragObject);

		if (currentDropTarget.acceptDrop(dragSource, x, y, (int) offsetX, (int) offsetY, dragView, dragObject)) {
			if (dragView == null || deleteZone == null) {
				return;
			}
			
			// Animation end point: horizontal centre of the delete zone's width, at the top edge
			// (y 0).
			final float tx = deleteZone.getWidth() / 2;
			final float ty = 0;
			
			// Uses ViewPropertyAnimator with its default duration; only onAnimationEnd does
			// anything, calling endFlingToDelete.
			if (LauncherApplication.isIceCreamSandwichOrLater()) {
				ViewPropertyAnimator a = dragView.animate();
				a.setListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
					}

					public void onAnimationRepeat(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
						DebugLog.debug(TAG, "android 4.0:onAnimationEnd");
						endFlingToDelete(vel);
					}

					public void onAnimationCancel(Animator animation) {
					}
				});
				a.x(tx).y(ty).alpha(0f);

			} else {
				// Uses a 200 ms accelerating fade-and-translate view animation, moving by the
				// distance from the drag view's current left and top to the end point.
				AnimationSet s = new AnimationSet(true);
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				TranslateAnimation translate = new TranslateAnimation(0, tx - dragView.getLeft(), 0, ty - dragView.getTop());

				s.addAnimation(translate);
				s.addAnimation(alpha);
				s.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						DebugLog.debug(TAG, "android 2.3:onAnimationEnd");
						endFlingToDelete(vel);
					}
				});
				s.setDuration(200);
				s.setInterpolator(new AccelerateInterpolator());
				dragView.startAnimation(s);
			}
		} else {
			// A refused fling sends the view back toward currentDropTarget and ends the drag.
			animateReturn((View) currentDropTarget);
			endDrag(true);
		}
	}

	/**
	 * End moving dragView in fling-to-delete motion.
	 */
	private void endFlingToDelete(PointF vel) {
		// Works only while dragSource is set; endFlingToDelete clears dragSource, so a second call
		// does nothing.
		if (dragSource != null) {
			int[] coordinates = dragLocation;

			if (currentDropTarget == deleteZone) {
				deleteZone.setDraggedView(dragSourceView);
			}

			// Delivers the drop with the coordinates and offsets from the last move, then tells
			// the source the drop succeeded.
			currentDropTarget.onDrop(dragSource, coordinates[0], coordinates[1], (int) offsetX, (int) offsetY, dragView,
					dragObject);
			dragSource.onDragViewChanged((View) currentDropTarget, true);

			// Ends the drag here directly rather than through endDrag, with the delete zone told
			// the drop succeeded.
			dragging = false;

			resetScroll();

			releaseDragView();
			launcher.exitEditMode();
			deleteZone.onEndDrag(true);

			hoverTarget = null;
			dragSource = null;
			releaseVelocityTracker();

			DebugLog.debug(TAG, "endFlingToDrop");
		}
	}

	/**
	 * Moves the drag view to the raw point, updates hover state from the clamped point, then
	 * decides whether to start or stop edge scrolling.
	 */
	private void moveDrag(int hostX, int hostY, int clampedX, int clampedY) {
		int[] dragCoordination = dragLocation;
		dragView.moveTo(hostX, hostY);

		// find the top-level drop target under the clamped position
		DropTarget2 targetInHost = findDropTarget(clampedX, clampedY, dragCoordination);

		if (targetInHost != null) {
			// The same target as before gets onDragOver; a new target gets onDragEnter after the
			// old one gets onDragExit.
			if (hoverTarget == targetInHost) {
				targetInHost.onDragOver(dragSource, dragCoordination[0], dragCoordination[1], (int) offsetX,
						(int) offsetY, dragView, dragObject);
			} else {
				// notify exit if currently there's a target
				if (hoverTarget != null) {
					hoverTarget.onDragExit(dragSource, dragCoordination[0], (int) offsetX, dragView, dragObject);
					hoverNotified = false;
				}

				dragView.setDropTarget(hoverTarget);
				targetInHost.onDragEnter(dragSource, dragCoordination[0], (int) offsetX, dragView, dragObject);
				hoverNotified = true;
			}
		} else if (hoverTarget != null) {
			// Leaving every target sends an exit to the last one.
			hoverTarget.onDragExit(dragSource, dragCoordination[0], (int) offsetX, dragView, dragObject);
			hoverNotified = false;

		}

		// Stored after the callbacks so the next move compares against the target just entered.
		hoverTarget = targetInHost;

		// Edge scrolling is off when the finger is inside dropArea, over the delete zone, or while
		// the folder layer is showing.
		boolean inDropArea = false;
		if (dropArea != null) {
			inDropArea = dropArea.contains(clampedX, clampedY);
		}

		inDropArea |= (targetInHost == deleteZone);

		inDropArea |= launcher.getFolderLayer().getVisibility() == View.VISIBLE;

		// With scrollZone 40 and width 1080, x below 40 sets up a left scroll and x above 1040 a
		// right scroll.
		if (!inDropArea && clampedX < scrollZone) {

			DragSource source = dragSource;
			notifyDragExit();

			// Posts only from the inactive state, so repeated moves inside the strip do not queue
			// more scrolls.
			if (scrollState == INACTIVE_SCROLL_STATE) {
				scrollState = MOVE_VIEW_SCROLL_STATE;
				this.launcher.getDragLayer().onEnterScrollArea(0);

				scrollRunnable.setScrollDirection(SCROLL_STARTED_FOR_LEFT);
				handler.postDelayed(scrollRunnable, 600);
			}

		} else if (!inDropArea && clampedX > scrollBoundsView.getWidth() - scrollZone) {

			// Clears hover feedback on each move inside the right strip, as for the left strip.
			DragSource source = dragSource;
			notifyDragExit();

			if (scrollState == INACTIVE_SCROLL_STATE) {
				scrollState = MOVE_VIEW_SCROLL_STATE;
				this.launcher.getDragLayer().onEnterScrollArea(1);

				scrollRunnable.setScrollDirection(SCROLL_STARTED_FOR_RIGHT);
				handler.postDelayed(scrollRunnable, 600);
			}
		} else {
			// Leaving the strips removes any pending scroll before its 600 ms delay is up.
			resetScroll();
		}
	}

	/**
	 * Removes the pending scroll; if one was set up, it also returns the state to inactive, resets
	 * the direction to right and tells the drag layer the edge area was left.
	 */
	final void resetScroll() {
		this.handler.removeCallbacks(scrollRunnable);
		if (this.scrollState == MOVE_VIEW_SCROLL_STATE) {
			scrollState = INACTIVE_SCROLL_STATE;
			scrollRunnable.setScrollDirection(SCROLL_STARTED_FOR_RIGHT);
			launcher.getDragLayer().onExitScrollArea();
		}
	}

	/**
	 * Clears workspace hover and tells a folder container under the finger that it may now open.
	 */
	private void notifyDragExit() {
		if (this.launcher != null) {
			Workspace workspace = this.launcher.getWorkspace();
			if (workspace != null) {
				workspace.clearCurrentHover();
			}
		}
		if (hoverTarget instanceof FolderContainer) {
			((FolderContainer) hoverTarget).onReadyToOpen();
		}
	}

	public final void cancelScrollCallbacks() {
		handler.removeCallbacks(scrollRunnable);
	}

	/**
	 * Posted with a 600 ms delay; each run scrolls one page if the scroller allows it and returns
	 * the state to inactive.
	 */
	private final class ScrollRunnable implements Runnable {
		private int scrollDirection;

		ScrollRunnable() {
		}

		public final void run() {
			if (scroller != null && scroller.canScroll()) {
				if (scrollDirection == SCROLL_STARTED_FOR_LEFT) {
					scroller.scrollLeft();
				} else {
					scroller.scrollRight();
				}
				// Resetting to inactive before the moveDrag below lets a finger still held at the
				// edge set up the next page scroll, giving one page every 600 ms.
				DragController.this.scrollState = INACTIVE_SCROLL_STATE;
				launcher.getDragLayer().onExitScrollArea();
				if (isDragInProgress()) {
					if (!dragging || dragView == null)
						return;
					// Repeats the last drag position so hover targets are found again against the
					// newly scrolled page.
					int currentX = dragView.dragX;
					int currentY = dragView.dragY;

					int clampedX = clampToRange(currentX, displayMetrics.widthPixels);
					int clampedY = clampToRange(currentY, displayMetrics.heightPixels);

					moveDrag(currentX, currentY, clampedX, clampedY);
				}
			}
		}

		final void setScrollDirection(int direction) {
			scrollDirection = direction;
		}
	}

	/**
	 * Drops the dragged item onto the drop target under the given position.
	 * If the target refuses it, the drag view animates back.
	 * 
	 * @return true if the drop was handled, else false
	 */
	private boolean drop(float x, float y) {
		boolean success = false;
		int[] coordinates = dragLocation;
		// Hit-tests again at the release point, which also refreshes dragLocation for the calls
		// below.
		final DropTarget2 dropTarget = findDropTarget((int) x, (int) y, coordinates);

		if (dropTarget != null) {
			boolean shouldDropInTgtHost = false;
			// A folder gets Boolean.TRUE instead of the drag object and then goes on to acceptDrop
			// and onDrop.
			if (dropTarget instanceof UserFolder) {
				shouldDropInTgtHost = false;
				dropTarget.onDragExit(dragSource, coordinates[0], (int) offsetX, dragView, Boolean.TRUE);
			} else if (dropTarget instanceof Workspace) {
				// A workspace that can take the item handles the drop itself: the source hears of
				// a successful change with no view, and acceptDrop and onDrop are skipped.
				shouldDropInTgtHost = ((Workspace) dropTarget).canAcceptItem(dragObject);

				dropTarget.onDragExit(dragSource, coordinates[0], (int) offsetX, dragView, dragObject);
				if (shouldDropInTgtHost) {
					dragSource.onDragViewChanged(null, true);
					hoverNotified = false;
					return true;
				}
			}

			hoverNotified = false;
			if (dropTarget.acceptDrop(dragSource, coordinates[0], coordinates[1], (int) offsetX, (int) offsetY,
					dragView, dragObject)) {
				if (!shouldDropInTgtHost) {
					// The delete zone learns which view is being removed before its onDrop runs.
					if (dropTarget == deleteZone) {
						deleteZone.setDraggedView(dragSourceView);
					}

					dropTarget.onDrop(dragSource, coordinates[0], coordinates[1], (int) offsetX, (int) offsetY, dragView,
							dragObject);
					dragSource.onDragViewChanged((View) dropTarget, true);
					success = true;
				}
			} else {
				// A refused drop sends the drag view back toward that target and leaves success
				// false.
				animateReturn((View) dropTarget);
			}
		} else {
			// no drop target here, the drag view returns
			animateReturn(null);
			// A release over no target also counts as success.
			success = true;
		}
		return success;
	}

	/**
	 * Have DragSource notified animation is returning to its origin or
	 * currentDropTarget. Animate the drag view back to its origin.
	 */
	private void animateReturn(View dropView) {
		// The source is always told of the unsuccessful change, even when it does not support the
		// return animation.
		dragSource.onDragViewChanged(dropView, false);

		DragSource source = dragSource;
		Object info = dragObject;
		int[] cellLocation = dragOffset;

		// Sources without drag animation get no animation; the drag view is removed later by
		// endDrag.
		if (!source.supportsDragAnimation()) {
			return;
		}

		int[] viewLocationOnScreen = new int[2];
		dragView.getLocationOnScreen(viewLocationOnScreen);

		// A drag view at screen (0,0) is treated as not placed, so nothing is animated.
		if ((viewLocationOnScreen[0] != 0 || viewLocationOnScreen[1] != 0)) {
			// For a DockBar source the target is raised by half the source view's height plus 10
			// px: an 80 px view gives 50 px above the start point.
			if (dragSource instanceof DockBar) {
				int moveToVerticalOffset = dragSourceView.getHeight() / 2 + 10;

				int[] myDragOffset = new int[] { DragController.this.dragOffset[0],
						DragController.this.dragOffset[1] - moveToVerticalOffset };
				
				launcher.getDragLayer().animateViewIntoPosition(dragView,
						dragSourceView, myDragOffset, 1.0f, 0);
			} else {
				launcher.getDragLayer().animateViewIntoPosition(dragView, dragSourceView, dragOffset, 1.0f, 0);
			}
		}
	}

	/**
	 * Returns the first target in list order that accepts drops and contains the point, so targets
	 * added with addDropTargetFirst win; dropCoordinates is used as scratch space.
	 */
	private DropTarget2 findDropTarget(int x, int y, int[] dropCoordinates) {
		final Rect r = hitRect;
		final ArrayList<DropTarget2> topDropLayerList = dropTargets;

		final int topDropLayerCount = topDropLayerList.size();
		for (int i = 0; i < topDropLayerCount; i++) {
			DropTarget2 topLayer = topDropLayerList.get(i);
			if (topLayer.isDropEnabled()) {
				topLayer.getHitRect(r);
				topLayer.getLocationOnScreen(dropCoordinates);
				// getHitRect is in parent coordinates; shifting by screen position minus left and
				// top puts it in screen coordinates: top 200 at screen y 250 moves the rect down
				// 50.
				r.offset(dropCoordinates[0] - topLayer.getLeft(), dropCoordinates[1] - topLayer.getTop());

				if (r.contains(x, y)) {
					// On a hit the array is overwritten with the point relative to the target:
					// (300,700) with the target at (0,250) gives (300,450).
					dropCoordinates[0] = x - dropCoordinates[0];
					dropCoordinates[1] = y - dropCoordinates[1];

					return topLayer;
				}
			}
		}

		return null;
	}

	/**
	 * Sets the object that scrolls when the drag stays at the screen edge.
	 * 
	 * @param scroller
	 *            The view controlling scrolling (workspace)
	 */
	public final void setScroller(DropTarget scroller) {
		this.scroller = scroller;
	}

	/**
	 * Add a DropTarget2 to the list of drop targets.
	 * 
	 * @param target
	 *            The DropTarget2 whose hit region should be drop target-able.
	 */
	public final void addDropTarget(DropTarget2 target) {
		// Duplicates are ignored.
		if (this.dropTargets.contains(target)) {
			return;
		}
		// A newly added folder replaces any folder already registered, so adding through these
		// methods keeps at most one UserFolder in the list.
		if (target instanceof UserFolder) {
			removeFolderTargets();
		}
		dropTargets.add(target);
	}

	/**
	 * Add a DropTarget2 to the list of drop targets. This will be placed as the
	 * first of the list of targets and will be tested first.
	 */
	public final void addDropTargetFirst(DropTarget2 target) {
		if (this.dropTargets.contains(target)) {
			return;
		}
		if (target instanceof UserFolder) {
			removeFolderTargets();
		}
		dropTargets.add(0, target);
	}

	/**
	 * Removes all folders from the target list, so that no folder target
	 * stays cached after its folder is gone.
	 */
	private void removeFolderTargets() {
		final ArrayList<DropTarget2> targetList = dropTargets;
		// Collects first and removes afterwards, since removing during the for-each would throw
		// ConcurrentModificationException.
		ArrayList<DropTarget2> targetsToBeRemoved = new ArrayList<DropTarget2>();
		for (DropTarget2 folder : targetList) {
			if (folder instanceof UserFolder) {
				targetsToBeRemoved.add(folder);
			}
		}
		targetList.removeAll(targetsToBeRemoved);
	}

	public final void removeDropTarget(DropTarget2 target) {
		dropTargets.remove(target);
	}

	/**
	 * Set current drop target for drag controller, used when flinging to
	 * delete.
	 * 
	 * @param dTarget
	 *            drop target
	 */
	public final void setCurrentDropTarget(DropTarget2 dTarget) {
		currentDropTarget = dTarget;
	}

	/**
	 * Obtains a new tracker when the previous drag has released it.
	 */
	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	/**
	 * Called at the end of every drag, from endDrag and from endFlingToDelete.
	 */
	final void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public final void setScrollBoundsView(View pane) {
		this.scrollBoundsView = pane;
	}

	public final void setDropArea(RectF rect) {
		dropArea = rect;
	}

	public final RectF getDropArea() {
		// An empty rect is reported as no drop area.
		if(dropArea.isEmpty()) {
		    return null;
		} else {
		    return dropArea;
		}
	}

	public final DragController2 getDragView() {
		return dragView;
	}

	public final View getDragSource() {
		return dragSourceView;
	}

	public final boolean isDragInProgress() {
		return this.dragging;
	}

	/**
	 * Detaches the view from the drag layer and clears its target before dropping the reference.
	 */
	final void releaseDragView() {
		if (dragView != null) {
			dragView.removeDragView();
			dragView.setDropTarget(null);
			dragView = null;
		}
	}

	public final boolean isDragging() {
		return dragging;
	}

	/**
	 * Exits the hover target, lets a folder source undo its change, then ends the drag as failed,
	 * which shows the hidden source again.
	 */
	public final void cancelDrag() {
		if (hoverTarget != null) {
			hoverTarget.onDragExit(dragSource, 0, 0, dragView, dragObject);
			hoverNotified = false;
		}

		// Only a folder source is told about the cancel here.
		if (dragSource instanceof UserFolder) {
			dragSource.onDragViewChanged(null, false);
		}

		// hoverNotified is already false at this point, so endDrag does not send a second exit.
		endDrag(false);
	}

	/**
	 * Ends a drag with the given result; the teardown inside the dragging check runs once, while
	 * workspace cleanup and field resets run on every call.
	 */
	private void endDrag(boolean success) {
		// Sends an exit only if the hover target still has an enter without a matching exit.
		if (hoverTarget != null) {
			if (hoverNotified)
				hoverTarget.onDragExit(dragSource, 0, 0, dragView, dragObject);
			hoverNotified = false;
		}

		// Clearing dragging first makes a second call skip this teardown.
		if (dragging) {
			dragging = false;

			resetScroll();

			// The source view becomes visible again after a failed drag, and also after a
			// successful one when the dragged object is a ShortcutInfo.
			if (dragSourceView != null && !success)
				dragSourceView.setVisibility(View.VISIBLE);
			else
				if (dragObject instanceof ShortcutInfo) {
					dragSourceView.setVisibility(View.VISIBLE);
				}

			releaseDragView();
			launcher.exitEditMode();
			deleteZone.onEndDrag(success);
		}

		// Runs even when no drag was in progress, so the workspace's drag and hover state is
		// always cleared.
		launcher.getWorkspace().endDrag();
		launcher.getWorkspace().clearCurrentHover();
		hoverTarget = null;
		dragSource = null;
		releaseVelocityTracker();
	}

}
