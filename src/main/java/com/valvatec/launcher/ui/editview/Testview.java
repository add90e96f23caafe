/*
 * Shows the workspace screens as a horizontally scrolling row of preview cells that can be
 * scrolled, reordered by drag and extended at either end. show() builds one PreviewItem per
 * workspace screen plus two extra items, places them from cellPositions and zooms in around the
 * current screen; hide() removes them and clears drag state. Touch handling scrolls the row with a
 * Scroller and snaps it to a slot. During a drag, onDragOver shifts neighbouring cells through an
 * animator and commitShift updates their slot indices in CellTag; onDrop then passes the committed
 * and new indices to the workspace's moveScreen.
 */
package com.valvatec.launcher.ui.editview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.pribevia.privacy.R;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ItemLayoutRect;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.ScreenHost;
import com.valvatec.launcher.ui.animation.Animator;
import com.valvatec.launcher.ui.animation.AnimationListenerAdapter;
import com.valvatec.launcher.ui.animation.FloatAnimator;
import com.valvatec.launcher.ui.dragdrop.DeleteZone;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.preview.PreviewItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as both the drag source and the drop target of a reorder, and accepts only drags it started
 * itself.
 */
public class Testview extends FrameLayout implements ScreenHost, DragSource,
        DropTarget2, PreviewItem.OnPreviewItemListener {

    // [0..0.5..1]
    private float[] fractions = { 0.0f, 0.5f, 1.0f };
    // [+.0.5,0..-0.5]
    private float[] offsetY = { 0.5f, 0.0f, -0.5f };
    // [+.0.5,-0.5,-1]
    private float[] offsetX = { 0.5f, -0.5f, -1.0f };

    /**
     * Views moved by the current reorder step; the animator's update listener interpolates their
     * positions, and commitShift finalises them and empties the list.
     */
    ArrayList<View> shiftedViews = new ArrayList<View>();

    private int cellWidth;
    private int cellHeight;
    /**
     * Resting top-left corner of each slot, [slot][0] as x and [slot][1] as y, rebuilt by
     * updateCellPositions for every workspace screen plus two extra slots.
     */
    private int[][] cellPositions;
    /**
     * Workspace-to-cell zoom factor; negative until show() first measures a workspace screen, and
     * reused after that.
     */
    private float scale = -1.0f;
    private int spreadX;
    private int spreadY;
    private int paddingY;
    private LauncherUiController launcher;
    private DragController dragController;
    private View draggedView;
    /**
     * Slot the dragged view currently occupies; onDragOver updates it on each shift, and
     * commitShift uses it to place that view.
     */
    private int draggedScreen;
    /**
     * Runs one reorder step from 0 to 1; onDragOver returns while it is started, so at most one
     * step runs at a time.
     */
    private FloatAnimator reorderAnimator;
    private CellTag dragTag;
    /**
     * Tag of the child whose slot matched the selected index in onPageSelected; when set, its
     * screenIndex becomes the target index passed to moveScreen.
     */
    private CellTag targetTag;
    /**
     * Slot of the centred cell, which is the workspace's current screen plus one for the leading
     * extra slot.
     */
    private int currentScreen;

    /**
     * 0 while idle and 1 once a horizontal drag or an unfinished scroll is detected; a nonzero
     * value makes onInterceptTouchEvent take the gesture.
     */
    private int scrollState = 0;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * X of the last touch point that was applied; movement deltas are measured from it.
     */
    private float lastTouchX;
    private int horizontalGap;
    private int verticalGap;

    public Testview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The sizes come from the CellLayout styleable by raw index, and the second argument of
        // each getDimensionPixelSize is the fallback in pixels; the array is recycled, so it must
        // not be read afterwards.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CellLayout, defStyle, 0);
                spreadX = typedArray.getDimensionPixelSize(2, 10);
                spreadY = typedArray.getDimensionPixelSize(0, 30);
                paddingY = typedArray.getDimensionPixelSize(1, 30);
                horizontalGap = typedArray.getDimensionPixelSize(3, 8);
                verticalGap = typedArray.getDimensionPixelSize(4, 8);
                typedArray.recycle();
                // Drives both flings and snaps; computeScroll polls it on every frame.
                scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is then remeasured to exactly one cell, which overrides the MATCH_PARENT size
        // in PreviewLayoutParams.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            int wSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
            int hSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
            getChildAt(i).measure(wSpec, hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children without PreviewLayoutParams are not laid out. The others are placed at
        // animX/animY while a reorder step runs and at their resting cellX/cellY otherwise, always
        // one cell in size.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof PreviewLayoutParams) {
                PreviewLayoutParams pv = (PreviewLayoutParams) lp;

                if (pv.animating) {
                    v.layout(pv.animX, pv.animY,
                            pv.animX + cellWidth, pv.animY + cellHeight);
                } else {
                    v.layout(pv.cellX, pv.cellY,
                            pv.cellX + cellWidth, pv.cellY + cellHeight);
                }
            }
        }
    }

    /**
     * Slot bookkeeping for one preview item: screenIndex follows the item as it is shifted during
     * a drag, while committedIndex keeps the slot last handed to the workspace, so moveScreen can
     * be given both.
     */
    public static final class CellTag {
        public int screenIndex = -1;
        public int committedIndex = -1;
    }

    /**
     * Per-child placement: cellX/cellY is the resting corner, targetX/targetY is the corner a
     * reorder step moves the child to, and animX/animY is the interpolated corner drawn in
     * between.
     */
    static final class PreviewLayoutParams extends LayoutParams {
        public int cellX;
        public int cellY;

        public int targetX;
        public int targetY;
        /**
         * Set to -1 or +1 by shiftViews and added to the tag's screenIndex in commitShift.
         */
        private int direction = -1;
        public int animX;
        public int animY;
        public boolean animating = false;
        /**
         * 0 marks a screen preview that can be dragged; 1 and 2 mark items whose click adds a
         * screen, as handled in onItemClick.
         */
        public int previewType = 0;

        public PreviewLayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Once scrolling has begun, every move goes straight to onTouchEvent.
        if((action == MotionEvent.ACTION_MOVE) && (scrollState != 0)){
            return true;
        }
        if(velocityTracker == null){
            // obtain() is a static method, so this call does not dereference the null field and
            // returns a new tracker.
            velocityTracker = velocityTracker.obtain();
        }
        if(velocityTracker != null){
            velocityTracker.addMovement(event);
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:{
                final float xlocation = event.getX();
                final float ylocation= event.getY();
                lastTouchX = xlocation;
                // A down that lands while the Scroller is still moving counts as scrolling, so the
                // running scroll is taken over at once instead of the touch passing to a child.
                scrollState = scroller.isFinished()?0:1;
                break ;
            }
            case MotionEvent.ACTION_MOVE:{
                final float xMove = event.getX();
                final int disXMove = (int) Math.abs(xMove - lastTouchX);
                // A horizontal drift of more than 16 px from the last recorded x starts scrolling,
                // and smaller moves leave the touch to the children. Example: a down at 100
                // followed by a move to 120 gives 20, so scrollState becomes 1.
                boolean timeToScroll = disXMove > 16 ? true : false ;
		if(timeToScroll){
                    scrollState = 1;
                    lastTouchX = xMove;
                }
                break ; 
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                // Ending the gesture resets the state and releases the tracker, so the next down
                // starts fresh.
                scrollState = 0;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

        }
        return scrollState != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       int action = event.getAction();
       float  x = event.getX();
       int velocityX = 0;
       if(velocityTracker == null){
            velocityTracker = velocityTracker.obtain();
       }
       velocityTracker.addMovement(event);
       
            switch(action){
                case MotionEvent.ACTION_DOWN:{
                   DebugLog.debug("Preview", "onTouchEvent  ACTION_DOWN"); 
                   // Touching during a fling or a snap stops it where it is.
                   if(!scroller.isFinished()){
                       scroller.abortAnimation();
                   }
                   lastTouchX  = x;
                   break; 
                }
                case MotionEvent.ACTION_MOVE:{
                   // A positive delta means the finger moved left, so the row scrolls right by the
                   // same amount.
                   int deltaX = (int)(lastTouchX - x);
                   DebugLog.debug("Preview","getScrollX() = " + getScrollX());
                   boolean hasXMove = true ;
                   // Stops scrolling past either end. Leftward scrolling stops once scrollX
                   // reaches minus (workspace screen + 1) cell widths, and rightward scrolling
                   // stops once it reaches (childCount - 2 - workspace screen) cell widths.
                   // Example: workspace screen 1, 6 children and cellWidth 800 hold scrollX
                   // between -1600 and 2400.
                   if(deltaX < 0 && getScrollX() <= -((launcher.getWorkspace().getCurrentScreen() + 1) * cellWidth)){
                       hasXMove = false ;
                   }else if(getScrollX() >= (getChildCount() - 2 - launcher.getWorkspace().getCurrentScreen()) * cellWidth && deltaX > 0){
                       hasXMove = false ;
                   }
                   
                    if(hasXMove){
                       if(velocityTracker != null){
                           velocityTracker.addMovement(event);
                       }
                       // lastTouchX advances only when a move is applied, so a blocked move keeps
                       // counting from the older point.
                       lastTouchX = x;
                       scrollBy(deltaX, 0);
                 }
                   break; 
                }
                case MotionEvent.ACTION_UP:{
                    if(velocityTracker != null){
                        // The argument 1000 gives the velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityX  = (int)velocityTracker.getXVelocity();
                        
                    }
                    // A rightward fling faster than 600 px/s goes back one slot and an equally
                    // fast leftward fling goes forward one slot, each only if such a slot exists;
                    // slower releases settle on the nearest slot.
                    if (velocityX > 600 && currentScreen > 0) {
                        snapToScreen(currentScreen - 1);
                    } else if (velocityX < -600 && currentScreen < getChildCount() - 1) {
                        snapToScreen(currentScreen + 1);
                    } else {
                        int currenScreen = launcher.getWorkspace().getCurrentScreen();
                        int destScreen;
                        // Rounds the scroll offset to the nearest cell pitch, plus one for the
                        // leading placeholder. Example: pitch 400 and scroll 250 gives 1, then 2.
                        destScreen = currenScreen + 1 + Math.round((float) getScrollX() / (cellWidth + horizontalGap));
                        DebugLog.debug("Preview","destScreen == " + destScreen);
                        snapToScreen(destScreen);
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
        }
        // Always consumes the event, so the following moves and the up event arrive here.
        return true;
    }
    
    /**
     * Clamps the slot to 0..childCount-1 and scrolls to offset (slot - workspace screen - 1) times
     * the pitch cellWidth + horizontalGap. The workspace's current screen, at slot screen + 1,
     * therefore sits at offset 0. Example: workspace screen 1, slot 4 and pitch 808 give newX = 2
     * * 808 = 1616.
     */
    private void snapToScreen(int whichScreen){
        DebugLog.debug("Preview","whichScreen == " + whichScreen);
        int currenWorkspaceScreen = launcher.getWorkspace().getCurrentScreen();
        int newScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if(getScrollX() != (newScreen - currenWorkspaceScreen - 1) * (cellWidth + horizontalGap)){
            final  int newX = (newScreen - currenWorkspaceScreen - 1) * (cellWidth + horizontalGap);
            final  int delta = newX - getScrollX();
            // The duration is 2 ms per pixel, so the 1616-pixel example takes 3232 ms;
            // currentScreen is updated only when a scroll is actually started.
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            currentScreen = newScreen;
            invalidate();
        }
    }
    
    @Override
    public void computeScroll() {
       // Advances the Scroller each frame and keeps redrawing until the Scroller reports it is
       // finished.
       if(scroller.computeScrollOffset()){
           scrollTo(scroller.getCurrX(),scroller.getCurrY());
           postInvalidate();
       }
    }

    private void updateCellPositions() {
        Workspace workspace = launcher.getWorkspace();

        // The default cell size is computed only once; later calls keep that size and only rebuild
        // the positions.
        if (cellWidth == 0 || cellHeight == 0) {
            // Default cell size is 80% of the workspace size
            cellWidth = workspace.getMeasuredWidth() * 4 / 5;
            cellHeight = workspace.getMeasuredHeight() * 4 / 5;
        }

        // Two slots more than there are workspace screens, matching the children that show()
        // creates.
        cellPositions = new int[workspace.getChildCount() + 2][2];

        for (int i = 0; i < cellPositions.length; i++) {
            // Slots are one pitch apart, with currentScreen's slot at horizontalGap + cellWidth /
            // 10 from the left edge. Example: cellWidth 800, gap 8 and currentScreen 2 put slot 2
            // at 88 and slot 3 at 896.
            cellPositions[i][0] = (i - currentScreen) * (cellWidth + horizontalGap) + horizontalGap + cellWidth / 10;
            cellPositions[i][1] = spreadY;
        }
    }

    @Override
    public final void onItemClick(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (lp instanceof PreviewLayoutParams) {
            PreviewLayoutParams previewParams = ((PreviewLayoutParams) lp);
            switch (previewParams.previewType) {
                // 1 appends a new screen, 2 prepends one
                case 1:
                // Turns the clicked extra item into an ordinary screen preview and adds a fresh
                // extra item beyond it that takes over its previewType, so that end again has an
                // item to click.
                case 2: {
                    int previewType = previewParams.previewType;
                    // Appending inserts at the end, which is also the new item's slot index.
                    int insertIndex = getChildCount();
                    Workspace workspace = launcher.getWorkspace();
                    PreviewItem previewItem = (PreviewItem) view;
                    previewItem.setBackgroundResource(R.drawable.home_preview_normal_background);
                    previewParams.previewType = 0;
                    PreviewItem newName = (PreviewItem) LayoutInflater.from(mContext).inflate(R.layout.preview_item, null);
                    PreviewLayoutParams params = new PreviewLayoutParams();
                    params.previewType = previewType;
                    newName.setBackgroundResource(R.drawable.home_preview_none_background);

                    CellTag tag = new CellTag();
                    if (previewType == 1) {
                        workspace.appendScreen();
                        // The new item sits one pitch to the right of the clicked one.
                        params.cellX = previewParams.cellX + cellWidth + horizontalGap;
                        params.cellY = previewParams.cellY;
                        tag.screenIndex = insertIndex;
                        tag.committedIndex = insertIndex;
                        newName.setTag(tag);
                    } else {
                        insertIndex = 0;
                        // Prepending moves every screen up by one. The workspace's current screen
                        // is incremented so the same screen stays current, and every existing tag
                        // is renumbered to its child index plus one.
                        workspace.prependScreen();
                        workspace.setCurrentScreen(workspace.getCurrentScreen() + 1);
                        
                        PreviewItem prevView;
                        PreviewLayoutParams prevParams;
                        for (int i = 0; i < getChildCount(); i++) {
                            prevView = (PreviewItem) getChildAt(i);
                            tag = (CellTag) prevView.getTag();
                            prevParams = (PreviewLayoutParams) prevView.getLayoutParams();
                            if (i == 0) {
                                // The new item is placed one pitch to the left of the first child.
                                params.cellX = prevParams.cellX - cellWidth - horizontalGap;
                                params.cellY = prevParams.cellY;
                            }
                            tag.screenIndex = i + 1;
                            tag.committedIndex = i + 1;
                            prevView.setTag(tag);
                        }
                        tag = new CellTag();
                        tag.screenIndex = 0;
                        tag.committedIndex = 0;
                        newName.setTag(tag);
                    }
                    // updateCellPositions is rerun so that slot hit-testing also covers the added
                    // screen.
                    addView(newName, insertIndex, params);
                    updateCellPositions();
                    break;
                }
            }
        }
    }

    @Override
    public final boolean onItemLongClick(View view) {
        boolean result = false;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof PreviewLayoutParams) {
            switch (((PreviewLayoutParams) lp).previewType) {
                // Only screen previews of type 0 can be dragged; long clicks on the extra items
                // return false.
                case 0: {
                    draggedView = view;
                    draggedScreen = ((CellTag) view.getTag()).screenIndex;
                    // Whether the launcher has room at that screen is passed to startDrag as its
                    // last argument.
                    boolean isDeletable = launcher.hasRoomAt(((CellTag) view.getTag()).screenIndex);
                    // Passing true hides the extra items while the drag runs; onDrop and
                    // onDragViewChanged show them again.
                    setPlaceholdersVisible(true);
                    final int dragOffsetX = 0;
                    // The vertical drag offset is the status bar height, the same amount onDrop
                    // subtracts when it animates the view back.
                    final int dragOffsetY = launcher.getStatusBarHeight();
                    dragController.startDrag(view, this, view.getTag(), dragOffsetX, dragOffsetY, isDeletable);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public final void onPageSelected(int screenIndex) {
        // Both the screen count and the current index come from LauncherSettings: maxScreens and
        // currentCellOffset when isConfigured is set, screenCount and currentScreen otherwise.
        LauncherSettings.updateScreenConfig( 
                (LauncherSettings.isConfigured?LauncherSettings.maxScreens:LauncherSettings.screenCount),
                screenIndex, mContext);
        int count = (LauncherSettings.isConfigured?LauncherSettings.maxScreens:LauncherSettings.screenCount);
        // Scans the first count children and keeps the tag whose slot equals the current index; if
        // none matches, targetTag keeps its previous value.
        for (int i = 0; i < count; i++) {
            CellTag tag = (CellTag) ((PreviewItem) getChildAt(i)).getTag();
            int currScreenIndex = (LauncherSettings.isConfigured ?LauncherSettings.currentCellOffset:LauncherSettings.currentScreen);
            if (tag.screenIndex == currScreenIndex) {
                targetTag = tag;
            }
        }
    }

    @Override
    public final void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView, Object dragInfo) {
        DebugLog.info("Preview", "onDrop " + source.getClass().getSimpleName());
        // Stops any reorder step still in progress before the final positions are read.
        if (reorderAnimator != null) {
            reorderAnimator.cancel();
        }

        if (draggedView != null) {
            int locInWorkspace[] = new int[2];
            int statusBarHeight = launcher.getStatusBarHeight();
            int yOffsetFromWorkspace = -statusBarHeight;
            CellTag tag = (CellTag) draggedView.getTag();
            PreviewLayoutParams lp = (PreviewLayoutParams) draggedView.getLayoutParams();
            // The landing point is the cell's resting corner moved up by the status bar height,
            // then centred by subtracting half the size difference between the drag view and the
            // cell. Example: a 900-wide drag view over an 800-wide cell lands 50 px left of cellX.
            locInWorkspace[0] = lp.cellX;
            locInWorkspace[1] = lp.cellY + yOffsetFromWorkspace;
            locInWorkspace[1] -= (dragView.getMeasuredHeight()- cellHeight)/2;
            locInWorkspace[0] -= (dragView.getMeasuredWidth() - cellWidth)/2;

            launcher.getDragLayer().animateViewIntoPosition(dragView, draggedView, locInWorkspace,
                    1.0f, yOffsetFromWorkspace);

            // The target index defaults to the LauncherSettings current index and is replaced by
            // targetTag's slot when onPageSelected found one.
            int targetIndex = (LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen);
            if (targetTag != null) {
                targetIndex = targetTag.screenIndex;
            }
            // moveScreen receives the slot the screen was committed at, the slot it was dropped
            // in, and the target index.
            launcher.getWorkspace().moveScreen(tag.committedIndex, tag.screenIndex, targetIndex);
        }
        setPlaceholdersVisible(false);

        // After the move each tag's current slot becomes its committed slot, so the next drag
        // starts from the new order.
        for (int i = 0; i < getChildCount(); i++) {
            CellTag tag = (CellTag) getChildAt(i).getTag();
            tag.committedIndex = tag.screenIndex;
        }
    }

    /**
     * A true argument makes every child with a nonzero previewType INVISIBLE and false makes them
     * VISIBLE; type-0 previews keep their visibility. Every child must carry PreviewLayoutParams
     * for the cast.
     */
    private void setPlaceholdersVisible(boolean isVisible) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (((PreviewLayoutParams) lp).previewType != 0) {
                child.setVisibility(isVisible ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    public final void onDragEnter(DragSource source, int x, int y, DragController2 dragInfo,
            Object dragObject) {

    }

    @Override
    public final void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragInfo, Object dragObject) {

        if (draggedView != null) {
            // Hit-tests the drag point against the cell rectangle of each slot in cellPositions.
            for (int i = 0; i < cellPositions.length; i++) {
                int left = cellPositions[i][0];
                int right = left + cellWidth;
                int top = cellPositions[i][1];
                int bottom = top + cellHeight;

                Rect rect = new Rect(left, top, right, bottom);
                if (rect.contains((int) x, (int) y)) {
                    // Slots past the last screen are clamped to maxIndex, so dragging over the
                    // trailing extra slot targets index maxIndex.
                    int maxIndex = (LauncherSettings.isConfigured ? LauncherSettings.maxScreens : LauncherSettings.screenCount) - 1;
                    int targetScreen = Math.min(i, maxIndex);
                    if (targetScreen != draggedScreen) {
                        if (reorderAnimator != null) {
                            // While a step is animating, further hits are ignored, so views shift
                            // one step at a time.
                            if (reorderAnimator.isRunning() || reorderAnimator.isStarted()) {
                                return;
                            }
                        }
                        // Views between the old slot and the new slot are queued to move one slot
                        // toward the old position, and the dragged view then takes the new slot.
                        shiftViews(draggedScreen, targetScreen);
                        draggedScreen = targetScreen;

                        if (reorderAnimator != null) {
                            reorderAnimator.cancel();
                        }

                        reorderAnimator = new FloatAnimator();
                        reorderAnimator.setFloatValues(new float[] { 0.0f, 1.0f });
                        reorderAnimator.setDuration(200L);
                        reorderAnimator.addUpdateListener(new FloatAnimator.UpdateListener() {
                            @Override
                            public final void onAnimationUpdate(FloatAnimator floatAnimator) {
                                // v runs from 0 to 1 over 200 ms, and each shifted view is placed
                                // at cell + (target - cell) * v. Example: moving from x 88 to 896
                                // puts the view at 492 when v is 0.5.
                                float v = ((Float) floatAnimator.getAnimatedValue()).floatValue();
                                for (Iterator iterator = shiftedViews.iterator(); iterator.hasNext();) {
                                    View view = (View) iterator.next();
                                    PreviewLayoutParams lp = (PreviewLayoutParams) view.getLayoutParams();
                                    lp.animX = (int) (lp.cellX + (lp.targetX - lp.cellX) * v);
                                    lp.animY = (int) (lp.cellY + (lp.targetY - lp.cellY) * v);
                                }
                                // requestLayout makes onLayout place the views at the new
                                // animX/animY.
                                requestLayout();
                            }
                        });
                        reorderAnimator.addListener(new AnimationListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                // The positions and slot indices are committed whether the step
                                // ends or is cancelled.
                                commitShift();
                            }

                            @Override
                            public final void onAnimationCancel() {
                                commitShift();
                            }
                        });
                        reorderAnimator.start();
                    }
                }
            }
        }
    }

    /**
     * Moving to a higher slot, slots oldIndex+1..newIndex each move down one; moving to a lower
     * slot, slots newIndex..oldIndex-1 each move up one. Example: a move from 1 to 3 retargets
     * slots 2 and 3 to the positions of slots 1 and 2, with direction -1.
     */
    private void shiftViews(int oldIndex, int newIndex) {
        boolean movingUp = newIndex > oldIndex;
        final int direction = movingUp ? -1 : 1;
        int startIndex = movingUp ? oldIndex + 1 : newIndex;
        int endIndex = movingUp ? newIndex + 1 : oldIndex;
        for (int i = startIndex; i < endIndex; i++) {
            View child = null;
            // Finds the child by its current tag slot rather than by child order, because shifting
            // changes slots without reordering the children.
            for (int j = 0; j < getChildCount(); j++) {
                View childAt = getChildAt(j);
                if (((CellTag) childAt.getTag()).screenIndex == i) {
                    child = childAt;
                    break;
                }
            }
            if (child != null) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // The destination is the resting position of the neighbouring slot in the
                // direction of travel.
                int[] position = cellPositions[i + direction];
                ((PreviewLayoutParams) lp).targetX = position[0];
                ((PreviewLayoutParams) lp).targetY = position[1];
                ((PreviewLayoutParams) lp).animating = true;
                ((PreviewLayoutParams) lp).direction = direction;
                shiftedViews.add(child);
            }
        }
    }

    /**
     * Ends a reorder step: each shifted view comes to rest at its target and its slot index moves
     * by its direction, then the dragged view is placed at draggedScreen's resting position.
     * Called from both animator callbacks and from the delete-zone path in onDragViewChanged.
     */
    final void commitShift() {
        ViewGroup.LayoutParams lp;
        for (View view : shiftedViews) {
            CellTag tag = (CellTag) view.getTag();
            lp = view.getLayoutParams();
            ((PreviewLayoutParams) lp).animating = false;
            ((PreviewLayoutParams) lp).cellX = ((PreviewLayoutParams) lp).targetX;
            ((PreviewLayoutParams) lp).cellY = ((PreviewLayoutParams) lp).targetY;
            tag.screenIndex = (tag.screenIndex + ((PreviewLayoutParams) lp).direction);
        }
        if (draggedView != null) {
            CellTag tag = (CellTag) draggedView.getTag();
            lp = draggedView.getLayoutParams();
            int[] position = cellPositions[draggedScreen];
            ((PreviewLayoutParams) lp).animating = false;
            ((PreviewLayoutParams) lp).cellX = position[0];
            ((PreviewLayoutParams) lp).cellY = position[1];
            tag.screenIndex = draggedScreen;
        }

        // Clearing the list keeps the next step from moving these views again.
        shiftedViews.clear();
    }

    @Override
    public final void onDragExit(DragSource source, int x, int y, DragController2 dragInfo,
            Object dragObject) {

    }

    @Override
    public final boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragInfo, Object dragObject) {
        // Only drags started by this view are accepted.
        return source == this;
    }

    @Override
    public final void onDragViewChanged(View view, boolean isFlingToDelete) {
        DebugLog.info("Preview", "onDropCompleted " + view.getClass().getSimpleName() + ", success " + isFlingToDelete);

        // Only drops on the delete zone are handled here.
        if (view instanceof DeleteZone) {
            setPlaceholdersVisible(false);

            // When the flag is false, the dragged view is shown again and the new order is
            // committed to the workspace as in onDrop; when it is true, the pending shift is
            // committed and the views are laid out again.
            if (!isFlingToDelete) {
                draggedView.setVisibility(VISIBLE);

                if (reorderAnimator != null) {
                    reorderAnimator.cancel();
                }

                if (draggedView != null) {
                    CellTag tag = (CellTag) draggedView.getTag();
                    int targetIndex = (LauncherSettings.isConfigured ?LauncherSettings.currentCellOffset : LauncherSettings.currentScreen);
                    if (targetTag != null) {
                        targetIndex = targetTag.screenIndex;
                    }
                    launcher.getWorkspace().moveScreen(tag.committedIndex, tag.screenIndex, targetIndex);
                }

                for (int i = 0; i < getChildCount(); i++) {
                    CellTag tag = (CellTag) getChildAt(i).getTag();
                    tag.committedIndex = tag.screenIndex;
                }
            } else {
                commitShift();
                requestLayout();
            }
        }
    }

    @Override
    public final boolean canFlingToDelete() {
        return false;
    }

    @Override
    public final boolean supportsDragAnimation() {
        return false;
    }

    @Override
    public void removeAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i);
        }
        super.removeAllViews();
    }

    @Override
    public final boolean isDropEnabled() {
        return true;
    }

    @Override
    public final void onDragStart(DragSource dragSource, Object dragInfo) {
    }

    @Override
    public final void show(boolean insertAtFront, Object transitionHint) {
        Workspace workspace = launcher.getWorkspace();
        // The slot is the workspace screen plus one, because slot 0 holds the leading extra item.
        currentScreen = workspace.getCurrentScreen() + 1;
        // The positions must exist before the children below read them.
        updateCellPositions();

        removeAllViews();

        PreviewItem v;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View workspaceChild;
        final int count = workspace.getChildCount();
        // One item per workspace screen plus an extra item at each end, all created with
        // previewType 0.
        int newChildCount = count + 2;
        int targetScreen = workspace.getCurrentScreen() + 1;
        // The scale is computed once from the first workspace screen, with 8 px trimmed from the
        // cell width, and the smaller axis ratio wins. Example: 800x1200 cells and a 1000x1500
        // screen give min(0.792, 0.8) = 0.792.
        if (workspace.getChildCount() > 0 && scale < 0.1) {
            workspaceChild = workspace.getChildAt(0);
            float scaleX = (float) (cellWidth - 8) / workspaceChild.getWidth();
            float scaleY = (float) cellHeight / workspaceChild.getHeight();
            scale = Math.min(scaleX, scaleY);
        }

        for (int i = 0; i < newChildCount; i++) {
            v = (PreviewItem) inflater.inflate(R.layout.preview_item, null);
            int[] position = cellPositions[i];
            PreviewLayoutParams lp = new PreviewLayoutParams();

            lp.cellX = position[0];
            lp.cellY = position[1];

            CellTag tag = new CellTag();
            tag.screenIndex = i;
            tag.committedIndex = i;
            v.setTag(tag);
            addView(v, lp);
        }

        // Scrolls so that the current screen's slot is in place.
        snapToScreen(targetScreen);
        requestLayout();

        // The zoom starts at 1/scale, about 1.263 in the example, so the previews first appear at
        // screen size and then shrink to 1.
        float scaleX = 1.0f / scale;
        float scaleY = 1.0f / scale;

        float[] zoomCenter = new float[2];
        //compute zoom center, so that the zoom out animation has pivot
        int index = currentScreen - 1;

        View targetChild = getChildAt(index);
        int col = index % 3;
        int row = index / 3;

        if (targetChild != null) {
            ViewGroup.LayoutParams lp = targetChild.getLayoutParams();
            if (lp instanceof PreviewLayoutParams) {
                PreviewLayoutParams params = ((PreviewLayoutParams) lp);

                // Example: index 4 gives column 1 and row 1, so the pivot is the cell centre moved
                // left by half of spreadX, with no vertical offset.
                zoomCenter[0] = params.cellX + cellWidth * fractions[col] + offsetX[col] * spreadX;
                zoomCenter[1] = params.cellY + cellHeight * fractions[row] + offsetY[row] * spreadY;
            }
        }

         // On Ice Cream Sandwich or later the view's scaleX and scaleY properties are animated
         // around zoomCenter through the pivot.
         if(LauncherApplication.isIceCreamSandwichOrLater()){
            ObjectAnimator animator = null;
            setPivotX(zoomCenter[0]);
            setPivotY(zoomCenter[1]);

            PropertyValuesHolder scaleXValuesHolder = PropertyValuesHolder.ofFloat("scaleX", scaleX, 1f);
            PropertyValuesHolder scaleYValuesHolder = PropertyValuesHolder.ofFloat("scaleY", scaleY, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(this, scaleXValuesHolder, scaleYValuesHolder);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator(1.8f));
            animator.start();
        } else {
            // fall back to a view scale animation around the zoom center
            ScaleAnimation animation = new ScaleAnimation(
                    scaleX,1f,
                    scaleY,1f,
                    zoomCenter[0],zoomCenter[1] );

            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator(1.8f));
            startAnimation(animation);
        }

        // These workspace flags are the reverse of the ones hide() sets.
        workspace.zoomStarted = false;
        workspace.zooming = true;
        setVisibility(View.VISIBLE);
    }

    @Override
    public final void hide(boolean animated) {
        Workspace workspace = launcher.getWorkspace();
        // Drops all previews and drag state, so the next show() rebuilds everything from the
        // workspace.
        removeAllViews();
        dragTag = null;
        targetTag = null;
        draggedView = null;
        shiftedViews.clear();

        workspace.zoomStarted = true;
        workspace.zooming = false;
	    setVisibility(View.GONE);
    }

    public final boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public final int getViewId() {
        return R.id.preview;
    }

    @Override
    public final void onBackPressed() {
        // Highlights the slot whose index is the workspace's current screen, while handleBackPress
        // uses the LauncherSettings index.
        highlightCell(launcher.getWorkspace().getCurrentScreen());
    }

    @Override
    public final void handleBackPress(boolean animate) {
        highlightCell((LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen));
    }
    
    /**
     * Sends the home view a highlight event that carries the cell rectangle and slot index read
     * from cellPositions, so the index must be a valid slot.
     */
    private void highlightCell(int index) {
        HighlightEvent event = new HighlightEvent();
        event.enabled = true;

        ItemLayoutRect layoutRect = new ItemLayoutRect();
        int[] position = cellPositions[index];
        layoutRect.bounds = new RectF(
                position[0], position[1],
                position[0] + cellWidth, position[1] + cellHeight);

        layoutRect.span = index;
        event.extra = layoutRect;

        launcher.showView(R.id.home, event);
    }

    @Override
    public final void onScrollFinished() {
        DebugLog.info("Preview", "onWorkspaceChanged");
    }

    @Override
    public final void removeItem(ItemContainer itemContainer) {

    }
}
