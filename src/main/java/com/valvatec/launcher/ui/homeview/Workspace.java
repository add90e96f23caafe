package com.valvatec.launcher.ui.homeview;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RemoteViews;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.pribevia.privacy.notification.NotifycationService;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.AppWidgetItemInfo;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.icon.BitmapRenderer;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.ui.LauncherAppWidgetView;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.animation.DelayedTask;
import com.valvatec.launcher.ui.common.BubbleTextView;
import com.valvatec.launcher.ui.common.IconDrawable;
import com.valvatec.launcher.ui.dragdrop.DeleteZone;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;
import com.valvatec.launcher.ui.folder.Folder;
import com.valvatec.launcher.ui.folder.FolderIcon;
import com.valvatec.launcher.ui.preview.Preview;
import com.valvatec.launcher.ui.ScreenHost.HighlightEvent;
import com.valvatec.launcher.ui.widget.ErrorHostView;
import com.valvatec.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Workspace extends ViewGroup implements DropTarget,
		DragSource, DropTarget2,
		TouchTracker.TouchListener<Object> {
	/**
	 * Time constant, in seconds, for the follow step in computeScroll. It is negative because
	 * ln(0.88) is, so exp(dt / scrollDecay) gets smaller as dt grows. For a frame 0.016 s after
	 * the previous update the factor is exactly 0.88, so 88 % of the remaining distance to
	 * targetScrollX is covered in that step.
	 */
	private static final float scrollDecay = (float) (0.016d / Math
			.log(0.88f));
	/**
	 * Lets onPinch count pinch steps of 1.25x: round(ln(scale) * inverseLogBase) is the whole
	 * number of 1.25 factors in the gesture scale. A scale of 0.7 gives about -1.6, rounded to -2,
	 * which opens the preview; 0.9 gives about -0.47, rounded to 0, which does nothing.
	 */
	private static final double inverseLogBase = 1.0d / Math.log(1.25d);
	/**
	 * Thumbnail grid for the zoom animation, indexed by page count minus one; each inner array
	 * lists how many page thumbnails sit in each row. With five pages getZoomRect uses { 2, 1, 2
	 * }: two thumbnails, then one, then two.
	 */
	private static final int[][] screenGridRows = { { 1 }, { 2 },
			{ 1, 2 }, { 2, 2 }, { 2, 1, 2 }, { 2, 2, 2 },
			{ 2, 3, 2 }, { 3, 2, 3 }, { 3, 3, 3 } };

	/**
	 * Made visible by playIntroAnimation; only setOverlayView assigns it, so that call has to come
	 * first.
	 */
	View overlayView;
	/**
	 * Size of a grid thumbnail relative to the full page in getZoomRect; only the constructor
	 * assigns it, to 1.0.
	 */
	private float zoomScale;

	/**
	 * Turns on bitmap filtering while the rotated pages of effects 3 to 5 are drawn, so scaled
	 * content is smoothed.
	 */
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	/**
	 * camera and transformMatrix are reused on every frame by drawScreenTransition to build the
	 * page rotation, instead of allocating new ones.
	 */
	private Camera camera = new Camera();
	private Matrix transformMatrix = new Matrix();
	/**
	 * Multiplied by the display density and set as the camera distance of an edge page that is
	 * tilted during overscroll.
	 */
	private static float cameraDistance = 6500.0f;
	/**
	 * Below Ice Cream Sandwich an overscrolled edge page is shifted sideways by up to this
	 * fraction of its width instead of being rotated.
	 */
	private static float translationFactor = 0.38f;
	/**
	 * Largest rotation, in degrees, of a page in effects 3 and 4; maxFlipAngle plays the same role
	 * for effect 5.
	 */
	private static float maxCubeAngle = 60.0f;
	private static float maxFlipAngle = 30.0f;
	/**
	 * Angle of the outgoing page, set by computeScroll from pageOffset. rightRotationAngle is this
	 * value plus the effect's maximum, so the incoming page starts at the maximum while the
	 * outgoing one is at 0, and ends at 0 while the outgoing one reaches minus the maximum.
	 */
	private float rotationAngle;
	private float rightRotationAngle;
	/**
	 * Distance, in pixels, the camera pushes pages back in effect 4. computeScroll sets it to
	 * scrollPos * (width - scrollPos) / width, which is 0 on a page boundary and largest halfway:
	 * with width 1080 and scrollPos 540 it is 270.
	 */
	private int cubeDepth;
	/**
	 * mScrollX reduced into 0 to width, i.e. how far the viewport has moved past the left edge of
	 * the page under it; the effects clip and rotate with it.
	 */
	private float pageOffset;
	/**
	 * Opacity, 0 to 255, of the outgoing page in the fade and flip effects; the fade effect draws
	 * the incoming page with 255 minus this value.
	 */
	private int alphaValue;
	/**
	 * Transition effect in use, 0 to 5. computeScroll copies it from LauncherSettings.rotation,
	 * except that a rotation of 6 makes it pick a random effect whenever no scroll is in progress.
	 */
	private int scrollType;
	/**
	 * Drag feedback state: 0 is none, 1 means CellHoverAnimation has marked the hovered cell as a
	 * folder target, 2 means DragReturnAnimation found a free cell and drew its outline. Only
	 * setDragState changes it.
	 */
	private int dragState;
	/**
	 * Timer that runs DragReturnAnimation 250 ms after the drag reaches a new cell.
	 */
	private final DelayedTask hoverAnimation;
	/**
	 * Timer that runs CellHoverAnimation, scheduled with no delay, when the hovered item can take
	 * the dragged one into a folder.
	 */
	private final DelayedTask dropAnimation;
	/**
	 * Fling speed in pixels per second (the tracker is read in units of 1000 ms) above which a
	 * release moves to the neighbouring page in the fling's direction even if the position alone
	 * would not.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Follow steps since the last touch or snap. While it is 0 or less, computeScroll divides the
	 * follow step by 2 minus its value and then raises it, so only the first step after a reset
	 * moves half as far.
	 */
	private int overscrollCount;
	/**
	 * x of the previous move event in onInterceptTouchEvent, the base of the scrollBy delta when a
	 * horizontal drag starts.
	 */
	private float lastMoveX;
	/**
	 * x where the current touch began; onTouchEvent compares the release position with it to learn
	 * the drag direction.
	 */
	private float touchStartX;
	/**
	 * Gap between pages in pixels. A negative value makes onLayout replace it with half of the
	 * width the first page leaves free, which centers pages; the constructor sets 0.
	 */
	protected int pageSpacing;
	private ScrollCallback scrollCallback;
	/**
	 * Finger movement is multiplied by this before it moves targetScrollX, so 10 px of drag asks
	 * for 15 px of scroll.
	 */
	private static final double SCROLL_FACTOR = 1.5d;
	/**
	 * Base time in ms that the fling branch of scrollToScreenWithDuration scales by distance and
	 * velocity.
	 */
	private static final int TOTAL_MOVE_DURATION = 700;
	/**
	 * Length in ms of the zoom animation used by easeOutCubic; dispatchDraw ends the zoom after
	 * the same 300 ms.
	 */
	private static final int TOTAL_ZOOM_DURATION = 300;
	/**
	 * Widget resize created by onDrop while a drag-scroll was active; computeScroll runs it once a
	 * snap has ended and no drag is in progress.
	 */
	private Runnable pendingResize;
	/**
	 * Index of the page shown when nothing scrolls; a snap only changes it when computeScroll sees
	 * the Scroller finish.
	 */
	private int currentScreen;
	/**
	 * 1 while the pages follow a finger or the indicator, 0 otherwise; animated snaps leave it at
	 * 0.
	 */
	private int scrollState;
	/**
	 * True from a touch down until the finger passes the touch slop; clearing it is when the
	 * current page's long press is cancelled. onGestureStart also sets it.
	 */
	private boolean touchAllowed;
	/**
	 * One-shot flag: when true, the next onRestoreInstanceState keeps currentScreen and clears the
	 * flag.
	 */
	private boolean skipRestore;
	protected int[] pageLocation;
	/**
	 * zooming and zoomStarted are set by startZoom and cleared by dispatchDraw after 300 ms; while
	 * zooming, touches go to the pinch tracker and the child is drawn through the zoom path.
	 */
	public boolean zooming;
	public boolean zoomStarted;
	/**
	 * Uptime of the first zoom frame; 0 means no frame has been drawn yet, so dispatchDraw records
	 * the time on the next one.
	 */
	private long zoomStartTime;
	private boolean zoomAnimating;
	/**
	 * Thumbnail rectangle passed to startZoom, already shifted by the scroll position; when null,
	 * getZoomRect computes one from screenGridRows.
	 */
	private RectF zoomRect;
	/**
	 * Page a snap is heading for, or -2 when none; -2 is kept apart from -1, which
	 * resolveDropScreen returns for no usable page.
	 */
	private int pendingScreen;
	/**
	 * Reused result of cell searches: cell x and y, negative when nothing fits.
	 */
	private int[] dropCell;
	/**
	 * Cell the drag last hovered over, -1 when none; reaching another cell drops dragState back to
	 * 0.
	 */
	private int hoverX;
	private int hoverY;
	private View.OnLongClickListener longClickListener;
	private View.OnClickListener clickListener;
	private float touchStartY;
	/**
	 * x of the last handled move, the base for the next move's delta.
	 */
	private float lastTouchX;
	/**
	 * Makes the first onMeasure jump straight to currentScreen, because page positions are only
	 * known once pages are measured.
	 */
	private boolean needsInitialScroll;
	/**
	 * Lazily filled cache of getChildStart per page, -1 meaning not yet computed; childCenters
	 * does the same for getChildLeftOffset. Both are rebuilt when pages are added, removed or
	 * measured.
	 */
	private int[] childOffsets;
	private int[] childCenters;
	/**
	 * Lower bound on a page's slot width; a narrower page still takes this much room. It is only
	 * read in this file.
	 */
	private int minChildWidth;
	/**
	 * Page currently highlighted as the drop target, or null outside a drag.
	 */
	private CellLayout dragTargetLayout;
	/**
	 * Outline of the dragged item drawn into the target cells; built in startDrag, onDragEnter or
	 * setDragPreview.
	 */
	private Bitmap dragBitmap;
	private Launcher launcher;
	private LauncherUiController launcherController;
	private DragController dragController;
	/**
	 * inverseMatrix and dragPoint are reused by mapDragPoint and the drag callbacks, so no arrays
	 * are allocated per move event.
	 */
	private Matrix inverseMatrix;
	private float[] dragPoint;
	/**
	 * Cell for which DragReturnAnimation last ran, -1 after a reset; onDragOver only schedules a
	 * new pass when the hovered cell differs from it.
	 */
	private int lastDropX;
	private int lastDropY;
	private Paint paint;
	private final Rect drawRect;
	/**
	 * Settings store; playIntroAnimation creates its own instance to reload the effect and loop
	 * settings.
	 */
	private DbStats settingsDb;

	/**
	 * Time in seconds of the last scroll update, the start of the next follow step's dt.
	 */
	private float lastScrollTime;
	/**
	 * Position the follow step pulls the pages toward. scrollTo sets it directly, finger moves add
	 * their delta times SCROLL_FACTOR, and the indicator sets it from a page fraction.
	 */
	private float targetScrollX;
	/**
	 * Scroll position of the last page; 0 means unknown and clampScrollToBounds recomputes it on
	 * first use. Page changes reset it to 0.
	 */
	private int maxScrollX;
	/**
	 * Scroll position before clamping, with the elastic overscroll added; dispatchDraw tilts or
	 * shifts the edge page while it lies outside 0 to maxScrollX.
	 */
	private int pageScrollOffset;
	/**
	 * Viewport center for which the edge page transform was last set; the transform is only
	 * recomputed when the center moves.
	 */
	private int lastDrawnOffset;
	/**
	 * This view's own item being dragged and its origin page, or null when the drag started
	 * elsewhere.
	 */
	private CellLayout.DragItemInfo dragInfo;
	private CellLayout.DragItemInfo pendingDragCancel;
	private Scroller scroller;
	private Indicator indicator;
	/**
	 * Reposts computeScroll on a later loop pass while the Scroller has not moved yet.
	 */
	private final Runnable scrollRunnable;
	private Preview preview;
	private TouchTracker<Object> touchTracker;
	private ScrollInterpolator scrollInterpolator;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maxFlingVelocity;
	private float dropThreshold;
	private int[] windowLocation;
	private int[] tempLocation;

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Sets the sentinels (pendingScreen -2, hover and drop cells -1), creates the Scroller with
	 * ScrollInterpolator and starts on the default page from LauncherSettings, which it also
	 * writes back as defaultScreen. The launcher, drag controller and indicator are still null
	 * when it returns.
	 */
	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		needsInitialScroll = true;
		pendingScreen = -2;
		dropCell = null;
		scrollState = 0;
		pendingDragCancel = null;
		windowLocation = new int[2];
		tempLocation = new int[2];
		touchAllowed = true;
		skipRestore = false;
		pageLocation = new int[2];
		dragTargetLayout = null;
		inverseMatrix = new Matrix();
		dragPoint = new float[2];
		lastDropX = -1;
		lastDropY = -1;
		hoverX = -1;
		hoverY = -1;
		dragState = 0;
		dropAnimation = new DelayedTask();
		hoverAnimation = new DelayedTask();
		pageOffset = 0.0f;
		alphaValue = 255;
		scrollType = 0;
		cubeDepth = 0;
		rotationAngle = 0.0f;
		rightRotationAngle = 0.0f;
		zoomScale = 1.0f;
		zoomStarted = false;
		dragBitmap = null;
		drawRect = new Rect();
		indicator = null;
		scrollRunnable = new Runnable() {
			@Override
			public final void run() {
				Workspace.this.computeScroll();
			}
		};
		setHapticFeedbackEnabled(false);
		setPageSpacing(0);
		Context ctx = getContext();
		setPageSpacing(0);
		scrollInterpolator = new ScrollInterpolator();
		scroller = new Scroller(ctx, scrollInterpolator);
		// In configured mode the default page is read from currentCellOffset, otherwise from
		// currentScreen; the same choice is made wherever this file needs the default page.
		currentScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
				: LauncherSettings.currentScreen;
		LauncherSettings.defaultScreen = currentScreen;
		paint = new Paint();
		paint.setDither(false);
		paint.setAntiAlias(true);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchTracker = new TouchTracker<Object>(this);
		// A drag point farther than 55 % of an app icon size from the hovered cell, as measured by
		// getDistanceTo, cannot start a folder merge; with 96 px icons that is 52.8 px.
		dropThreshold = 0.55f * ctx.getResources()
				.getDimensionPixelSize(R.dimen.app_icon_size);
		settingsDb = new DbStats(ctx);
	}

	public final void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	/**
	 * On Ice Cream Sandwich and later every added child must be a CellLayout; it is set up and the
	 * offset caches and maxScrollX are reset. On older versions this callback does nothing, not
	 * even the super call.
	 */
	@Override
	public void onViewAdded(View child) {
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			super.onViewAdded(child);
			if (!(child instanceof CellLayout)) {
				throw new IllegalArgumentException(
						"A Workspace can only have CellLayout children.");
			} else {
				((CellLayout) child).setup();
				resetOffsetCache();
				maxScrollX = 0;
				return;
			}
		}
	}

	/**
	 * addView(View) and addView(View, int) both route here, so each insertion resets the offset
	 * caches and maxScrollX and the next scroll calculation sees the new page positions.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		resetOffsetCache();
		maxScrollX = 0;
	}

	/**
	 * Same reset after a single page is removed.
	 */
	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		resetOffsetCache();
		maxScrollX = 0;
	}

	/**
	 * The callback's onScrollFinished is what postScrollCallback calls after items are added or
	 * removed.
	 */
	public final void setScrollCallback(ScrollCallback callback) {
		scrollCallback = callback;
	}

	public final void clearScrollCallback() {
		scrollCallback = null;
	}

	public final boolean isAtDefaultScreen() {
		int defaultScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
				: LauncherSettings.currentScreen;
		return currentScreen == defaultScreen;
	}

	public final int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * The page a running snap is heading for, or the current page when none is pending.
	 */
	public final int getTargetScreen() {
		return pendingScreen != -2 ? pendingScreen : currentScreen;
	}

	/**
	 * Jumps to a page without animation: stops a running snap, clears the pending target, clamps
	 * the index to the existing pages and scrolls straight to its position. With 3 pages, 5
	 * becomes 2 and -1 becomes 0. It calls the launcher, so setLauncher must have run.
	 */
	public final void setCurrentScreen(int screen) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		clearPendingDrag();
		pendingScreen = -2;
		currentScreen = Math.max(0,
				Math.min(screen, getChildCount() - 1));
		launcher.updateStatusBarTransparent(true);
		int targetScreen = currentScreen;
		// The fade effect sets view alpha on pages, so with rotation 2 or 6 the target page is
		// made opaque before it is shown alone.
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			int screenRotation = LauncherSettings.rotation;
			if (screenRotation == 2 || screenRotation == 6) {
				getChildAt(targetScreen).setAlpha(1.0f);
			}
		}
		updateIndicator(currentScreen);
		// A page's scroll position is its start minus its centering offset; setFinalX keeps the
		// Scroller's end value equal to the new position for later reads.
		int scrollPos = getChildStart(currentScreen)
				- getChildLeftOffset(currentScreen);
		scrollTo(scrollPos, 0);
		scroller.setFinalX(scrollPos);
		notifyScrollChanged();
		invalidate();
	}

	public final void addViewToScreen(View child, int screen,
			int cellX, int cellY) {
		addInScreen(child, screen, cellX, cellY, 1, 1);
	}

	/**
	 * Places a view at a cell on a page. A negative page removes the item from storage and adds
	 * nothing. A page index past the end appends pages until it exists, updating the configured or
	 * normal page count after each one. Then the indicator dots, screen config, layout params,
	 * listeners and drop-target registration are brought in line and postScrollCallback fires.
	 */
	public final void addInScreen(View child, int screen,
			int cellX, int cellY, int spanX, int spanY) {
		DebugLog.log("screen  === " + screen + " x = " + cellX
				+ " y = " + cellY + " insert == " + false);
		if (screen < 0) {
			Object tag = child.getTag();
			if (tag instanceof WorkspaceItemInfo) {
				AllDataManager.getInstance(mContext).removeItem(
						(WorkspaceItemInfo) tag);
			}
		} else {
			int count = getChildCount();
			DebugLog.e(
					"screen",
					"sceen == " + screen + " : bPrivacyMode == "
							+ LauncherSettings.isConfigured
							+ " : pScreen == "
							+ LauncherSettings.maxScreens
							+ " : count == " + count
							+ " : child.getTag() = "
							+ child.getTag());
			if (screen >= getChildCount()) {
				// The loop runs screen - count + 1 times: with 2 pages and screen 4, three pages
				// are appended, indices 2, 3 and 4.
				for (int i = 0; i <= screen - count; i++) {
					appendScreen();
					if (LauncherSettings.isConfigured) {
						LauncherSettings.maxScreens = getChildCount();
						DebugLog.e("screen",
								"addInScreen == "
										+ LauncherSettings.maxScreens);
					} else {
						LauncherSettings.screenCount = getChildCount();
					}
				}
				invalidate();
			}
			int updateScreenCount = LauncherSettings.isConfigured ? LauncherSettings.maxScreens
					: LauncherSettings.screenCount;
			int updateCurrentScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
					: LauncherSettings.currentScreen;
			// Adds or removes dots until the indicator has as many as there are pages.
			if (indicator.getChildCount() != getChildCount()) {
				while (indicator.getChildCount() < getChildCount()) {
					indicator.addDot();
				}
				while (indicator.getChildCount() > getChildCount()) {
					indicator.removeDot();
				}
				indicator.setSelected(updateCurrentScreen);
			}
			DebugLog.e("screen",
					"updateScreenConfig aScreenCount == "
							+ updateScreenCount);
			LauncherSettings.updateScreenConfig(updateScreenCount,
					updateCurrentScreen, launcher);
			clearPendingDrag();
			CellLayout layout = (CellLayout) getChildAt(screen);
			if (layout != null) {
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child
						.getLayoutParams();
				// Existing params are overwritten in place, so a view keeps its params object when
				// it is added again.
				if (lp == null) {
					lp = new CellLayout.LayoutParams(cellX, cellY,
							spanX, spanY);
					DebugLog.log("lp is null");
				} else {
					lp.cellX = cellX;
					lp.cellY = cellY;
					lp.cellHSpan = spanX;
					lp.cellVSpan = spanY;
				}
				layout.addView(child, -1, lp);
				// Folders do not get the workspace click and long-click listeners.
				if (!(child instanceof Folder)) {
					child.setHapticFeedbackEnabled(false);
					child.setOnLongClickListener(longClickListener);
					child.setOnClickListener(clickListener);
				}
				// Views that accept drops themselves are registered with the drag controller here,
				// and unregistered when removeItems or onDragViewChanged takes them away.
				if (child instanceof DropTarget2) {
					dragController
							.addDropTarget((DropTarget2) child);
				}
				layout.invalidate();
				// Widgets get the callback after 300 ms, other items on the next loop pass.
				postScrollCallback(
						screen,
						(child instanceof LauncherAppWidgetView)
								|| (child instanceof ErrorHostView));
			}
		}
	}

	/**
	 * True while pages follow a finger or the indicator, not during animated snaps.
	 */
	public final boolean isDragging() {
		return scrollState == 1;
	}

	/**
	 * Releases and forgets the cell info held in pendingDragCancel; called before anything that
	 * moves pages or handles a drop.
	 */
	private void clearPendingDrag() {
		if (pendingDragCancel != null) {
			pendingDragCancel.release();
			pendingDragCancel = null;
		}
	}

	/**
	 * Stored for pages and items added later and applied to the pages that exist now;
	 * setOnClickListener only stores its listener, which addInScreen and onDrop hand to each item.
	 */
	@Override
	public void setOnLongClickListener(
			View.OnLongClickListener listener) {
		longClickListener = listener;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).setOnLongClickListener(listener);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Tells the drag layer the current scroll, except at the last of screenCount pages, where it
	 * resets the offset instead: at width 1080 with 4 pages, mScrollX 3240 resets and 2000 is
	 * passed on. Exceptions are caught and printed, which includes calls made before
	 * setController.
	 */
	private void notifyScrollChanged() {
		try {
			if (mScrollX != getMeasuredWidth()
					* (LauncherSettings.screenCount - 1)) {
				launcherController.getDragLayer()
						.updateScrollOffset(mScrollX);
			} else {
				launcherController.getDragLayer()
						.resetScrollOffset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also makes the new position the follow target and restarts its clock, so computeScroll does
	 * not pull the pages back toward an older targetScrollX.
	 */
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		targetScrollX = x;
		lastScrollTime = (System.nanoTime() / 1.0E9f);
	}

	/**
	 * Indicator drag: f is a page fraction, so with 1080 px pages 2.5 sets the target to 2700, and
	 * the follow branch of computeScroll moves there.
	 */
	public final void scrollToPageFraction(float f) {
		scrollState = 1;
		targetScrollX = getWidth() * f;
		lastScrollTime = (System.nanoTime() / 1.0E9f);
		postInvalidate();
	}

	/**
	 * Ends indicator dragging and snaps to the page with the distance-based duration.
	 */
	public final void scrollToScreen(int screen) {
		scrollState = 0;
		scrollToScreenWithDuration(screen, 0, -1);
	}

	/**
	 * Runs once per frame and advances scrolling in one of three ways: from the Scroller while a
	 * snap runs, by committing pendingScreen once it has ended, or by the follow step toward
	 * targetScrollX while dragging. It then derives pageOffset and the angles, depth and alpha of
	 * the active effect, and for effect 1 starts a short snap onto the nearest page boundary.
	 */
	@Override
	public void computeScroll() {
		boolean isLoopingEnabled = LauncherSettings.hasCustomLayout
				&& getChildCount() > 1;
		// With rotation 6 the effect is drawn at random again whenever nothing moves, so the next
		// scroll's effect is random.
		if (LauncherSettings.rotation == 6) {
			if (scrollState != 1 && scroller.isFinished()) {
				randomizeScrollType();
			}
		} else {
			scrollType = LauncherSettings.rotation;
		}
		int type = scrollType;
		if (scroller.computeScrollOffset()) {
			int currX = scroller.getCurrX();
			lastScrollTime = (System.nanoTime() / 1.0E9f);
			mScrollY = scroller.getCurrY();
			// While looping, a Scroller position before the first page or past the last belongs to
			// a wrap-around and is processed even when unchanged.
			boolean isOutOfBounds = isLoopingEnabled
					&& (currX < 0 || currX > maxScrollX);
			// When the Scroller has not moved yet the method reposts itself instead of updating,
			// which also skips the effect values below; effect 1 always goes on.
			if (mScrollX == currX && !isOutOfBounds && type != 1) {
				removeCallbacks(scrollRunnable);
				post(scrollRunnable);
				return;
			}
			removeCallbacks(scrollRunnable);

			mScrollX = currX;
			targetScrollX = currX;
			// Bounds are enforced only without looping and with effect 0; the other effects are
			// drawn past the edges unclamped.
			if (!isLoopingEnabled && type == 0) {
				clampScrollToBounds();
			}
			notifyScrollChanged();
			postInvalidate();
		} else if (pendingScreen != -2) {
			currentScreen = Math.max(0,
					Math.min(pendingScreen, getChildCount() - 1));
			updateIndicator(currentScreen);
			launcher.updateStatusBarTransparent(true);

			LauncherSettings.defaultScreen = currentScreen;
			pendingScreen = -2;
			disableChildrenCache();
			// A widget resize deferred by onDrop runs here, and only once no drag-scroll is
			// active.
			if (scrollState == 0 && pendingResize != null) {
				pendingResize.run();
				pendingResize = null;
			}
		} else if (scrollState == 1) {
			float currentTime = System.nanoTime() / 1.0E9f;
			float decayFactor = (float) Math.exp((currentTime - lastScrollTime)
					/ scrollDecay);
			float distanceToTarget = targetScrollX - mScrollX;
			int scrollDistance = (int) (decayFactor * distanceToTarget);
			if (overscrollCount <= 0) {
				scrollDistance /= 2 - overscrollCount;
				overscrollCount += 1;
			}
			mScrollX += scrollDistance;

			lastScrollTime = currentTime;
			if (!isLoopingEnabled && type == 0) {
				clampScrollToBounds();
			}
			// The truncated distance decides whether another frame is requested, so the follow
			// stops once less than 1 px remains.
			int threshold = (int) distanceToTarget;
			if (Math.abs(threshold) > 0) {
				notifyScrollChanged();
				postInvalidate();
			}
		}
		// A negative scroll, seen while looping, is lifted by whole widths first: -300 with width
		// 1080 becomes 780.
		float scrollPos = mScrollX;
		int containerWidth = getWidth();
		if (containerWidth != 0) {
			for (; scrollPos < 0.0f; scrollPos += containerWidth) {
			}
			scrollPos = scrollPos % containerWidth;
			pageOffset = scrollPos;
			int alpha = 0;
			switch (type) {
			// Fade: alpha falls across the page using integer math; at 540 of 1080 it is 255 - 127
			// = 128.
			case 2:
				alpha = 255 - (int) scrollPos * 255 / containerWidth;
				alphaValue = alpha;
				break;
			case 3:
			// Cube: the outgoing page turns from 0 to -maxCubeAngle across a page; at 540 of 1080
			// its angle is -30 and the incoming page's is 30.
			case 4: {
				float angle = -scrollPos * maxCubeAngle
						/ containerWidth;
				rotationAngle = angle;
				rightRotationAngle = angle + maxCubeAngle;
				float depth = scrollPos * containerWidth
						+ -(scrollPos * scrollPos);
				cubeDepth = (int) (depth / containerWidth);
			}
				break;
			// Flip: the same turn limited to maxFlipAngle, with the outgoing page also fading.
			case 5: {
				float angle = -scrollPos * maxFlipAngle
						/ containerWidth;
				rotationAngle = angle;
				rightRotationAngle = angle + maxFlipAngle;
				float flipAlpha = 1.0f - (scrollPos * 0.9f)
						/ containerWidth;
				// Fades from 255 at the page start to about 25 at its end.
				alpha = (int) (flipAlpha * 255);
				alphaValue = alpha;
			}
				break;
			default:
				break;
			}
		}
		// Effect 1 once it is idle off a boundary: snaps within 300 ms to the nearer boundary.
		// With width 1080 and the Scroller at 2500 the remainder 340 is under half, so it moves
		// -340 to 2160; at 2800 the remainder 640 gives +440 to 3240.
		if (type == 1 && scrollState != 1 && scroller.isFinished()) {
			int pageWidth = getWidth();
			if (pageWidth != 0) {
				int currX = scroller.getCurrX();
				int remainder = currX % pageWidth;
				if (remainder != 0) {
					int delta = remainder > pageWidth / 2 ? pageWidth
							- remainder : -remainder;
					scroller.startScroll(scroller.getCurrX(), 0,
							delta, 0, 300);
				}
			}
		}
	}

	/**
	 * Uniform choice among effects 0 to 5.
	 */
	public final void randomizeScrollType() {
		scrollType = (int) Math.floor(Math.random() * 6.0d);
		DebugLog.log("launcher", "mScrollType=" + scrollType);
	}

	/**
	 * Keeps mScrollX within 0 to maxScrollX and stores in pageScrollOffset how far the drag asked
	 * to go past the edge, doubled and capped at one page width, for the edge tilt. With width
	 * 1080 and targetScrollX -200 that is -0.37 of a width, so pageScrollOffset becomes -400 while
	 * mScrollX stays 0. Inside bounds pageScrollOffset equals mScrollX.
	 */
	private void clampScrollToBounds() {
		float overscrollDelta = 0;
		pageScrollOffset = mScrollX;
		// maxScrollX is 0 after any page change and is rebuilt here from the last page's scroll
		// position.
		if (maxScrollX == 0) {
			int lastChildIndex = getChildCount() - 1;
			maxScrollX = getChildStart(lastChildIndex)
					- getChildLeftOffset(lastChildIndex);
		}
		if (mScrollX < 0) {
			overscrollDelta = (int) targetScrollX;
			mScrollX = 0;
		} else if (mScrollX > maxScrollX) {
			overscrollDelta = (int) targetScrollX - maxScrollX;
			mScrollX = maxScrollX;
		}
		int screenWidth = getMeasuredWidth();
		float normalizedOverscroll = overscrollDelta / screenWidth;
		float elasticDelta = 2.0f * normalizedOverscroll;
		if (elasticDelta != 0.0f) {
			if (Math.abs(elasticDelta) >= 1.0f) {
				elasticDelta = elasticDelta
						/ Math.abs(elasticDelta);
			}
			int pixelDelta = Math.round(elasticDelta * screenWidth);
			if (overscrollDelta < 0.0f) {
				pageScrollOffset = pixelDelta;
				mScrollX = 0;
			} else {
				pageScrollOffset = pixelDelta + maxScrollX;
				mScrollX = maxScrollX;
			}
		}
	}

	/**
	 * During a zoom only the current page is drawn, through drawChild's zoom path, until 300 ms
	 * have passed. Otherwise the edge page transform is updated for overscroll, then either the
	 * two pages under the viewport are drawn with the active effect, or only the current page when
	 * nothing scrolls.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		long elapsedTime = 0;
		if (zooming && zoomStarted) {
			if (zoomStartTime == 0) {
				zoomStartTime = SystemClock.uptimeMillis();
			} else {
				elapsedTime = SystemClock.uptimeMillis()
						- zoomStartTime;
			}
			// Zoom over: with every flag and the rectangle cleared, the next frame draws normally.
			if (elapsedTime >= 300L) {
				zoomAnimating = false;
				zooming = false;
				zoomStarted = false;
				zoomRect = null;
				disableChildrenCache();
			}
			postInvalidate();
			drawChild(canvas, getChildAt(currentScreen), getDrawingTime());
		} else {
			// Viewport center in scroll coordinates, including the elastic overscroll.
			int offset = pageScrollOffset + getMeasuredWidth() / 2;
			if (offset != lastDrawnOffset) {
				int effect = scrollType;
				// Inside bounds, or with any effect but 0, both edge pages lose their overscroll
				// transform.
				if ((pageScrollOffset >= 0 && pageScrollOffset <= maxScrollX)
						|| effect != 0) {
					if (LauncherApplication.isIceCreamSandwichOrLater()) {
						((CellLayout) getChildAt(0)).clearTranslation();
						((CellLayout) getChildAt(getChildCount() - 1))
								.clearTranslation();
					} else {
						((CellLayout) getChildAt(0))
								.setTranslationX(0.0f);
						((CellLayout) getChildAt(getChildCount() - 1))
								.setTranslationX(0.0f);
					}
				} else {
					// Overscroll with effect 0: the edge page turns by up to 24 degrees about a
					// pivot at 75 % of its width for the first page and 25 % for the last, or
					// slides below Ice Cream Sandwich. For the first page at width 1080 and
					// pageScrollOffset -400: offset 140, edge center 540, amount -400 / 1080 =
					// -0.37, so it turns about 8.9 degrees.
					int edgeChildIndex;
					if (pageScrollOffset < 0) {
						edgeChildIndex = 0;
					} else {
						edgeChildIndex = getChildCount() - 1;
					}
					CellLayout edgeChild = (CellLayout) getChildAt(edgeChildIndex);
					int centerX = getMeasuredWidth() / 2;
					int edgeCenter = centerX
							+ (getChildStart(edgeChildIndex) - getChildLeftOffset(edgeChildIndex));
					int childWidth = getChildSlotWidth(edgeChild)
							+ pageSpacing;
					float overscrollAmount = Math.max(
							Math.min(
									(offset - edgeCenter) / (childWidth * 1.0f),
									1.0f), -1.0f);
					if (LauncherApplication
							.isIceCreamSandwichOrLater()) {
						edgeChild.setRotationProgress(
								Math.abs(overscrollAmount),
								edgeChildIndex == 0);
						float rotationY = -24.0f * overscrollAmount;
						edgeChild
								.setCameraDistance(getResources()
										.getDisplayMetrics().density
										* cameraDistance);
						edgeChild
								.setPivotX((edgeChildIndex == 0 ? 0.75f : 0.25f)
										* edgeChild.getMeasuredWidth());
						edgeChild.setPivotY(edgeChild.getMeasuredHeight() * 0.5f);
						edgeChild.setRotationY(rotationY);
						edgeChild.applyRotation();
					} else {
						edgeChild.setTranslationX(-overscrollAmount
								* edgeChild.getWidth()
								* translationFactor);
					}
				}
				lastDrawnOffset = offset;
			}
			// During a drag or snap, leftPage is the page under the viewport's left edge and
			// rightPage the next one; both are drawn through drawScreenTransition.
			if (scrollState == 1 || pendingScreen != -2) {
				int targetX = getWidth();
				float screenFraction = (float) Math
						.floor((float) mScrollX / targetX);
				int childCount = getChildCount();
				// Overall position for the indicator: 2700 px over 4 pages of 1080 gives 0.625.
				float normalizedPosition = (mScrollX * 1.0f)
						/ (targetX * childCount);
				indicator.setScrollProgress(normalizedPosition);
				boolean isScrolling = mScrollX % targetX != 0;
				boolean wrapAround = LauncherSettings.hasCustomLayout
						&& childCount > 1;
				int leftPage;
				int rightPage;
				// set when the right page index wrapped around to the first screen
				boolean wrapped;
				// Scrolled before the first page while looping: the last page is drawn to the left
				// of page 0.
				if (screenFraction < 0 && wrapAround) {
					leftPage = childCount - 1;
					rightPage = 0;
					wrapped = false;
				} else {
					leftPage = Math.min(
							(int) screenFraction, childCount - 1);
					rightPage = leftPage + 1;
					if (wrapAround) {
						rightPage %= childCount;
						wrapped = true;
					} else {
						wrapped = false;
					}
				}
				// leftPrefix 1 makes drawScreenTransition shift the left page back by the width of
				// all pages, for the last page shown before page 0; the right page gets 2, shifted
				// forward the same amount, when page 0 follows the last page.
				int leftPrefix;
				if (isValidScreen(leftPage)) {
					CellLayout screenLayout = (CellLayout) getChildAt(leftPage);
					if (rightPage == 0 && !wrapped) {
						leftPrefix = 1;
					} else {
						leftPrefix = 0;
					}
					drawScreenTransition(screenLayout, canvas, 0,
							scrollType, wrapAround, leftPrefix);
				} else {
					leftPrefix = 0;
				}
				// On an exact boundary the right page is entirely outside the viewport and is
				// skipped.
				if (isScrolling && isValidScreen(rightPage)) {
					CellLayout screenLayout = (CellLayout) getChildAt(rightPage);
					int rightPrefix = rightPage == 0 && wrapped ? 2
							: leftPrefix;
					drawScreenTransition(screenLayout, canvas, 1,
							scrollType, wrapAround, rightPrefix);
				}
			} else {
				CellLayout defaultScreen = (CellLayout) getChildAt(currentScreen);
				if (defaultScreen != null) {
					drawChild(canvas, defaultScreen, getDrawingTime());
				}
			}
		}
	}

	private boolean isValidScreen(int screenIndex) {
		return screenIndex >= 0 && screenIndex < getChildCount();
	}

	/**
	 * While the zoom animates, the page is drawn scaled from its thumbnail rectangle to its own
	 * bounds over 300 ms, over a rounded backdrop whose alpha fades from 180 to 0; at 150 ms
	 * easeOutCubic has covered 87.5 % of the way, so the alpha is 22. Outside a zoom the default
	 * drawing is used, and a null child draws nothing.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		int restoreCount = canvas.save();
		if (zooming) {
			if (zoomAnimating) {
				long duration = SystemClock.uptimeMillis()
						- zoomStartTime;
				Rect sourceRect = new Rect(0, 0, child.getWidth(),
						child.getHeight());
				RectF targetRect = getZoomRect(child);
				float radiusProgress = easeOutCubic(duration, 180.0F, 0.0F);
				float left = easeOutCubic(duration,
						targetRect.left, child.getLeft());
				float top = easeOutCubic(duration, targetRect.top,
						child.getTop());
				// Scale is the eased width over the page width, so left and top move the page
				// while the scale grows or shrinks it uniformly.
				float scale = (easeOutCubic(duration,
						targetRect.right, child.getRight()) - left)
						/ sourceRect.width();
				canvas.save();
				canvas.translate(left, top);
				canvas.scale(scale, scale);
				paint.setAlpha((int) radiusProgress);
				canvas.drawRoundRect(new RectF(sourceRect.left,
						sourceRect.top, sourceRect.right,
						sourceRect.bottom), 5.0f, 5.0f, paint);
				paint.setAlpha(255);
				child.draw(canvas);
				canvas.restore();
			} else {
				child.draw(canvas);
			}
		} else {
			if (child != null) {
				canvas.restoreToCount(restoreCount);
				return super.drawChild(canvas, child, drawingTime);
			}
		}
		canvas.restoreToCount(restoreCount);
		return true;
	}

	/**
	 * The drag controller needs the window token, so setController must run before the view is
	 * attached; computeScroll first brings the scroll state up to date.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		computeScroll();
		dragController.setWindowToken(getWindowToken());
	}

	/**
	 * Both dimensions must be exact; each page is measured to the full size minus this view's
	 * padding. The caches are rebuilt because page widths may have changed, and on the first pass
	 * the scroll jumps to currentScreen.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be used in EXACTLY mode.");
		}
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be used in EXACTLY mode.");
		}
		int paddingVertical = mPaddingTop + mPaddingBottom;
		int paddingHorizontal = mPaddingLeft + mPaddingRight;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(widthSize 
							- paddingHorizontal, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize 
							- paddingVertical, MeasureSpec.EXACTLY));
		}
		resetOffsetCache();
		if (needsInitialScroll) {
			setHorizontalScrollBarEnabled(false);
			int initialScrollX = getChildStart(currentScreen)
					- getChildLeftOffset(currentScreen);
			scrollTo(initialScrollX, 0);
			setHorizontalScrollBarEnabled(true);
			notifyScrollChanged();
			needsInitialScroll = false;
		}
	}

	/**
	 * Pages are placed left to right from x 0, each advancing by its slot width plus pageSpacing,
	 * and GONE pages take no room. A negative spacing with several pages becomes half the width
	 * left by the first page: 1080 wide with 1000 px pages gives 40.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int currentLeft = 0;
		int childCount = getChildCount();
		if (childCount > 1 && pageSpacing < 0) {
			int spacing = ((r - l) - getChildAt(0)
					.getMeasuredWidth()) / 2;
			setPageSpacing(spacing);
		}
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int slotWidth = getChildSlotWidth(child);
				int childHeight = child.getMeasuredHeight();
				int top = mPaddingTop;
				int childWidth = child.getMeasuredWidth();
				child.layout(currentLeft, top, currentLeft
						+ childWidth, top + childHeight + 1);
				currentLeft += pageSpacing + slotWidth;
			}
		}
	}

	public final int getTopPadding() {
		return mPaddingTop;
	}

	/**
	 * Only the child's page matters: when it is not current, or a snap is running, the workspace
	 * snaps to it and reports true; the rectangle is not used.
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rect,
			boolean immediate) {
		boolean result = false;
		int screen = indexOfChild(child);
		if (screen != currentScreen || !scroller.isFinished()) {
			scrollToScreenWithDuration(screen, 0, -1);
			result = true;
		}
		return result;
	}

	/**
	 * Focus goes to an open folder first, else to a snap's target page, else to the current page;
	 * the result is false even when focus was passed on.
	 */
	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		if (isWorkspaceVisible() && getChildCount() > 0) {
			Folder openFolder = launcherController.getOpenFolder();
			if (openFolder != null) {
				return openFolder.requestFocus(direction,
						previouslyFocusedRect);
			}
			int activeScreen = pendingScreen != -2 ? pendingScreen
					: currentScreen;
			getChildAt(activeScreen).requestFocus(direction,
					previouslyFocusedRect);
		}
		return false;
	}

	/**
	 * Left and right moves past a page's edge scroll to the neighbouring page; at the first or
	 * last page the move falls through to the default handling. With a folder open nothing moves
	 * but the move is reported handled.
	 */
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		boolean handled = true;
		if (!launcherController.isFolderOpen()) {
			if (direction == View.FOCUS_LEFT) {
				if (currentScreen > 0) {
					scrollToScreenWithDuration(
							currentScreen - 1, 0, -1);
					return handled;
				}
			} else if (direction == View.FOCUS_RIGHT
					&& currentScreen < getChildCount() - 1) {
				scrollToScreenWithDuration(
						currentScreen + 1, 0, -1);
				return handled;
			}
			handled = super.dispatchUnhandledMove(focused,
					direction);
		}
		return handled;
	}

	/**
	 * Offers focusables from the current page and, for left or right searches, from the
	 * neighbouring page in that direction, so focus can travel across pages; an open folder offers
	 * only its own.
	 */
	@Override
	public void addFocusables(ArrayList<View> views, int direction,
			int focusableMode) {
		if (!isWorkspaceVisible() || getChildCount() <= 0) {
			return;
		}
		Folder openFolder = launcherController.getOpenFolder();
		if (openFolder == null) {
			View currentChild = getChildAt(currentScreen);
			if (currentChild != null) {
				currentChild.addFocusables(views, direction);
				if (direction == View.FOCUS_LEFT) {
					if (currentScreen > 0) {
						getChildAt(currentScreen - 1)
								.addFocusables(views, direction);
					}
				} else if (direction == View.FOCUS_RIGHT
						&& currentScreen < getChildCount() - 1) {
					getChildAt(currentScreen + 1)
							.addFocusables(views, direction);
				}
			}
		} else {
			openFolder.addFocusables(views, direction);
		}
	}

	/**
	 * Down events are refused while this view or its parent is hidden; other events pass through.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return event.getAction() == MotionEvent.ACTION_DOWN
				&& !isWorkspaceVisible() ? false : super
				.dispatchTouchEvent(event);
	}

	/**
	 * Decides whether the workspace takes a gesture from its items. Checks run in order: hidden
	 * view, pinch gestures (handled by the tracker, long press cancelled, not intercepted), zoom
	 * (taken) and moves during a drag (taken). Down, up and move events are then classified: a
	 * horizontal move past the slop starts page dragging, and a vertical swipe opens or closes the
	 * drawer and status bar.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isWorkspaceVisible()) {
			return false;
		} else if (touchTracker.handleEvent(event)) {
			((CellLayout) getChildAt(currentScreen))
					.cancelLongPress();
			return false;
		} else if (zooming) {
			return true;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE && scrollState != 0) {
			return true;
		}
		trackVelocity(event);
		switch (action & 0xFF) { // 多点触控的兼容性
		case MotionEvent.ACTION_DOWN: {
			float touchX = event.getX();
			float touchY = event.getY();
			lastTouchX = touchX;
			touchStartY = touchY;
			touchStartX = touchX;
			lastMoveX = touchX;
			touchAllowed = true;
			// A touch during a running snap becomes a drag at once, so the finger catches the
			// moving pages and the gesture is intercepted from its start.
			scrollState = scroller.isFinished() ? 0 : 1;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A tap that neither scrolled nor landed while the page animated is sent to the
			// wallpaper as a tap command at its screen position.
			if (scrollState != 1
					&& !((CellLayout) getChildAt(currentScreen)).isAnimating()) {
				getLocationOnScreen(windowLocation);
				WallpaperManager
						.getInstance(
								mContext.getApplicationContext())
						.sendWallpaperCommand(
								getWindowToken(),
								"android.wallpaper.tap",
								windowLocation[0]
										+ (int) event.getX(),
								windowLocation[1]
										+ (int) event.getY(),
								0, null);
			}
			// Ends the gesture: cache drawing off, state idle, long press no longer possible and
			// the velocity tracker released.
			disableChildrenCache();
			scrollState = 0;
			touchAllowed = false;
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_MOVE: { // 判断能否滑动
			float touchX = event.getX();
			float touchY = event.getY();
			int deltaX = (int) Math.abs(touchX - lastTouchX);
			int deltaY = (int) (touchY - touchStartY);
			int sWillDrag = touchSlop;
			boolean yMoved = Math.abs(deltaY) > sWillDrag;
			boolean consumeTouch = false;
			CellLayout currentLayout = (CellLayout) getChildAt(currentScreen);
			// Finds the item under the finger; only widgets, tagged CustomWidgetInfo or
			// AppWidgetItemInfo, may keep a vertical move for themselves.
			if (currentLayout != null) {
				int count = currentLayout.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = currentLayout.getChildAt(i);
					Rect hitRect = new Rect();
					child.getHitRect(hitRect);
					if (hitRect.contains((int) touchX, (int) touchY)) {
						consumeTouch = child.getTag() instanceof CustomWidgetInfo
								|| child.getTag() instanceof AppWidgetItemInfo;
						break;
					}
				}
			}
			// Vertical movement over a widget cancels the long press but neither scrolls nor
			// intercepts, leaving the gesture to the widget.
			if (consumeTouch && yMoved) {
				if (touchAllowed) {
					touchAllowed = false;
					getChildAt(currentScreen).cancelLongPress();
				}
				scrollState = 0;
				break;
			}
			// A vertical swipe needs twice the slop, and once either threshold is passed it counts
			// as vertical only if it moved more vertically than horizontally. With slop 16, dx 20
			// and dy 40 is vertical; dx 40 and dy 20 is horizontal.
			boolean xMoved = deltaX > sWillDrag;
			boolean verticalSwipe = Math.abs(deltaY) > sWillDrag * 2;
			if (xMoved || verticalSwipe) {
				if (touchAllowed) {
					touchAllowed = false;
					getChildAt(currentScreen).cancelLongPress();
				}
				verticalSwipe = Math.abs(deltaY) > deltaX;
			}
			if (!verticalSwipe) {
				// A horizontal drag starts: the pages move by the delta since the last move and
				// the follow target is set to the new position; the neighbouring pages get drawing
				// caches.
				if (xMoved) {
					scrollState = 1;
					float x = lastMoveX - touchX;
					Logger2.d("onTouch deltaX=" + x);
					if (Math.abs((int) x) > 0) {
						scrollBy((int) x, 0);
					}
					lastTouchX = touchX;
					targetScrollX = mScrollX;
					lastScrollTime = (System.nanoTime() / 1.0E9f);
					enableCacheForRange(currentScreen - 1,
							currentScreen + 1);
				}
				lastMoveX = touchX;
				break;
			}
			// Vertical swipes only act while LauncherSettings.isReady is false: downward closes
			// the drawer and expands the status bar, upward opens the drawer. The gesture is
			// intercepted in every vertical case.
			if (!LauncherSettings.isReady) {
				if (deltaY > 0) {
					((Launcher) mContext).setDrawerOpen(false);
					if (!LauncherSettings.isConfigured
							&& NotifycationService.connected) {
						DbStats stats = settingsDb;
					}
					// The status bar is expanded by reflection, with expandNotificationsPanel on
					// Jelly Bean MR1 and later and expand before; any failure is swallowed.
					try {
						Object sbservice = mContext
								.getSystemService("statusbar");
						Class<?> statusbarManager = Class
								.forName("android.app.StatusBarManager");
						if (statusbarManager != null) {
							if (LauncherApplication
									.isJellyBeanMr1OrLater()) {
								statusbarManager.getMethod(
										"expandNotificationsPanel")
										.invoke(sbservice);
							} else {
								statusbarManager.getMethod("expand")
										.invoke(sbservice);
							}
						}
					} catch (Exception e) {
					}
				} else if (deltaY < 0) {
					DebugLog.e("drawer", "workspace show drawer...");
					((Launcher) mContext).setDrawerOpen(true);
				}
			}
			return true;
		}
		default:
			break;
		}
		return scrollState != 0;
	}

	/**
	 * Passes on only views inside the current page; the walk up the parents stops at this view or
	 * at a parent that is not a View, and then the view is ignored.
	 */
	@Override
	public void focusableViewAvailable(View focused) {
		View currentChild = getChildAt(currentScreen);
		for (View view = focused; view != currentChild; view = (View) view
				.getParent()) {
			if (view == this || !(view.getParent() instanceof View)) {
				return;
			}
		}
		super.focusableViewAvailable(focused);
	}

	/**
	 * Enables drawing caches on every page between the two indices, inclusive and in either order,
	 * limited to existing pages: (-1, 1) covers pages 0 and 1. After the swap first holds the
	 * larger index.
	 */
	private void enableCacheForRange(int first, int second) {
		if (first <= second) {
			int temp = second;
			second = first;
			first = temp;
		}
		int childCount = getChildCount();
		int effectiveStart = Math.max(second, 0);
		int effectiveEnd = Math.min(first, childCount - 1);
		for (int i = effectiveStart; i <= effectiveEnd; i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			layout.setChildrenDrawnWithCacheEnabled(true);
			layout.setChildrenDrawingCacheEnabled(true);
		}
	}

	/**
	 * Only turns off drawing with the cache; the drawing cache enabled by enableCacheForRange
	 * stays on.
	 */
	public final void disableChildrenCache() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			((CellLayout) getChildAt(i))
					.setChildrenDrawnWithCacheEnabled(false);
		}
	}

	/**
	 * Handles a gesture once it is intercepted. A hidden workspace snaps back to its current page
	 * and ignores the event, and during a zoom events go to the pinch tracker. Moves advance
	 * targetScrollX, and a release chooses the page from position, direction and fling velocity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isWorkspaceVisible()) {
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			scrollToScreenWithDuration(currentScreen, 0, -1);
			return false;
		} else if (zooming) {
			touchTracker.handleEvent(event);
			return true;
		}
		trackVelocity(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) { // 滑动事件
		// A touch stops a running snap where it is and resets the halving counter.
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			float curX = event.getX();
			lastTouchX = curX;
			touchStartX = curX;
			overscrollCount = 0;
			if (scrollState == 1) {
				enableCacheForRange(currentScreen - 1,
						currentScreen + 1);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			overscrollCount = 0;
			if (scrollState == 1) {
				float x = event.getX();
				float x01 = lastTouchX - x;
				Logger2.d("onTouch deltaX=" + x01);
				if (Math.abs((int) x01) > 0) {
					// Only the target moves here; computeScroll's follow step carries the pages
					// after it.
					targetScrollX = (float) (targetScrollX + x01 * SCROLL_FACTOR);
					lastScrollTime = (System.nanoTime() / 1.0E9f);
					postInvalidate();
					lastTouchX = x;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (scrollState == 1) {
				// Velocity in pixels per second, capped at the system's maximum fling speed.
				VelocityTracker velocityTracker = this.velocityTracker;
				velocityTracker.computeCurrentVelocity(1000,
						maxFlingVelocity);
				int currX = (int) velocityTracker.getXVelocity(event
						.getPointerId(0));
				int pageWidth = getChildSlotWidth(getChildAt(currentScreen));
				float movedTouchStartX = event.getX();
				boolean isLoopingEnabled = LauncherSettings.hasCustomLayout
						&& getChildCount() > 1;
				// Changing page needs a third of a page in the drag's direction. Dragging left
				// from page 0 at width 1080, threshold 720: at 400 px, (400 + 720) / 1080 = 1, the
				// next page. Dragging right from 1080 back to 700: threshold 360, (700 + 360) /
				// 1080 = 0. Before page 0 while looping the threshold is subtracted so integer
				// division yields -1.
				int threshold;
				if ((isLoopingEnabled && mScrollX < 0)
						|| movedTouchStartX - touchStartX < 0.0f) {
					threshold = pageWidth * 2 / 3;
				} else {
					threshold = pageWidth / 3;
				}
				int scrollX = mScrollX;
				int pageWidth01 = ((isLoopingEnabled && mScrollX < 0 ? -threshold
						: threshold) + scrollX)
						/ pageWidth;
				float currentPage = (float) mScrollX
						/ pageWidth;
				// A fast rightward fling goes back at least one page: on page 2 at 2000 px the
				// positional target is 2 and the position 1.85 is below it, so page 1 is chosen. A
				// fast leftward fling goes forward the same way. While looping both also work from
				// the first or last page and wrap round.
				if (currX > SNAP_VELOCITY
						&& currentScreen > (isLoopingEnabled ? -1
								: 0)) {
					int firstThreshold = Math.min(
							pageWidth01,
							currentPage < pageWidth01 ? currentScreen - 1
									: currentScreen);
					scrollToScreenWithDuration(firstThreshold,
							currX, -1);
				} else if (currX < -SNAP_VELOCITY
						&& currentScreen < getChildCount()
								- (isLoopingEnabled ? 0 : 1)) {
					int firstThreshold = Math.max(
							pageWidth01,
							currentPage > pageWidth01 ? currentScreen + 1
									: currentScreen);
					scrollToScreenWithDuration(firstThreshold,
							currX, -1);
				} else {
					scrollToScreenWithDuration(pageWidth01, 0, -1);
				}
			}
			scrollState = 0;
			recycleVelocityTracker();
			break;
		// A cancelled drag snaps to the nearest page: 600 px at width 1080 gives (600 + 540) /
		// 1080 = 1.
		case MotionEvent.ACTION_CANCEL:
			if (scrollState == 1) {
				int controlWidth = getWidth();
				int scrollX = mScrollX + controlWidth / 2;
				scrollToScreenWithDuration(scrollX / controlWidth, 0,
						-1);
			}
			scrollState = 0;
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The tracker is obtained lazily and recycleVelocityTracker releases it, so each gesture
	 * starts with a fresh one.
	 */
	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public final void snapToScreen(int screen) {
		scrollToScreenWithDuration(screen, 0, -1);
	}

	/**
	 * The core snap: clamps the page, wraps it while looping, sets pendingScreen, updates the
	 * indicator and starts the Scroller; computeScroll commits the page when it ends. A negative
	 * duration asks for one based on the page distance, and a fling above SNAP_VELOCITY replaces
	 * any given duration.
	 */
	private void scrollToScreenWithDuration(int screen, int velocity,
			int duration) {
		int childCount = getChildCount();
		boolean isLoopingEnabled = LauncherSettings.hasCustomLayout
				&& childCount > 1;
		// Looping allows -1 and childCount, one step past either end, to be wrapped below;
		// otherwise the page is clamped to 0 to childCount - 1.
		int effectiveScreen = Math.max(isLoopingEnabled ? -1 : 0,
				Math.min(screen, childCount - (isLoopingEnabled ? 0 : 1)));
		boolean isCrossingBoundary = false;
		// A wrap moves mScrollX by the width of all pages to the equivalent spot on the other
		// side: with 4 pages of 1080 and mScrollX -300, a target of -1 becomes page 3 and mScrollX
		// 4020, leaving -780 px to 3240.
		if (effectiveScreen < 0) {
			mScrollX += getWidth() * childCount;
			effectiveScreen = childCount - 1;
			isCrossingBoundary = true;
		} else if (effectiveScreen >= childCount) {
			mScrollX -= getWidth() * childCount;
			effectiveScreen = 0;
			isCrossingBoundary = true;
		}

		overscrollCount = 0;
		clearCurrentHover();
		clearHoverAt(effectiveScreen);
		clearPendingDrag();
		enableCacheForRange(currentScreen, effectiveScreen);
		pendingScreen = effectiveScreen;
		updateIndicator(pendingScreen);
		launcher.updateStatusBarTransparent(true);
		View focusedView = getFocusedChild();
		if (focusedView != null && effectiveScreen != currentScreen
				&& focusedView == getChildAt(currentScreen)) {
			focusedView.clearFocus();
		}
		// Pages travelled, at least 1, and 1 for a wrap.
		int delta = isCrossingBoundary ? 1 : Math
				.max(1, Math.abs(effectiveScreen - currentScreen));
		int target = getChildStart(effectiveScreen)
				- getChildLeftOffset(effectiveScreen);
		// After elastic overscroll without looping the snap starts from targetScrollX, the
		// position the drag asked for, and lasts 500 ms.
		boolean isOutsideBounds = (pageScrollOffset < 0 || pageScrollOffset > maxScrollX)
				&& !isLoopingEnabled;
		int startX = isOutsideBounds ? (int) targetScrollX : mScrollX;
		int totalDistance = target
				- (isOutsideBounds ? (int) targetScrollX : mScrollX);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		int calculatedDuration = duration;
		if (isOutsideBounds) {
			calculatedDuration = 500;
		} else {
			// Fling duration: the distance as a fraction of the width is eased through a sine and
			// divided by the velocity, at least 2200. Width 1080, a one-page scroll and 3000 px/s
			// give sin(0.5 * 0.4712) ≈ 0.233, 540 * 0.233 + 540 ≈ 666, 666 / 3000 * 700 ≈ 155,
			// times 4 is 620 ms.
			int absoluteVelocity = Math.abs(velocity);
			if (absoluteVelocity > SNAP_VELOCITY) {
				int halfWidth = getMeasuredWidth() / 2;
				float distanceRatio = Math.min(1.0f,
						Math.abs(totalDistance) * 1.0f
								/ (halfWidth * 2));
				float distanceFactor = (float) halfWidth
						* (float) Math
								.sin((float) ((distanceRatio - 0.5f) * 0.4712389167638204d))
						+ halfWidth;
				calculatedDuration = Math.round(Math.abs(distanceFactor
						/ Math.max(2200, absoluteVelocity))
						* TOTAL_MOVE_DURATION) * 4;
			} else if (duration < 0) {
				delta++;
				calculatedDuration = delta * 80 + 100;
			}
		}
		awakenScrollBars(calculatedDuration);
		// Effect 1 overshoots by a tenth of the distance, and computeScroll's effect-1 branch
		// later pulls it back onto the page boundary.
		if (scrollType == 1) {
			scroller.startScroll(startX, 0, totalDistance
					+ totalDistance / 10, 0, calculatedDuration);
		} else {
			scroller.startScroll(startX, 0, totalDistance, 0,
					calculatedDuration);
		}
		invalidate();
	}

	/**
	 * Starts dragging one of this view's items, only in touch mode: builds the outline bitmap,
	 * records the origin page, lets the page mark the source view and hands the drag to the
	 * controller with the status bar height.
	 */
	public final void startDrag(CellLayout.DragItemInfo cellInfo) {
		if (cellInfo != null) {
			View dragView = cellInfo.view;
			if (dragView != null) {
				if (dragView.isInTouchMode()) {
					dragBitmap = createDragBitmap(dragView,
							new Canvas());
					dragInfo = cellInfo;
					dragInfo.screen = currentScreen;
					CellLayout currentLayout = (CellLayout) getChildAt(currentScreen);
					currentLayout.markDragSource(dragView);
					dragController.startDrag(dragView, this,
							dragView.getTag(), 0,
							launcherController
									.getStatusBarHeight(), true);
					invalidate();
				}
			}
		}
	}

	/**
	 * Saves only the current page index; SavedState writes it after the parent's state.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.savedScreen = currentScreen;
		return state;
	}

	/**
	 * A saved index of -1 means nothing was stored, and skipRestore suppresses a single restore.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		if (skipRestore) {
			skipRestore = false;
		} else if (savedState.savedScreen != -1) {
			currentScreen = savedState.savedScreen;
			LauncherSettings.defaultScreen = currentScreen;
		}
	}

	/**
	 * Drops onto the page under the drag, or does nothing when a snap runs with no target. The
	 * point is the drag view's center mapped into page coordinates. Items dragged from this
	 * workspace are moved, resized when they are resizable widgets, and their cell is stored;
	 * items from elsewhere are created, except widget providers and custom widgets, which only get
	 * a drop preview in this method.
	 */
	@Override
	public final void onDrop(DragSource source, int x, int y,
			int xOffset, int yOffset, DragController2 dragDescriptor,
			Object dragData) {
		clearPendingDrag();
		final CellLayout dropTarget = getCurrentDropLayout();
		if (dropTarget != null) {
			float[] point = dragPoint;
			computeDragPoint(x, y, xOffset, yOffset,
					dragDescriptor, point);
			mapDragPoint(dropTarget, point);
			dropTarget.highlightActive = false;
			if (source == this && dragInfo != null) {
				View dragView = dragInfo.view;
				int dropScreen = resolveDropScreen();
				if (dropScreen != -1) {
					// Crossing pages moves the view itself from its origin page to the target.
					if (dropScreen != dragInfo.screen) {
						CellLayout oldParent = (CellLayout) getChildAt(dragInfo.screen);
						oldParent.removeView(dragView);
						dropTarget.addView(dragView);
					}
					WorkspaceItemInfo itemInfo = (WorkspaceItemInfo) dragData;
					int spanX = itemInfo.spanX;
					int spanY = itemInfo.spanY;
					int[] cellDimensions = new int[2];
					// Searches with the item's span as both minimum and requested size, passing
					// the dragged view and mode 1.
					dropCell = dropTarget.findDropCell(
							(int) point[0], (int) point[1], spanX,
							spanY, spanX, spanY, dragView, dropCell,
							cellDimensions, 1);
					// Without a fitting cell the params and storage stay unchanged.
					if (dropCell[0] >= 0 && dropCell[1] >= 0) {
						CellLayout.LayoutParams lp = (CellLayout.LayoutParams) dragView
								.getLayoutParams();
						// Temporary and final coordinates get the same cell, so canDropIntoCell
						// does not treat the view as mid-move.
						lp.cellX = (lp.tmpCellX = dropCell[0]);
						lp.cellY = (lp.tmpCellY = dropCell[1]);
						lp.cellHSpan = itemInfo.spanX;
						lp.cellVSpan = itemInfo.spanY;
						lp.dropped = true;
						dropTarget.showDropPreview(
								dragDescriptor,
								launcherController
										.getDragLayer(),
								dragView, dropCell,
								launcherController
										.getStatusBarHeight());
						final WorkspaceItemInfo tag = (WorkspaceItemInfo) dragView
								.getTag();
						if (dragView instanceof LauncherAppWidgetView) {
							final LauncherAppWidgetView widgetView = (LauncherAppWidgetView) dragView;
							AppWidgetProviderInfo appWidgetInfo = widgetView
									.getAppWidgetInfo();
							// Resizable widgets on Ice Cream Sandwich and later are passed to the
							// drag layer's resizeWidget after the drop.
							if (LauncherApplication
									.isIceCreamSandwichOrLater()
									&& appWidgetInfo.resizeMode != 0) {
								final Runnable resize = new Runnable() {
									@Override
									public final void run() {
										launcherController
												.getDragLayer()
												.resizeWidget(
														tag,
														widgetView,
														dropTarget);
									}
								};
								// Posted so it runs after this drop returns; if a drag-scroll is
								// active then, it is kept in pendingResize and computeScroll runs
								// it when a snap ends.
								post(new Runnable() {
									@Override
									public final void run() {
										if (!isDragging()) {
											resize.run();
										} else {
											pendingResize = resize;
										}
									}
								});
							}
						}
						// -100 is passed for every page placement in this file, in the position
						// where mergeIntoFolder passes a folder id.
						AllDataManager.getInstance(mContext)
								.updateItemLocation(tag, -100L,
										dropScreen, lp.cellX, lp.cellY);
					}
				}
			} else {
				int x0 = (int) point[0];
				int y0 = (int) point[1];
				// New widgets only get a drop preview with their span and the page index; this
				// method creates no view or stored item for them.
				if (dragData instanceof AppWidgetProviderInfo) {
					AppWidgetProviderInfo widgetInfo = (AppWidgetProviderInfo) dragData;
					int[] spanSize = WidgetSizeCalculator
							.computeSpan(getContext(), widgetInfo);
					int[] cellDimensions = new int[2];
					dropCell = dropTarget.findDropCell(
							x0, y0, spanSize[0], spanSize[1],
							spanSize[0], spanSize[1], null,
							dropCell, cellDimensions, 2);
					dropTarget.showDropPreview(
							dragDescriptor,
							launcherController.getDragLayer(),
							widgetInfo, indexOfChild(dropTarget),
							spanSize, dropCell,
							launcherController.getStatusBarHeight());
				} else if (dragData instanceof CustomWidgetInfo) {
					CustomWidgetInfo customWidgetInfo = (CustomWidgetInfo) dragData;
					int[] spanSize = { customWidgetInfo.spanX,
							customWidgetInfo.spanY };
					int[] cellDimensions = new int[2];
					dropCell = dropTarget.findDropCell(
							x0, y0, spanSize[0], spanSize[1],
							spanSize[0], spanSize[1], null,
							dropCell, cellDimensions, 2);
					dropTarget.showDropPreview(
							dragDescriptor,
							launcherController.getDragLayer(),
							customWidgetInfo, indexOfChild(dropTarget),
							spanSize, dropCell,
							launcherController.getStatusBarHeight());
				} else if (dragData instanceof ItemInfo) {
					ItemInfo itemInfo = (ItemInfo) dragData;
					View insertedView = null;
					// Item types 0 and 1 become shortcut views, 2 a folder icon, and any other
					// type throws.
					switch (itemInfo.itemType) {
					case 0:
					case 1:
						if (itemInfo instanceof ShortcutInfo) {
							insertedView = launcherController
									.createDragView(
											dropTarget,
											(ShortcutInfo) itemInfo);
						}
						break;
					case 2:
						insertedView = FolderIcon.create(mContext,
								(ViewGroup) getChildAt(currentScreen),
								(FolderInfo) itemInfo);
						break;
					default:
						throw new IllegalStateException(
								"Unknown item type: "
										+ itemInfo.itemType);
					}
					// New views get the same listeners and drop-target registration as in
					// addInScreen.
					insertedView.setHapticFeedbackEnabled(false);
					insertedView.setOnLongClickListener(longClickListener);
					insertedView.setOnClickListener(clickListener);
					if (insertedView instanceof DropTarget2) {
						dragController
								.addDropTarget((DropTarget2) insertedView);
					}
					int spanX = 1;
					int spanY = 1;
					if (itemInfo instanceof WorkspaceItemInfo) {
						WorkspaceItemInfo workspaceItem = (WorkspaceItemInfo) itemInfo;
						spanX = workspaceItem.spanX;
						spanY = workspaceItem.spanY;
					}
					int[] cellDimensions = new int[2];
					dropCell = dropTarget.findDropCell(x0, y0, spanX,
							spanY, spanX, spanY, null, dropCell,
							cellDimensions, 2);
					dropTarget.addView(insertedView, -1);
					CellLayout.LayoutParams lp = (CellLayout.LayoutParams) insertedView
							.getLayoutParams();
					lp.cellX = (lp.tmpCellX = dropCell[0]);
					lp.cellY = (lp.tmpCellY = dropCell[1]);
					lp.cellHSpan = spanX;
					lp.cellVSpan = spanY;
					lp.dropped = true;
					dropTarget.showDropPreview(
							dragDescriptor,
							launcherController.getDragLayer(),
							insertedView, dropCell,
							launcherController.getStatusBarHeight());
					// Stored with the page resolved again at this point, which is dropTarget's
					// page while nothing scrolls.
					AllDataManager.getInstance(mContext).moveItem(
							(WorkspaceItemInfo) itemInfo, -100L,
							resolveDropScreen(), lp.cellX, lp.cellY);
				}
			}
		}
	}

	/**
	 * The current page when settled, a snap's target while one runs, and -1 only when the Scroller
	 * runs without a pending target.
	 */
	private int resolveDropScreen() {
		return scroller.isFinished() ? currentScreen
				: pendingScreen == -2 ? -1 : pendingScreen;
	}

	/**
	 * Highlights the page under the drag, the snap target when one exists. Drags that started
	 * elsewhere have no outline yet, so one is drawn from the drag view.
	 */
	@Override
	public final void onDragEnter(DragSource source, int x, int y,
			DragController2 dragDescriptor, Object dragData) {
		clearPendingDrag();
		CellLayout layout = (CellLayout) getChildAt(
				pendingScreen == -2 ? currentScreen
						: pendingScreen);
		setDragTargetLayout(layout);
		if (dragBitmap == null) {
			Canvas canvas = new Canvas();
			dragBitmap = createDragBitmap(
					dragController.getDragView(), canvas);
		}
	}

	@Override
	public final void onDragOver(DragSource source, int x, int y,
			int xOffset, int yOffset, DragController2 dragDescriptor,
			Object dragData) {
		// A dock shortcut with no intent is never handled here; acceptDrop refuses it as well.
		if (!(source instanceof DockBar)
				|| !(dragData instanceof ShortcutInfo)
				|| ((ShortcutInfo) dragData).intent != null) {
			// Per move: follows the page under the drag, finds the nearest cell for the item's
			// span, then either arms a folder merge when the hovered item can take the dragged
			// one, or schedules a reorder pass 250 ms after the drag reaches a new free cell.
			int screen = resolveDropScreen();
			if (screen != -1) {
				CellLayout currentLayout = (CellLayout) getChildAt(screen);
				// Crossing to another page moves the highlight and resets the hover cells and
				// timers.
				if (currentLayout != dragTargetLayout) {
					setDragTargetLayout(currentLayout);
				}
				float[] point = dragPoint;
				computeDragPoint(x, y, xOffset, yOffset,
						dragDescriptor, point);
				mapDragPoint(currentLayout, point);
				int spanX = 1;
				int spanY = 1;
				if (dragData instanceof WorkspaceItemInfo) {
					WorkspaceItemInfo itemInfo = (WorkspaceItemInfo) dragData;
					spanX = itemInfo.spanX;
					spanY = itemInfo.spanY;
				} else if (dragData instanceof AppWidgetProviderInfo) {
					int[] spanSize = WidgetSizeCalculator.computeSpan(
							getContext(), (AppWidgetProviderInfo) dragData);
					spanX = spanSize[0];
					spanY = spanSize[1];
				}
				// setHoverCell falls back to state 0 when the hovered cell changes, so a merge
				// armed on the previous cell is dropped.
				dropCell = findNearestArea((int) point[0],
						(int) point[1], spanX, spanY,
						dragTargetLayout, dropCell);
				setHoverCell(dropCell[0], dropCell[1]);
				float distance = dragTargetLayout.getDistanceTo(
						point[0], point[1], dropCell);
				dragTargetLayout.getViewAtCell(dropCell[0],
						dropCell[1]);
				CellLayout layout = dragTargetLayout;
				int[] targetCell = dropCell;
				boolean canDrop = canDropIntoCell(dragData, layout,
						targetCell, distance, false);
				// A folder merge is armed once per cell: only from state 0 and while no merge
				// timer is pending.
				if (dragState == 0 && canDrop
						&& !dropAnimation.isActive()) {
					dropAnimation.setCallback(new CellHoverAnimation(
							layout, targetCell[0], targetCell[1]));
					dropAnimation.scheduleIn(0L);
				}
				// Moving out of merge range disarms it.
				if (dragState == 1 && !canDrop) {
					setDragState(0);
				}
				View ignoreView;
				if (dragInfo == null) {
					ignoreView = null;
				} else {
					ignoreView = dragInfo.view;
				}
				boolean canPlaceAt = dragTargetLayout.canPlaceAt(
						(int) point[0], (int) point[1],
						spanX, spanY, ignoreView, dropCell);
				// When canPlaceAt reports false the outline is drawn at once; otherwise a reorder
				// pass is scheduled unless one is pending or has already run for this cell.
				if (!canPlaceAt) {
					dragTargetLayout.drawPreviewAt(ignoreView,
							dragBitmap, (int) point[0],
							(int) point[1], dropCell[0],
							dropCell[1], spanX, spanY,
							dragDescriptor.getOffsetX(),
							dragDescriptor.getDragRect());
				} else if ((dragState == 0 || dragState == 2)
						&& !hoverAnimation.isActive()
						&& (lastDropX != dropCell[0] || lastDropY != dropCell[1])) {
					DragReturnAnimation animation = new DragReturnAnimation(
							point, spanX, spanY, spanX, spanY,
							dragDescriptor, ignoreView);
					hoverAnimation.setCallback(animation);
					hoverAnimation.scheduleIn(250L);
				}
				// An armed folder merge hides the cell outline.
				if ((dragState == 1 || !canPlaceAt)
						&& dragTargetLayout != null) {
					dragTargetLayout.clearPreview();
				}
			}
		}
	}

	/**
	 * Clears hover on the current page and drops the target highlight; the drag bitmap is kept.
	 */
	@Override
	public final void onDragExit(DragSource source, int x, int y,
			DragController2 dragDescriptor, Object dragData) {
		clearCurrentHover();
		clearPendingDrag();
		setDragTargetLayout(null);
	}

	/**
	 * Asks the current page only, ignoring a snap target.
	 */
	public final boolean canAcceptItem(Object dragData) {
		return ((CellLayout) getChildAt(currentScreen))
				.canAcceptItem(dragData);
	}

	public final void clearCurrentHighlight() {
		CellLayout currentLayout = (CellLayout) getChildAt(currentScreen);
		if (currentLayout != null) {
			currentLayout.clearHighlight();
		}
	}

	public final void clearCurrentHover() {
		clearHoverAt(currentScreen);
	}

	private void clearHoverAt(int screen) {
		CellLayout layout = (CellLayout) getChildAt(screen);
		if (layout != null) {
			layout.clearHover();
		}
	}

	/**
	 * null when resolveDropScreen gives -1.
	 */
	private CellLayout getCurrentDropLayout() {
		int screen = resolveDropScreen();
		return screen == -1 ? null : (CellLayout) getChildAt(screen);
	}

	/**
	 * Accepts when the page under the drag has room. canDropIntoCell cannot return true with its
	 * last argument true, so the answer comes from a mode 3 free-area search, and a failed search
	 * shows the screen-full toast.
	 */
	@Override
	public final boolean acceptDrop(DragSource source, int x, int y,
			int xOffset, int yOffset, DragController2 dragDescriptor,
			Object dragData) {
		CellLayout dropTarget = getCurrentDropLayout();
		if (dropTarget == null) {
			return false;
		}
		if (source instanceof DockBar
				&& dragData instanceof ShortcutInfo
				&& ((ShortcutInfo) dragData).intent == null) {
			return false;
		}
		float[] point = dragPoint;
		computeDragPoint(x, y, xOffset, yOffset, dragDescriptor,
				point);
		mapDragPoint(dropTarget, point);
		int spanX = 1;
		int spanY = 1;
		if (dragData instanceof WorkspaceItemInfo) {
			WorkspaceItemInfo itemInfo = (WorkspaceItemInfo) dragData;
			spanX = itemInfo.spanX;
			spanY = itemInfo.spanY;
		} else if (dragData instanceof AppWidgetProviderInfo) {
			AppWidgetProviderInfo appWidgetInfo = (AppWidgetProviderInfo) dragData;
			int[] spanSize = WidgetSizeCalculator.computeSpan(
					mContext, appWidgetInfo);
			spanX = spanSize[0];
			spanY = spanSize[1];
		}
		dropCell = findNearestArea((int) point[0],
				(int) point[1], spanX, spanY, dropTarget,
				dropCell);
		float distance = dropTarget.getDistanceTo(point[0],
				point[1], dropCell);
		if (!(canDropIntoCell(dragData, dropTarget,
				dropCell, distance, true))) {
			int[] cellDimensions = new int[2];
			dropCell = dropTarget.findDropCell((int) point[0],
					(int) point[1], spanX, spanY, spanX,
					spanY, null, dropCell, cellDimensions, 3);
			boolean canDrop = dropCell[0] >= 0
					&& dropCell[1] >= 0;
			if (!canDrop) {
				Toast.makeText(getContext(), R.string.screen_full,
						Toast.LENGTH_SHORT).show();
			}
			return canDrop;
		} else {
			return true;
		}
	}

	/**
	 * Supplies the drag controller and registers the workspace as a drop target; it must run
	 * before the view is attached and before items are added.
	 */
	public final void setController(LauncherUiController controller) {
		launcherController = controller;
		dragController = controller.getDragController();
		dragController.addDropTarget((DropTarget2) this);
	}

	/**
	 * Ends a drag this view started. On success into a target other than the workspace or the
	 * delete zone, the view leaves its origin page and is unregistered; on failure the page puts
	 * it back through addDragged and the workspace snaps back to the origin page. In every case
	 * dragBitmap and dragInfo are cleared.
	 */
	@Override
	public final void onDragViewChanged(View target, boolean success) {
		clearPendingDrag();
		if (success) {
			if (!(target == this || dragInfo == null || target instanceof DeleteZone)) {
				CellLayout currentLayout = (CellLayout) getChildAt(dragInfo.screen);
				currentLayout.removeView(dragInfo.view);
				if (dragInfo.view instanceof DropTarget2) {
					dragController
							.removeDropTarget((DropTarget2) dragInfo.view);
				}
			}
		} else if (dragInfo != null) {
			CellLayout currentLayout = (CellLayout) getChildAt(dragInfo.screen);
			currentLayout.addDragged(dragInfo.view,
					dragController.getDragView(),
					launcherController.getDragLayer(),
					launcherController.getStatusBarHeight());
			if (dragInfo.screen != resolveDropScreen()) {
				scrollToScreenWithDuration(dragInfo.screen, 0, -1);
			}
		}
		dragBitmap = null;
		dragInfo = null;
	}

	public final boolean isScrollFinished() {
		return scroller.isFinished();
	}

	@Override
	public final boolean isDropEnabled() {
		return isWorkspaceVisible();
	}

	@Override
	public final boolean canScroll() {
		return true;
	}

	/**
	 * Moves one page left in 550 ms, counting from the snap target when a snap is running; at the
	 * first page nothing happens. scrollRight mirrors it.
	 */
	@Override
	public final void scrollLeft() {
		Logger2.d("Workspace", "scrollLeft");
		clearPendingDrag();
		if (scroller.isFinished()) {
			if (currentScreen > 0) {
				scrollToScreenWithDuration(currentScreen - 1, 0, 550);
			}
		} else if (pendingScreen > 0) {
			scrollToScreenWithDuration(pendingScreen - 1, 0, 550);
		}
	}

	@Override
	public final void scrollRight() {
		clearPendingDrag();
		if (scroller.isFinished()) {
			if (currentScreen < getChildCount() - 1) {
				scrollToScreenWithDuration(currentScreen + 1, 0, 550);
			}
		} else if (pendingScreen < getChildCount() - 1) {
			scrollToScreenWithDuration(pendingScreen + 1, 0, 550);
		}
	}

	public final boolean isTouchAllowed() {
		return touchAllowed;
	}

	/**
	 * Replaces each app title with the package's current label. Custom titles, widgets, folders
	 * and the app's own preset shortcuts keep theirs, and if the lookup fails the package name is
	 * kept.
	 */
	public final void refreshLabels() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			if (layout != null) {
				int itemCount = layout.getChildCount();
				for (int j = 0; j < itemCount; j++) {
					View child = layout.getChildAt(j);
					// Every item tag is cast to WorkspaceItemInfo, so pages must hold only views
					// tagged with one.
					WorkspaceItemInfo tag = (WorkspaceItemInfo) child.getTag();
					if (!tag.customTitle && !(tag instanceof CustomWidgetInfo)
							&& !(tag instanceof AppWidgetItemInfo)
							&& !(tag instanceof FolderInfo) && !tag.isPreset) {
						String title = tag.packageName;
						try {
							title = mContext.getPackageManager()
									.getApplicationInfo(tag.packageName, 0)
									.loadLabel(mContext.getPackageManager())
									.toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The new label is written to the info, the view and storage.
						tag.title = title;
						if (child instanceof TextView) {
							((TextView) child).setText(title);
						}
						child.setTag(tag);
						AllDataManager.getInstance(mContext).updateItem(tag);
					}
				}
			}
		}
	}

	/**
	 * Updates the first text item whose tag id matches: new icon, then the app's label. The icon
	 * is set before the lookup, so a failed lookup still shows the new icon, titled with the
	 * package name. The view's tag becomes the passed shortcut object.
	 */
	public final void updateShortcut(ShortcutInfo shortcut) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			if (layout != null) {
				int itemCount = layout.getChildCount();
				for (int j = 0; j < itemCount; j++) {
					if (layout.getChildAt(j) instanceof TextView) {
						TextView textView = (TextView) layout.getChildAt(j);
						WorkspaceItemInfo tag = (WorkspaceItemInfo) textView.getTag();
						if (tag != null && shortcut.id == tag.id) {
							String title = shortcut.packageName;
							IconDrawable icon = new IconDrawable(
									shortcut.getIcon(mContext, true),
									LauncherSettings.iconScale);
							try {
								textView.setCompoundDrawablesWithIntrinsicBounds(
										null, icon, null, null);
								title = mContext.getPackageManager()
										.getApplicationInfo(shortcut.packageName, 0)
										.loadLabel(mContext.getPackageManager())
										.toString();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							shortcut.title = title;
							textView.setText(title);
							textView.setTag(shortcut);
							textView.invalidate();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the RemoteViews extra to every ErrorHostView whose CustomWidgetInfo provider equals
	 * the ComponentName extra; when either extra is missing nothing happens.
	 */
	public final void updateCustomWidget(Intent intent) {
		RemoteViews views = intent.getParcelableExtra("RemoteViews");
		if (views != null) {
			ComponentName component = intent.getParcelableExtra("ComponentName");
			if (component != null) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					CellLayout layout = (CellLayout) getChildAt(i);
					if (layout != null) {
						int itemCount = layout.getChildCount();
						for (int j = 0; j < itemCount; j++) {
							View child = layout.getChildAt(j);
							if (child instanceof ErrorHostView
									&& component.equals(((CustomWidgetInfo) child
											.getTag()).providerName)) {
								((ErrorHostView) child).applyRemoteViews(views);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes shortcuts whose ids are in the list from every page and removes matching entries
	 * from folders; a folder left empty is removed from the page and from storage. Each page is
	 * processed in its own posted task, after the current event, and views are collected first and
	 * removed afterwards so the index walk over the page stays valid.
	 */
	public final void removeItems(final List<WorkspaceItemInfo> items) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final CellLayout layout = (CellLayout) getChildAt(i);
			if (layout != null) {
				post(new Runnable() {
					@Override
					public final void run() {
						ArrayList<View> toRemove = new ArrayList<View>();
						boolean folderChanged = false;
						int itemCount = layout.getChildCount();
						for (int j = 0; j < itemCount; j++) {
							View child = layout.getChildAt(j);
							WorkspaceItemInfo tag = (WorkspaceItemInfo) child.getTag();
							if (tag == null) {
								continue;
							}
							// Shortcuts match by id; other item types apart from folders are not
							// removed here.
							if (tag instanceof ShortcutInfo) {
								for (WorkspaceItemInfo item : items) {
									if (item.id == tag.id) {
										toRemove.add(child);
										break;
									}
								}
								continue;
							}
							if (tag instanceof FolderInfo) {
								FolderInfo folderInfo = (FolderInfo) tag;
								ArrayList<WorkspaceItemInfo> contents = folderInfo
										.getItems();
								ArrayList<WorkspaceItemInfo> removed = new ArrayList<WorkspaceItemInfo>(
										1);
								int size = contents.size();
								boolean removedAny = false;
								for (int k = 0; k < size; k++) {
									WorkspaceItemInfo content = contents.get(k);
									for (WorkspaceItemInfo item : items) {
										if (item.id == content.id) {
											removed.add(content);
											removedAny = true;
											break;
										}
									}
								}
								contents.removeAll(removed);
								// Only changed folders are touched: the icon is closed, an open
								// view of the same folder refreshed, and setFolderVisible(true,
								// true) called once it is empty.
								if (removedAny) {
									if (child instanceof FolderIcon) {
										((FolderIcon) child).close();
									}
									Folder openFolder = launcherController
											.getOpenFolder();
									if (openFolder != null
											&& openFolder.getInfo() == folderInfo) {
										openFolder.refreshContents();
										if (contents.size() <= 0) {
											launcherController.setFolderVisible(
													true, true);
										}
									}
									if (contents.size() <= 0) {
										toRemove.add(child);
										AllDataManager.getInstance(mContext)
												.removeItem(folderInfo);
									}
									folderChanged = true;
								}
							}
						}
						int removeCount = toRemove.size();
						for (int j = 0; j < removeCount; j++) {
							View view = toRemove.get(j);
							layout.removeViewInLayout(view);
							if (view instanceof DropTarget2) {
								dragController
										.removeDropTarget((DropTarget2) view);
							}
						}
						// Layout and the scroll callback only run when something changed.
						if (removeCount > 0 || folderChanged) {
							layout.requestLayout();
							layout.invalidate();
							postScrollCallback(indexOfChild(layout), false);
						}
					}
				});
			}
		}
	}

	/**
	 * Closes the icon of the first folder with this id and stops.
	 */
	public final void refreshFolderIcon(FolderInfo folderInfo) {
		int screenCount = getChildCount();
		for (int screenIndex = 0; screenIndex < screenCount; screenIndex++) {
			CellLayout screenLayout = (CellLayout) getChildAt(screenIndex);
			if (screenLayout != null) {
				int itemCount = screenLayout.getChildCount();
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
					View itemView = screenLayout
							.getChildAt(itemIndex);
					WorkspaceItemInfo itemInfo = (WorkspaceItemInfo) itemView.getTag();
					if (folderInfo.id == itemInfo.id
							&& itemInfo instanceof FolderInfo) {
						((FolderIcon) itemView).close();
						return;
					}
				}
			}
		}
	}

	/**
	 * A default page out of range falls back to 0; then the page is snapped or jumped to and given
	 * focus.
	 */
	public final void goToDefaultScreen(boolean smoothScroll) {
		int defaultScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
				: LauncherSettings.currentScreen;
		if (getChildCount() - 1 < defaultScreen) {
			defaultScreen = 0;
		} else if (defaultScreen < 0) {
			defaultScreen = 0;
		}
		if (smoothScroll) {
			scrollToScreenWithDuration(defaultScreen, 0, -1);
		} else {
			setCurrentScreen(defaultScreen);
		}
		getChildAt(defaultScreen).requestFocus();
	}

	@Override
	public final boolean isIndicatorLocked() {
		return false;
	}

	/**
	 * Needed before items are added, since addInScreen and playIntroAnimation use it without a
	 * null check; the bridge lets taps and drags on the indicator move the pages.
	 */
	public final void setIndicator(Indicator indicator) {
		this.indicator = indicator;
		this.indicator.reset();
		this.indicator.setListener(new IndicatorBridge());
	}

	private void updateIndicator(int screenIndex) {
		if (indicator != null) {
			indicator.setSelected(screenIndex);
		}
	}

	public final void setTopPadding(int paddingTop) {
		mPaddingTop = paddingTop;
	}

	/**
	 * Drops the dragged item onto a folder icon, or turns a shortcut into a folder: a new folder
	 * is stored at the shortcut's cell, the shortcut is moved into it, and its view is replaced by
	 * a folder icon that receives the dragged item. The folder is stored before its id is passed
	 * as the shortcut's container.
	 */
	public final void mergeIntoFolder(View targetView) {
		if (targetView instanceof FolderIcon) {
			((FolderIcon) targetView)
					.onItemDropped(dragController.getDragObject());
			return;
		}
		ShortcutInfo item = (ShortcutInfo) targetView.getTag();
		FolderInfo newFolder = new FolderInfo();
		AllDataManager dataManager = AllDataManager
				.getInstance(mContext);
		dataManager.addNewItem(newFolder, -100L, currentScreen,
				item.cellX, item.cellY);
		// In the folder the position goes in the cellX argument as count - 1, the slot just
		// filled.
		item.cellX = 0;
		newFolder.addItem(item);
		dataManager.moveItem(item, newFolder.id, 0,
				newFolder.getItemCount() - 1, 0);
		ViewGroup parent = (ViewGroup) targetView.getParent();
		parent.removeView(targetView);
		parent.clearDisappearingChildren();
		FolderIcon folderIcon = FolderIcon.create(
				mContext, (ViewGroup) getChildAt(currentScreen),
				newFolder);
		addInScreen(folderIcon, currentScreen, newFolder.cellX,
				newFolder.cellY, 1, 1);
		folderIcon.onItemDropped(dragController
				.getDragObject());
	}

	public final void unregisterDraggable(DropTarget2 target) {
		if (dragController != null) {
			dragController.removeDropTarget(target);
		}
	}

	public final void registerDraggable(DropTarget2 target) {
		if (dragController != null) {
			dragController.addDropTarget(target);
		}
	}

	/**
	 * Calls onScrollFinished after 300 ms for widgets and on the next loop pass otherwise;
	 * screenIndex is not used.
	 */
	private void postScrollCallback(final int screenIndex, boolean isWidget) {
		postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (scrollCallback != null) {
					scrollCallback.onScrollFinished();
				}
			}
		}, isWidget ? 300L : 0L);
	}

	/**
	 * Starts a zoom from a thumbnail rectangle into a page: jumps to the page, shifts the
	 * rectangle into scroll coordinates, enables its caches and sets the flags read by
	 * dispatchDraw and drawChild. A null rectangle or invalid page is ignored.
	 */
	public final void startZoom(RectF rect, int screenIndex) {
		if (rect != null && screenIndex >= 0 && screenIndex < getChildCount()) {
			setCurrentScreen(screenIndex);
			rect.offset(getScrollX(), 0.0f);
			zoomRect = rect;
			scroller.abortAnimation();
			if (screenIndex >= 0 && screenIndex < getChildCount()) {
				CellLayout layout = (CellLayout) getChildAt(screenIndex);
				layout.setChildrenDrawnWithCacheEnabled(true);
				layout.setChildrenDrawingCacheEnabled(true);
			}
			zooming = true;
			zoomStarted = true;
			zoomAnimating = true;
			zoomStartTime = 0L;
		}
	}

	/**
	 * Cubic ease-out from startValue to endValue over TOTAL_ZOOM_DURATION ms, clamped at endValue.
	 * At 150 ms the normalized time is -0.5 and the factor 1 - 0.125 = 0.875.
	 */
	private static float easeOutCubic(float duration, float startValue, float endValue) {
		float range = endValue - startValue;
		float normalizedTime = (duration / TOTAL_ZOOM_DURATION) - 1.0f;
		float result = (normalizedTime * (normalizedTime * normalizedTime) + 1.0f)
				* range + startValue;
		if (range > 0.0f && result > endValue) {
			result = endValue;
		}
		if (range < 0.0f && result < endValue) {
			result = endValue;
		}
		return result;
	}

	/**
	 * Returns zoomRect when set; otherwise locates the child's slot in the grid for the current
	 * page count: rows centered vertically, thumbnails in each row centered horizontally, 10 px
	 * gaps, all shifted by the scroll position. A child that is not a page gets an empty
	 * rectangle.
	 */
	private RectF getZoomRect(View child) {
		if (zoomRect == null) {
			int childCount = getChildCount();
			int screenWidth = getWidth();
			int screenHeight = getHeight();
			int cellSpacing = 10;
			int cellLeft = getScrollX() + cellSpacing;
			int gridIndex = childCount - 1;
			int scaledWidth = (int) (screenWidth * zoomScale);
			int scaledHeight = (int) (screenHeight * zoomScale);
			// Grid height is rows times (thumbnail height + 10) plus 10, centered on the view:
			// with 3 pages, height 1920 and zoomScale 1 there are 2 rows and gridTop is 960 - (2 *
			// 1930 + 10) / 2 = -975.
			int gridTop = screenHeight / 2
					- ((scaledHeight + cellSpacing)
							* screenGridRows[gridIndex].length + cellSpacing)
					/ 2;
			int rowTop = cellSpacing;
			int screenIndex = 0;
			for (int row = 0; row < screenGridRows[gridIndex].length; row++) {
				int rowStart = screenWidth / 2
						- ((scaledWidth + cellSpacing)
								* screenGridRows[gridIndex][row] + cellSpacing)
						/ 2;
				int column = 0;
				while (column < screenGridRows[gridIndex][row]
						&& screenIndex <= getChildCount() - 1) {
					if (child == getChildAt(screenIndex)) {
						return new RectF(rowStart + cellLeft, gridTop
								+ rowTop, rowStart + cellLeft
								+ scaledWidth, rowTop + gridTop
								+ scaledHeight);
					}
					column++;
					screenIndex++;
					cellLeft = scaledWidth + cellSpacing + cellLeft;
				}
				cellLeft = getScrollX() + cellSpacing;
				rowTop += scaledHeight + cellSpacing;
			}
			return new RectF();
		}
		return zoomRect;
	}

	@Override
	public final Object getDragTarget() {
		return this;
	}

	/**
	 * Runs the gesture; onGestureStart blocks long presses while zooming.
	 */
	@Override
	public final void onGesture(TouchTracker.PinchGesture gesture) {
		gesture.execute();
	}

	@Override
	public final void onGestureStart() {
		touchAllowed = !zooming;
	}

	/**
	 * A pinch that shrinks by at least one rounded 1.25 step opens the preview and cancels
	 * tracking, and only then returns true.
	 */
	@Override
	public final boolean onPinch(TouchTracker.PinchGesture gesture) {
		boolean result = false;
		int scale = (int) Math.round(Math.log(gesture.getScale())
				* inverseLogBase);
		if (scale < 0 && !zooming) {
			launcherController.showView(R.id.preview,
					new HighlightEvent());
			touchTracker.cancel();
			result = true;
		}
		return result;
	}

	public final void setPreview(Preview preview) {
		this.preview = preview;
	}

	/**
	 * A page index that does not exist counts as not empty.
	 */
	public final boolean isScreenEmpty(int screen) {
		CellLayout layout = (CellLayout) getChildAt(screen);
		return layout != null ? layout.getChildCount() == 0 : false;
	}

	/**
	 * Removes a page: folders on it are collected first so storage can drop them with it, items on
	 * later pages are renumbered, the default page moves down when it lay after the removed one,
	 * one dot is removed, currentScreen is adjusted against previewScreen and the preview is
	 * rebuilt.
	 */
	public final void removeScreen(int screen, int previewScreen) {
		preview.clearPreviewState();
		CellLayout layout = (CellLayout) getChildAt(screen);
		ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
		if (layout != null) {
			layout.setOnLongClickListener(null);
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				Object tag = child.getTag();
				if (tag instanceof FolderInfo) {
					folders.add((FolderInfo) tag);
				}
			}
		}
		removeViewAt(screen);
		for (int i = screen; i < getChildCount(); i++) {
			layout = (CellLayout) getChildAt(i);
			setScreenIndex(layout, i);
		}
		int newPrivacyDefaultScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
				: LauncherSettings.currentScreen;
		// Removing page 1 with default page 3 makes the default 2.
		if (screen < newPrivacyDefaultScreen) {
			newPrivacyDefaultScreen--;
		}
		LauncherSettings.updateScreenConfig(getChildCount(),
				newPrivacyDefaultScreen, mContext);
		if (indicator != null) {
			indicator.removeDot();
		}
		// previewScreen before currentScreen moves it left by one; equal sends it to the new
		// default, clamped to the remaining pages; after it keeps the index, clamped.
		if (previewScreen < currentScreen) {
			currentScreen = Math.max(0, currentScreen - 1);
		} else if (previewScreen == currentScreen) {
			currentScreen = Math.min(newPrivacyDefaultScreen, getChildCount() - 1);
		} else {
			currentScreen = Math.max(0,
					Math.min(currentScreen, getChildCount() - 1));
		}
		preview.populate(this);
		maxScrollX = 0;
		AllDataManager.getInstance(mContext).removeScreen(screen,
				folders);
	}

	/**
	 * Moves page oldScreen to toScreen by taking out the range between them, rotating it by one
	 * and adding it back, renumbering items on the way. Moving 1 to 3 turns [1, 2, 3] into [2, 3,
	 * 1]; moving 3 to 1 turns it into [3, 1, 2].
	 */
	public final void moveScreen(int oldScreen, int toScreen,
			int newPrivacyDefaultScreen) {
		if (oldScreen != toScreen) {
			LauncherSettings.updateScreenConfig(getChildCount(),
					newPrivacyDefaultScreen, mContext);
			ArrayList<View> views = new ArrayList<View>();
			boolean moveToLeft = oldScreen > toScreen;
			int startIndex = Math.min(oldScreen, toScreen);
			int endIndex = Math.max(oldScreen, toScreen) + 1;
			int count = endIndex - startIndex;
			HashMap<View, Integer> originalIndexes = new HashMap<View, Integer>();
			for (int i = startIndex; i < endIndex; i++) {
				View child = getChildAt(i);
				views.add(child);
				originalIndexes.put(child, i);
			}
			removeViews(startIndex, count);
			if (moveToLeft) {
				views.add(0, views.remove(views.size() - 1));
			} else {
				views.add(views.remove(0));
			}
			// startIndex is incremented before addView, so each page is inserted at the index just
			// given to its items.
			for (int i = 0; i < views.size(); i++) {
				CellLayout layout = (CellLayout) views
						.get(i);
				setScreenIndex(layout, startIndex++);
				layout.setOnLongClickListener(longClickListener);
				addView(layout, startIndex - 1);
			}
			AllDataManager.getInstance(mContext).moveScreen(
					oldScreen, toScreen);
		}
	}

	/**
	 * Sets the page index on each item's info in memory only; storage is not written here.
	 */
	private static void setScreenIndex(CellLayout screen, int newScreen) {
		for (int i = 0; i < screen.getChildCount(); i++) {
			WorkspaceItemInfo info = (WorkspaceItemInfo) screen.getChildAt(i).getTag();
			if (info != null) {
				info.screen = newScreen;
			}
		}
	}

	/**
	 * Adds an empty page at the end, raising the stored page count first; addView then adds a dot
	 * if the dots fall short of the configured count.
	 */
	public final CellLayout appendScreen() {
		int newPrivacyScreenCount = getChildCount() + 1;
		CellLayout newScreen = (CellLayout) LayoutInflater.from(
				mContext).inflate(R.layout.workspace_screen, null);
		newScreen.setOnLongClickListener(longClickListener);
		LauncherSettings.updateScreenConfig(
				newPrivacyScreenCount,
				LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
						: LauncherSettings.currentScreen, mContext);
		addView(newScreen);
		maxScrollX = 0;
		return newScreen;
	}

	/**
	 * Inserts an empty page at index 0: every existing item's page index is raised by one and
	 * stored before the insertion, and a dot is added here because the indexed addView does not
	 * add one.
	 */
	public final CellLayout prependScreen() {
		int newPrivacyScreenCount = getChildCount() + 1;
		CellLayout newScreen = (CellLayout) LayoutInflater.from(
				mContext).inflate(R.layout.workspace_screen, null);
		newScreen.setOnLongClickListener(longClickListener);
		LauncherSettings.updateScreenConfig(
				newPrivacyScreenCount,
				LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
						: LauncherSettings.currentScreen, mContext);
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			for (int j = 0; j < layout.getChildCount(); j++) {
				View child = layout.getChildAt(j);
				WorkspaceItemInfo workspaceItemInfo = (WorkspaceItemInfo) child
						.getTag();
				if (workspaceItemInfo != null) {
					workspaceItemInfo.screen = i + 1;
					AllDataManager.getInstance(mContext).updateItem(
							workspaceItemInfo);
				}
			}
		}
		addView(newScreen, 0);
		if (indicator != null) {
			indicator.addDot();
			indicator.setSelected(LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
					: LauncherSettings.currentScreen);
		}
		maxScrollX = 0;
		return newScreen;
	}

	/**
	 * Discards every page and dot and inflates empty pages for the configured count with one dot
	 * each, then measures at the current size so page positions exist, and jumps to the default
	 * page.
	 */
	public final void reloadScreens() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnLongClickListener(null);
		}
		removeAllViewsInLayout();
		if (indicator != null) {
			indicator.removeAllViewsInLayout();
		}
		LayoutInflater from = LayoutInflater.from(mContext);
		int screenCount = LauncherSettings.isConfigured ? LauncherSettings.maxScreens
				: LauncherSettings.screenCount;
		for (int i = 0; i < screenCount; i++) {
			CellLayout screen = (CellLayout) from.inflate(
					R.layout.workspace_screen, null);
			screen.setOnLongClickListener(longClickListener);
			addView(screen);
			if (indicator != null
					&& indicator.getChildCount() < screenCount) {
				indicator.addDot();
			}
		}
		int defaultScreen = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
				: LauncherSettings.currentScreen;
		int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
				MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredHeight(), MeasureSpec.EXACTLY);
		requestLayout();
		measure(widthSpec, heightSpec);
		setCurrentScreen(defaultScreen);
		LauncherSettings.defaultScreen = defaultScreen;
		updateIndicator(defaultScreen);
		maxScrollX = 0;
	}

	/**
	 * Allocates both caches at the page count, filled with -1 for not computed; with no pages they
	 * become null and lookups compute without caching.
	 */
	private void resetOffsetCache() {
		int childCount = getChildCount();
		if (childCount == 0) {
			childOffsets = null;
			childCenters = null;
			return;
		}
		childOffsets = new int[childCount];
		childCenters = new int[childCount];
		for (int i = 0; i < childCount; i++) {
			childOffsets[i] = -1;
			childCenters[i] = -1;
		}
	}

	/**
	 * Left edge of a page in scroll coordinates: the first page's centering offset plus the slot
	 * widths and spacing of every page before it. With 1080 px pages, no padding or spacing, page
	 * 2 starts at 2160.
	 */
	private int getChildStart(int index) {
		int offset = 0;
		if (childOffsets == null || childOffsets[index] == -1) {
			int childCount = getChildCount();
			if (childCount == 0) {
				return 0;
			}
			offset = getChildLeftOffset(0);
			for (int i = 0; i < index; i++) {
				offset += getChildSlotWidth(getChildAt(i))
						+ pageSpacing;
			}
			if (childOffsets != null) {
				childOffsets[index] = offset;
			}
		} else {
			offset = childOffsets[index];
		}
		return offset;
	}

	/**
	 * Offset that centers a page in the padded width: left padding plus half the unused width.
	 * Width 1080, padding 20 each side and a 1040 px page give 20, so page 2's scroll position is
	 * (20 + 2 * 1040) - 20 = 2080.
	 */
	private int getChildLeftOffset(int index) {
		int offset = 0;
		if (childCenters == null || childCenters[index] == -1) {
			int layoutWidth = mPaddingLeft + mPaddingRight;
			int currentPadding = mPaddingLeft;
			layoutWidth = getMeasuredWidth() - layoutWidth;
			int childWidth = getChildAt(index)
					.getMeasuredWidth();
			int childSlotWidth = childWidth;
			if (minChildWidth > childWidth) {
				childSlotWidth = minChildWidth;
			}
			offset = currentPadding + (layoutWidth - childSlotWidth)
					/ 2;
			if (childCenters != null) {
				childCenters[index] = offset;
			}
		} else {
			offset = childCenters[index];
		}
		return offset;
	}

	private int getChildSlotWidth(View child) {
		int childWidth = child.getMeasuredWidth();
		if (minChildWidth > childWidth) {
			childWidth = minChildWidth;
		}
		return childWidth;
	}

	/**
	 * Pixel size of a span on the last page, widget padding deducted; without pages both values
	 * are Integer.MAX_VALUE.
	 */
	public final int[] getDropSize(int spanX, int spanY,
			Object dragData) {
		int[] iArr = new int[2];
		if (getChildCount() > 0) {
			RectF cellRect = computeDropRect(
					(CellLayout) getChildAt(getChildCount() - 1),
					dragData, 0, 0, spanX, spanY);
			iArr[0] = (int) cellRect.width();
			iArr[1] = (int) cellRect.height();
		} else {
			iArr[0] = Integer.MAX_VALUE;
			iArr[1] = Integer.MAX_VALUE;
		}
		return iArr;
	}

	/**
	 * Cell rectangle for a span, shrunk by the system's default widget padding when the data is a
	 * widget provider.
	 */
	public final RectF computeDropRect(CellLayout layout,
			Object dragData, int cellX, int cellY, int spanX, int spanY) {
		RectF rect = new RectF();
		layout.getCellRect(cellX, cellY, spanX, spanY, rect);
		if (dragData instanceof AppWidgetProviderInfo) {
			Rect defaultPadding = AppWidgetHostView
					.getDefaultPaddingForWidget(mContext,
							((AppWidgetProviderInfo) dragData).provider,
							null);
			rect.top += defaultPadding.top;
			rect.left += defaultPadding.left;
			rect.right -= defaultPadding.right;
			rect.bottom -= defaultPadding.bottom;
		}
		return rect;
	}

	private void setPageSpacing(int spacing) {
		pageSpacing = spacing;
		resetOffsetCache();
	}

	/**
	 * Converts a point from this view's coordinates into a page's: adds the scroll, subtracts the
	 * page's position, then applies the inverse of the page's transform so rotated or scaled pages
	 * are hit correctly.
	 */
	private void mapDragPoint(CellLayout layout, float[] point) {
		layout.getMatrix().invert(inverseMatrix);
		Matrix matrix = inverseMatrix;
		point[0] += mScrollX;
		point[0] -= layout.getLeft();
		point[1] += mScrollY;
		point[1] -= layout.getTop();
		matrix.mapPoints(point);
	}

	/**
	 * Stores the cell and span of every item on the page, skipping items with id -1.
	 */
	final void saveScreenItems(CellLayout screen) {
		int itemCount = screen.getChildCount();
		int screenIndex = indexOfChild(screen);
		AllDataManager dataManager = AllDataManager.getInstance(mContext);
		for (int i = 0; i < itemCount; i++) {
			WorkspaceItemInfo item = (WorkspaceItemInfo) screen
					.getChildAt(i).getTag();
			if (item != null && item.id != -1L) {
				dataManager.placeItem(item, screenIndex,
						item.cellX, item.cellY, item.spanX, item.spanY);
			}
		}
	}

	/**
	 * Center of the drag view: (x - xOffset, y - yOffset) is its top-left corner, plus half the
	 * drag rectangle. A null array is replaced by a new one.
	 */
	private static float[] computeDragPoint(int x, int y, int xOffset,
			int yOffset, DragController2 dragDescriptor, float[] point) {
		if (point == null) {
			point = new float[2];
		}
		int sy = y - yOffset;
		point[0] = x - xOffset + dragDescriptor.getDragRect().width() / 2;
		point[1] = sy + dragDescriptor.getDragRect().height() / 2;
		return point;
	}

	private static int[] findNearestArea(int x, int y, int spanX,
			int spanY, CellLayout dragTargetLayout, int[] dropCell) {
		return dragTargetLayout.findNearestArea(x, y, spanX, spanY, dropCell);
	}

	/**
	 * Switches the highlighted page: the old one loses highlight, preview and drag state, the new
	 * one is highlighted and told which view is dragged, null for outside drags. Then the hover
	 * timers and cells are reset.
	 */
	private void setDragTargetLayout(CellLayout layout) {
		if (dragTargetLayout != null) {
			dragTargetLayout.setHighlighted(false);
			dragTargetLayout.clearPreview();
			dragTargetLayout.onDragLeave();
		}
		dragTargetLayout = layout;
		if (dragTargetLayout != null) {
			dragTargetLayout.setHighlighted(true);
			dragTargetLayout.onDragEnter();
			dragTargetLayout
					.setPendingView(dragInfo == null ? null
							: dragInfo.view);
		}
		resetHoverState(true);
		clearDropHover();
		setHoverCell(-1, -1);
	}

	private void setHoverCell(int cellX, int cellY) {
		if (cellX != hoverX || cellY != hoverY) {
			hoverX = cellX;
			hoverY = cellY;
			setDragState(0);
		}
	}

	/**
	 * Moving to 0 resets the page preview, cancels the merge timer and forgets the last reorder
	 * cell; moving to 1 cancels a pending reorder pass; moving to 2 resets the preview and cancels
	 * the merge timer. The same state again does nothing.
	 */
	final void setDragState(int state) {
		if (state != dragState) {
			if (state == 0) {
				resetHoverState(false);
				clearDropHover();
			} else if (state == 1) {
				resetHoverState(true);
			} else if (state == 2) {
				clearDropHover();
			}
			dragState = state;
		}
	}

	private void clearDropHover() {
		if (dragTargetLayout != null) {
			dragTargetLayout.resetPreview();
		}
		dropAnimation.cancel();
	}

	private void resetHoverState(boolean cancelPending) {
		if (cancelPending) {
			hoverAnimation.cancel();
		}
		lastDropX = -1;
		lastDropY = -1;
	}

	/**
	 * True only when a folder merge is possible: the point is within dropThreshold of the cell,
	 * the cell holds another shortcut or folder that is not mid-move, the dragged data is a
	 * ShortcutInfo and ignoreDragSource is false.
	 */
	private boolean canDropIntoCell(Object dragData,
			CellLayout targetLayout, int[] targetCell, float distance,
			boolean ignoreDragSource) {
		boolean result = false;
		if (!(distance > dropThreshold)) {
			View targetView = targetLayout.getViewAtCell(
					targetCell[0], targetCell[1]);
			if (targetView != null) {
				CellLayout.LayoutParams targetLayoutParams = (CellLayout.LayoutParams) targetView.getLayoutParams();
				// A view whose temporary coordinates are in use and differ from its cell is
				// refused.
				if (targetLayoutParams.useTmpCoords
						&& (targetLayoutParams.tmpCellX != targetLayoutParams.cellX || targetLayoutParams.tmpCellY != targetLayoutParams.cellY)) {
					return result;
				}
			}
			boolean isDragSourceView = false;
			if (dragInfo != null) {
				isDragSourceView = targetView == dragInfo.view;
			}
			if (targetView != null && !isDragSourceView
					&& !ignoreDragSource) {
				Object tag = targetView.getTag();
				boolean isWorkspaceItem = tag instanceof ShortcutInfo
						|| tag instanceof FolderInfo;
				boolean dragDataIsShortcut = dragData instanceof ShortcutInfo;
				if (isWorkspaceItem && dragDataIsShortcut) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the outline bitmap 2 px larger than the view, drawn at a 1 px inset. For a TextView
	 * only its top compound drawable is drawn; other views are drawn clipped, with the text area
	 * cut off for bubble or text views. A shadow in the pressed color is then applied.
	 */
	private Bitmap createDragBitmap(View dragView, Canvas canvas) {
		int pressedViewColor = getResources().getColor(
				R.color.pressed_view_color);
		Bitmap bitmap = Bitmap.createBitmap(
				dragView.getWidth() + 2, dragView.getHeight() + 2,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		Rect sourceRect = drawRect;
		dragView.getDrawingRect(sourceRect);
		canvas.save();
		if (dragView instanceof TextView) {
			TextView textView = (TextView) dragView;
			Drawable topDrawable = textView.getCompoundDrawables()[1];
			int width = topDrawable.getIntrinsicWidth();
			int height = topDrawable.getIntrinsicHeight();
			sourceRect.set(0, 0, width + 2, height + 2);
			canvas.translate(1.0F, 1.0F);
			topDrawable.draw(canvas);
		} else {
			int scrollX = dragView.getScrollX();
			int scrollY = dragView.getScrollY();
			if (dragView instanceof BubbleTextView) {
				BubbleTextView bubbleTextView = (BubbleTextView) dragView;
				int extendedPaddingTop = bubbleTextView
						.getExtendedPaddingTop() - 1;
				int layoutTop = bubbleTextView.getLayout()
						.getLineTop(0);
				// Ending the clip at the first text line keeps the icon and leaves out the label.
				sourceRect.bottom = layoutTop + extendedPaddingTop;
			} else if (dragView instanceof TextView) {
				TextView textView = (TextView) dragView;
				int extendedPaddingTop = textView
						.getExtendedPaddingTop()
						- textView.getCompoundDrawablePadding();
				int layoutTop = textView.getLayout().getLineTop(0);
				sourceRect.bottom = layoutTop + extendedPaddingTop;
			}
			canvas.translate(-scrollX + 1, -scrollY + 1);
			canvas.clipRect(sourceRect, Region.Op.REPLACE);
			dragView.draw(canvas);
		}
		canvas.restore();
		BitmapRenderer.getInstance().drawMediumShadow(bitmap, canvas,
				pressedViewColor, pressedViewColor);
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			canvas.setBitmap(null);
		}
		return bitmap;
	}

	/**
	 * Clears the page's drag state, recycles the outline bitmap and removes the target highlight.
	 */
	public final void endDrag() {
		if (dragTargetLayout != null) {
			dragTargetLayout.clearDragState();
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
		}
		dragBitmap = null;
		setDragTargetLayout(null);
	}

	/**
	 * Replaces the outline with the image scaled to fit the span's drop size, 1 px margin,
	 * centered. A 200 x 100 drop size and a 100 x 100 image give scale 0.98, 98 x 98 at offset
	 * (51, 1). spanX and spanY are reused for the pixel sizes.
	 */
	public final void setDragPreview(Bitmap drawable, int spanX,
			int spanY, Object dragData) {
		Canvas canvas = new Canvas();
		int[] iArr = getDropSize(spanX, spanY, dragData);
		spanX = iArr[0];
		spanY = iArr[1];
		int pressedViewColor = getResources().getColor(
				R.color.pressed_view_color);
		Bitmap tempBitmap = Bitmap.createBitmap(spanX, spanY,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(tempBitmap);
		Rect source = new Rect(0, 0, drawable.getWidth(),
				drawable.getHeight());
		float scale = Math.min((spanX - 2)
				/ (float) drawable.getWidth(), (spanY - 2)
				/ (float) drawable.getHeight());
		int scaledWidth = (int) (drawable.getWidth() * scale);
		int scaledHeight = (int) (drawable.getHeight() * scale);
		Rect target = new Rect(0, 0, scaledWidth, scaledHeight);
		target.offset((spanX - scaledWidth) / 2,
				(spanY - scaledHeight) / 2);
		canvas.drawBitmap(drawable, source, target, null);
		BitmapRenderer.getInstance().drawMediumShadow(tempBitmap,
				canvas, pressedViewColor, pressedViewColor);
		canvas.setBitmap(null);
		dragBitmap = tempBitmap;
	}

	@Override
	public final boolean canFlingToDelete() {
		return true;
	}

	/**
	 * False: a failed drop is put back by CellLayout.addDragged in onDragViewChanged.
	 */
	@Override
	public final boolean supportsDragAnimation() {
		return false;
	}

	@Override
	public final void onDragStart(DragSource source, Object dragData) {
	}

	/**
	 * Draws one page of a transition, position 0 the outgoing page and 1 the incoming one;
	 * loopingStatus 1 or 2 shifts it by the width of all pages for wrap-around. Effects 0 and 1
	 * draw plainly, 2 fades, 3 and 4 rotate about the boundary between the pages (4 also pushed
	 * back by cubeDepth), and 5 rotates each page about its own bottom center.
	 */
	private void drawScreenTransition(View screen, Canvas canvas,
			int position, int effect, boolean isCycle,
			int loopingStatus) {
		int pageHeight;
		float progress;
		int pageWidth = getWidth();
		pageHeight = getHeight();
		if (pageWidth != 0) {
			// Index in content coordinates of the page under the viewport's left edge; the wrap
			// cases set it to the last page or -1 so the pivots land at the drawn position.
			int screenCount = (int) Math.floor((float) mScrollX / pageWidth);
			long drawingTime = getDrawingTime();
			if (screen != null) {
				int restoreCount = canvas.save();
				int childCount = getChildCount();
				if (isCycle && loopingStatus == 1 && position == 0) {
					canvas.translate(-(childCount * pageWidth), 0.0f);
				} else if (isCycle && loopingStatus == 2
						&& position == 1) {
					canvas.translate(childCount * pageWidth, 0.0f);
				}
				// With random effects a page may still carry view alpha from an earlier fade, so
				// it is made opaque first.
				if (LauncherApplication.isIceCreamSandwichOrLater()
						&& LauncherSettings.rotation == 6
						&& screen.getAlpha() < 1.0f) {
					screen.setAlpha(1.0f);
				}
				if (position == 0) {
					if (screenCount < 0 && isCycle) {
						screenCount = childCount - 1;
					}
					switch (effect) {
					case 0:
					case 1:
						drawChild(canvas, screen, drawingTime);
						break;
					case 2:
						if (LauncherApplication
								.isIceCreamSandwichOrLater()) {
							// The page gets a hardware layer for its alpha fade when it is
							// hardware accelerated; older versions draw it into an alpha layer
							// instead.
							if (screen.getLayerType() != View.LAYER_TYPE_HARDWARE
									&& screen.isHardwareAccelerated()) {
								screen.setLayerType(
										View.LAYER_TYPE_HARDWARE,
										null);
							}
							screen.setAlpha(alphaValue / 255.0f);
							drawChild(canvas, screen, drawingTime);
						} else {
							progress = screen.getLeft();
							canvas.saveLayerAlpha(pageOffset
									+ progress, screen.getTop(),
									screen.getRight(),
									screen.getBottom(),
									alphaValue,
									Canvas.ALL_SAVE_FLAG);
							drawChild(canvas, screen, drawingTime);
							canvas.restore();
						}
						break;
					case 3:
						camera.save();
						camera.rotateY(rotationAngle);
						camera.getMatrix(transformMatrix);
						camera.restore();
						transformMatrix.preTranslate(
								-((screenCount + 1) * pageWidth),
								-pageHeight / 2);
						transformMatrix.postTranslate(
								(screenCount + 1) * pageWidth,
								pageHeight / 2);
						// The outgoing page is clipped to the part still in view, from its left
						// edge plus pageOffset to its right edge.
						canvas.clipRect(new Rect(
								screen.getLeft()
										+ (int) pageOffset,
								screen.getTop(), screen
										.getRight(), screen
										.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					case 4:
						camera.save();
						camera.translate(0.0f, 0.0f, cubeDepth);
						camera.rotateY(-rotationAngle);
						camera.getMatrix(transformMatrix);
						camera.restore();
						transformMatrix.preTranslate(
								-((screenCount + 1) * pageWidth),
								-pageHeight / 2);
						transformMatrix.postTranslate(
								(screenCount + 1) * pageWidth,
								pageHeight / 2);
						canvas.clipRect(new Rect(
								screen.getLeft()
										+ (int) pageOffset,
								screen.getTop(), screen
										.getRight(), screen
										.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					case 5:
						transformMatrix.setRotate(rotationAngle,
								(screenCount * pageWidth)
										+ (pageWidth >> 1),
								pageHeight);
						canvas.clipRect(new Rect(
								screen.getLeft()
										+ (int) pageOffset,
								screen.getTop(), screen
										.getRight(), screen
										.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					default:
						break;
					}
				} else if (position == 1) {
					if (screenCount >= childCount - 1 && isCycle) {
						screenCount = -1;
					}
					switch (effect) {
					case 0:
					case 1:
						drawChild(canvas, screen, drawingTime);
						break;
					case 2:
						if (LauncherApplication
								.isIceCreamSandwichOrLater()) {
							if (screen.getLayerType() != View.LAYER_TYPE_HARDWARE
									&& screen.isHardwareAccelerated()) {
								screen.setLayerType(
										View.LAYER_TYPE_HARDWARE,
										null);
							}
							screen.setAlpha((255 - alphaValue) / 255.0f);
							drawChild(canvas, screen, drawingTime);
						} else {
							progress = screen.getLeft();
							int top = screen.getTop();
							int left = screen.getLeft();
							canvas.saveLayerAlpha(progress,
									top, pageOffset + left,
									screen.getBottom(),
									255 - alphaValue,
									Canvas.ALL_SAVE_FLAG);
							drawChild(canvas, screen, drawingTime);
							canvas.restore();
						}
						break;
					case 3:
						camera.save();
						camera.rotateY(rightRotationAngle);
						camera.getMatrix(transformMatrix);
						camera.restore();
						transformMatrix.preTranslate(
								-((screenCount + 1) * pageWidth),
								-pageHeight / 2);
						transformMatrix.postTranslate(
								(screenCount + 1) * pageWidth,
								pageHeight / 2);
						// The incoming page is clipped to its left part, up to its left edge plus
						// pageOffset.
						canvas.clipRect(new Rect(
								screen.getLeft(),
								screen.getTop(),
								screen.getLeft()
										+ (int) pageOffset,
								screen.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					case 4:
						camera.save();
						camera.translate(0.0f, 0.0f, cubeDepth);
						camera.rotateY(-rightRotationAngle);
						camera.getMatrix(transformMatrix);
						camera.restore();
						transformMatrix.preTranslate(
								-((screenCount + 1) * pageWidth),
								-pageHeight / 2);
						transformMatrix.postTranslate(
								(screenCount + 1) * pageWidth,
								pageHeight / 2);
						canvas.clipRect(new Rect(
								screen.getLeft(),
								screen.getTop(),
								screen.getLeft()
										+ (int) pageOffset,
								screen.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					case 5:
						transformMatrix.setRotate(
								rightRotationAngle,
								((screenCount + 1) * pageWidth)
										+ (pageWidth >> 1),
								pageHeight);
						canvas.clipRect(new Rect(
								screen.getLeft(),
								screen.getTop(),
								screen.getLeft()
										+ (int) pageOffset,
								screen.getBottom()));
						canvas.setDrawFilter(drawFilter);
						canvas.concat(transformMatrix);
						drawChild(canvas, screen, drawingTime);
						break;
					default:
						break;
					}
				}
				canvas.restoreToCount(restoreCount);
			}
		}
	}

	/**
	 * Restores full opacity on all pages when rotation is 6, or when it is 2 and the passed effect
	 * is not 2, since the fade leaves view alpha set.
	 */
	public final void resetPageAlpha(int effect) {
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			int rotation = LauncherSettings.rotation;
			if ((rotation == 2 && effect != 2) || rotation == 6) {
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setAlpha(1.0f);
				}
			}
		}
	}

	/**
	 * Both this view and its parent, which must be a ViewGroup, have to be VISIBLE.
	 */
	@Override
	public final boolean isWorkspaceVisible() {
		return (getVisibility() == View.VISIBLE)
				&& ((ViewGroup) getParent()).getVisibility() == View.VISIBLE;
	}

	/**
	 * After the page is added, one dot is added when the indicator has fewer than the configured
	 * or normal page count, and the default page is selected.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);
		if (LauncherSettings.isConfigured) {
			if (indicator != null
					&& indicator.getChildCount() < LauncherSettings.maxScreens) {
				indicator.addDot();
				indicator
						.setSelected(LauncherSettings.currentCellOffset);
			}
		} else if (indicator != null
				&& indicator.getChildCount() < LauncherSettings.screenCount) {
			indicator.addDot();
			indicator.setSelected(LauncherSettings.currentScreen);
		}
	}

	public static void onSetupComplete() {
	}

	public final void setOverlayView(View view) {
		overlayView = view;
	}

	final void handleDrop(Object item, int screen, int[] cell) {
		launcherController.dropOn(item, screen, cell[0], cell[1]);
	}

	/**
	 * Runs once each time isLoaded is set: every page zooms from 80 % to full size over 500 ms,
	 * the indicator runs an animation that neither moves nor scales it, the drawer and overlay
	 * become visible and the view pager is hidden. When the pages' animation ends, edit mode is
	 * left and the effect and loop settings are reloaded.
	 */
	public final void playIntroAnimation() {
		if (LauncherSettings.isLoaded) {
			AnimationSet addApps = new AnimationSet(true);
			addApps.setFillEnabled(true);
			// Fill-after keeps each animation's final state once it ends.
			addApps.setFillAfter(true);
			AnimationSet removeApps = new AnimationSet(true);
			removeApps.setFillEnabled(true);
			removeApps.setFillAfter(true);
			TranslateAnimation hideIndicator = new TranslateAnimation(
					0.0f, 0.0f, 0.0f, 0.0f);
			hideIndicator.setDuration(500L);
			hideIndicator.setRepeatCount(0);
			TranslateAnimation slideWorkspaceDown = new TranslateAnimation(
					0.0f, 0.0f, 0.0f, 0.0f);
			slideWorkspaceDown.setDuration(500L);
			slideWorkspaceDown.setRepeatCount(0);
			ScaleAnimation zoomIn = new ScaleAnimation(0.8f,
					1.0f, 0.8f, 1.0f, 1, 0.5f, 1, 0.5f);
			zoomIn.setDuration(500L);
			zoomIn.setRepeatCount(0);
			ScaleAnimation zoomOut = new ScaleAnimation(1.0f,
					1.0f, 1.0f, 1.0f, 1, 0.5f, 1, 0.5f);
			zoomOut.setDuration(500L);
			zoomOut.setRepeatCount(0);
			addApps.addAnimation(zoomIn);
			addApps.addAnimation(hideIndicator);
			removeApps.addAnimation(zoomOut);
			removeApps.addAnimation(slideWorkspaceDown);
			addApps.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public final void onAnimationStart(Animation animation) {
				}

				@Override
				public final void onAnimationRepeat(Animation animation) {
				}

				@Override
				public final void onAnimationEnd(Animation animation) {
					launcherController.exitEditMode();
					DbStats dbStats = new DbStats(mContext);
					LauncherSettings.rotation = dbStats.getEffectType();
					LauncherSettings.hasCustomLayout = dbStats
							.isWorkspaceLoop();
				}
			});
			LauncherSettings.isLoaded = false;
			indicator.startAnimation(removeApps);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).startAnimation(addApps);
			}
			launcherController.getDrawer().setVisibility(
					View.VISIBLE);
			launcherController.getViewPager().setVisibility(View.GONE);
			overlayView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Connects the indicator to scrolling: a tap snaps to a page, a drag follows a page fraction,
	 * release snaps, and the workspace reports busy while dragging or snapping.
	 */
	public final class IndicatorBridge implements
			Indicator.IndicatorListener {

		@Override
		public final void onSelect(int position) {
			snapToScreen(position);
		}

		@Override
		public final void onScroll(float progress) {
			scrollToPageFraction(progress);
		}

		@Override
		public final void onScrollEnd(int position) {
			scrollToScreen(position);
		}

		@Override
		public final boolean isBusy() {
			return isDragging() 
					|| !isScrollFinished();
		}
	}

	/**
	 * Reorder pass run by hoverAnimation 250 ms after the drag reaches a new cell. It reads the
	 * workspace's dragPoint, the same array onDragOver passed as dropPoint and keeps updating, so
	 * it uses the latest position. It records the cell as the last reorder cell, searches with
	 * mode 0, enters state 2 when a cell is found, and then draws the outline with the size the
	 * search returned.
	 */
	final class DragReturnAnimation implements DelayedTask.Callback {
		float[] dropPoint;
		int minSpanX;
		int minSpanY;
		int spanX;
		int spanY;
		View dragView;
		DragController2 dragDescriptor;

		public DragReturnAnimation(float[] dropPoint, int minSpanX,
				int minSpanY, int spanX, int spanY,
				DragController2 dragDescriptor, View dragView) {
			this.dropPoint = dropPoint;
			this.minSpanX = minSpanX;
			this.minSpanY = minSpanY;
			this.spanX = spanX;
			this.spanY = spanY;
			this.dragView = dragView;
			this.dragDescriptor = dragDescriptor;
		}

		@Override
		public final void onExpired() {
			int[] cellDimensions = new int[2];
			dropCell = findNearestArea((int) dragPoint[0],
					(int) dragPoint[1], spanX, spanY,
					dragTargetLayout, dropCell);
			lastDropX = dropCell[0];
			lastDropY = dropCell[1];
			dropCell = dragTargetLayout.findDropCell(
					(int) dragPoint[0], (int) dragPoint[1], minSpanX,
					minSpanY, spanX, spanY, dragView, dropCell,
					cellDimensions, 0);
			if (dropCell[0] >= 0 && dropCell[1] >= 0) {
				setDragState(2);
			} else {
				dragTargetLayout.clearPreview();
			}
			dragTargetLayout.drawPreviewAt(dragView, dragBitmap,
					(int) dragPoint[0], (int) dragPoint[1],
					dropCell[0], dropCell[1], cellDimensions[0],
					cellDimensions[1], dragDescriptor.getOffsetX(),
					dragDescriptor.getDragRect());
		}
	}

	/**
	 * Run by dropAnimation when the hovered item can take the dragged one: marks the cell as
	 * folder target, clears the page's drag state and enters state 1.
	 */
	final class CellHoverAnimation implements DelayedTask.Callback {
		CellLayout layout;
		int cellX;
		int cellY;

		public CellHoverAnimation(CellLayout cellLayout, int cellX,
				int cellY) {
			layout = cellLayout;
			this.cellX = cellX;
			this.cellY = cellY;
		}

		@Override
		public final void onExpired() {
			layout.markFolderTarget(cellX, cellY);
			layout.clearDragState();
			setDragState(1);
		}
	}

	/**
	 * The parcel holds the parent state followed by the page index, and reading follows the same
	 * order.
	 */
	public static class SavedState extends View.BaseSavedState {
		public static final Creator<SavedState> CREATOR = new Creator() {
			@Override
			public final Object createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public final Object[] newArray(int size) {
				return new SavedState[size];
			}
		};
		int savedScreen = -1;

		private SavedState(Parcel source) {
			super(source);
			savedScreen = source.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedScreen);
		}
	}

	/**
	 * Set through setScrollCallback; postScrollCallback calls onScrollFinished after items are
	 * added or removed.
	 */
	public interface ScrollCallback {
		void onScrollFinished();
	}

	/**
	 * Quintic ease-out, 1 - (1 - t)^5: fast start, slow end. At t 0.5 it returns 0.96875, so
	 * almost all of a snap is covered in its first half.
	 */
	private static final class ScrollInterpolator implements Interpolator {
		public ScrollInterpolator() {
		}

		@Override
		public final float getInterpolation(float t) {
			float t1 = t - 1.0F;
			return t1 * (t1 * t1 * t1 * t1) + 1.0F;
		}
	}
}
