/*
 * Shows a folder as a full-screen overlay that dims the screen behind it, places the folder panel
 * over the icon that opened it, and animates the panel open from that icon and closed back into
 * it. showFolder must run first: it sizes and places the panel and stores the scale factors, pivot
 * and top offset that animateOpen, hideFolder and updatePadding then read. A tap released outside
 * the panel, either on the spacer view or elsewhere on the layer, asks the launcher to dismiss the
 * folder, with 300 ms guards against repeated dismissals. Once attachLauncher registers it as a
 * drop target, it passes drops to the shown folder when that folder is a UserFolder.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.animation.AnimationEndListener;
import com.valvatec.launcher.ui.animation.AnimationListenerAdapter;
import com.valvatec.launcher.ui.animation.Animator;
import com.valvatec.launcher.ui.animation.FloatAnimator;
import com.valvatec.launcher.ui.animation.PropertyAnimator;
import com.valvatec.launcher.ui.animation.PropertyValuesHolder;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;

public class FolderLayer extends LinearLayout implements DropTarget2 {

    /**
     * Spacer whose height is set to the computed folder top; touches on it count as taps outside
     * the folder.
     */
    private View paddingView;
    private FolderContainerLayout container;

    private int verticalSpacing;
    private int topPadding;
    private int bottomPadding;
    private int appHeight;
    private int titleHeight;
    private int verticalPadding;

    private long animDuration;
    private long delayAnimDuration;

    private Folder folder;
    private Rect hitRect = new Rect();
    private LauncherUiController launcher;

    /**
     * Background dim animator, kept so that a new fade can cancel one still running.
     */
    private FloatAnimator animator;

    /**
     * Start scale of the open animation and end scale of the close one: the opening icon's size
     * divided by the layer width and the folder height, so the panel starts and ends at icon size.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Time of the last handled outside release; a dismissal needs more than 300 ms since it, so a
     * quick second release does not dismiss again.
     */
    private long lastTouchTime;
    /**
     * Time of the last dismissal; for 300 ms after it, touches are passed on instead of consumed.
     */
    private long lastDismissTime;
    /**
     * Folder top, plus the status bar height when showFolder was asked to add it; updatePadding
     * subtracts that height again in immersive mode.
     */
    private int top;
    /**
     * Centre of the opening icon, used as the scale pivot; showFolder shifts pivotY by the folder
     * top and, if requested, by the status bar height.
     */
    private int pivotX;
    private int pivotY;
    private final int[] locationOnScreen = new int[2];



    public FolderLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        verticalSpacing = (int) resources.getDimension(R.dimen.folder_vertical_spacing);
        appHeight = (int) resources.getDimension(R.dimen.folder_app_height);
        titleHeight = (int) resources.getDimension(R.dimen.folder_title_height);

        animDuration = resources.getInteger(R.integer.config_folderAnimTime);
        delayAnimDuration = resources.getInteger(R.integer.config_folderDelayAnimTime);

        topPadding = (int) resources.getDimension(R.dimen.folder_top_padding);
        bottomPadding = (int) resources.getDimension(R.dimen.folder_bottom_padding);
        verticalPadding = (int) resources.getDimension(R.dimen.folder_vertical_padding);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setFocusableInTouchMode(true);
        container = (FolderContainerLayout) findViewById(R.id.folder_layout);
        paddingView = findViewById(R.id.folder_padding);
        // Touches on the spacer lie outside the folder, so a release there dismisses it in the
        // same way that onTouchEvent handles other outside points.
        paddingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Within 300 ms of a dismissal, or while the spacer is not VISIBLE (0), the touch
                // is passed on instead of consumed.
                if ((SystemClock.elapsedRealtime() - FolderLayer.this.lastDismissTime < 300L)
                        || (v.getVisibility() != 0)) {
                    return false;
                }
                // Only the release (action 1, ACTION_UP) can dismiss; every other action is still
                // consumed, so the view keeps receiving the gesture through to its release.
                if ((FolderLayer.this.folder != null) && (event.getAction() == 1)) {
                    // The time gap stops two releases in quick succession from each triggering a
                    // dismissal; lastTouchTime is updated on every release, whether or not it
                    // dismisses.
                    if ((SystemClock.elapsedRealtime() - FolderLayer.this.lastTouchTime > 300L)
                            && (FolderLayer.this.folder.getVisibility() == 0)) {
                        FolderLayer.this.lastDismissTime = SystemClock.elapsedRealtime();
                        if (FolderLayer.this.launcher != null) {
                            FolderLayer.this.launcher.setFolderVisible(true, true);
                        }
                    }
                    FolderLayer.this.lastTouchTime = SystemClock.elapsedRealtime();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((SystemClock.elapsedRealtime() - lastDismissTime < 300L) || (getVisibility() != VISIBLE)) {
            return false;
        }
        if (folder != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Hit-tests against the folder's parent view rather than the folder itself; only a
            // release outside that rectangle dismisses, and a release inside is consumed without
            // effect.
            View content = (View) folder.getParent();
            if (content != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect rect = hitRect;
                content.getHitRect(rect);
                if (!rect.contains(x, y)) {
                    if ((SystemClock.elapsedRealtime() - lastTouchTime > 300L) && folder.getVisibility() == VISIBLE) {
                        lastDismissTime = SystemClock.elapsedRealtime();
                        if (launcher != null) {
                            launcher.setFolderVisible(true, true);
                        }
                    }

                    lastTouchTime = SystemClock.elapsedRealtime();
                }
            }
        }
        // Touches that get past the guards are consumed, so views beneath the dim overlay do not
        // react to them.
        return true;
    }

    /**
     * Must run before showFolder with the status-bar adjustment, and before updatePadding, onDrop
     * or onDragEnter, because those use launcher without a null check.
     */
    public final void attachLauncher(LauncherUiController launcher) {
        this.launcher = launcher;
        launcher.getDragController().addDropTarget((DropTarget2) this);
    }

    /**
     * Show the folder, only allow one folder show at same time.
     * 
     * @param view The application view that show the folder.
     */
    public final void showFolder(Folder folder, FolderContainer view, boolean needCalculateStatusBarHeight) {
        // Maximum item count used for the folder height.
        final int count = 15;

        // The view's tag must be an ItemContainer; its item count drives the panel height.
        final ItemContainer folderInfo = (ItemContainer) view.getTag();
        final int height = view.getHeight();
        view.getLocationOnScreen(locationOnScreen);
        pivotX = locationOnScreen[0] + view.getWidth() / 2;
        pivotY = locationOnScreen[1] + height / 2;

        // Bottom edge of the icon on screen; below, y - height / 2 gives back the icon's vertical
        // centre, so the panel is centred on the icon.
        final int y = locationOnScreen[1] + height;

        // Calculate the height of the folder.
        int itemCount = folderInfo.getItemCount();
        int extraHeight = 0;
        // An empty folder still gets one row; more than 15 items are cut to 15 (five rows) plus
        // one fifth of an item height as extra space.
        if (itemCount == 0) {
            itemCount = 1;
        } else if (itemCount > count) {
            itemCount = count;
            extraHeight += appHeight / 5;
        }
        // Rows are itemCount divided by three, rounded up: 7 items give 2 + 1 = 3 rows, so the
        // height is title + vertical padding + 2 spacings + 3 × (appHeight + spacing).
        int height2 = titleHeight + verticalSpacing + verticalPadding
                + extraHeight + (itemCount / 3 + (itemCount % 3 == 0 ? 0 : 1))
                * (appHeight + verticalSpacing) + verticalSpacing;

        // Calculate the top of the folder.
        int folderTop = y - height / 2 - height2 / 2;
        if (folderTop < 0) {
            folderTop = 0;
        }

        int screenHeight = getHeight();
        int padding = bottomPadding;
        // If the panel runs past the bottom margin or sits above topPadding, it is bottom-aligned
        // at screenHeight - height2 - padding, and padding shrinks by 20 on each pass to push it
        // lower. Example: screen 1000, height2 600, bottomPadding 40, centred top 500: 1100 > 960,
        // so top becomes 360 and padding becomes 20; then 960 ≤ 980 and 360 ≥ topPadding end the
        // loop. Once padding goes negative the loop stops and keeps the last computed top, even if
        // the panel still does not fit.
        while (((folderTop + height2) > screenHeight - padding) || (folderTop < topPadding)) {
            folderTop = screenHeight - height2 - padding;
            padding -= 20;
            if (padding < 0) {
                // The folder is larger than the screen.
                break;
            }
        }

        // top keeps the status bar height added in, for later use by updatePadding, while the
        // spacer below uses folderTop without it.
        top = folderTop;
        if (needCalculateStatusBarHeight) {
            int statusBarHeight = launcher.getStatusBarHeight();
            top = folderTop + statusBarHeight;
            pivotY -= statusBarHeight;
        }

        // pivotY began as a screen coordinate; subtracting the status bar height and folderTop
        // measures it from the folder top, so it can serve as the container's pivot.
        pivotY -= folderTop;

        // Example: a 120 px wide icon on a 1080 px layer gives scaleX ≈ 0.11, so the open
        // animation starts the panel at the icon's width.
        scaleX = (float) view.getWidth() / getWidth();
        scaleY = (float) view.getHeight() / height2;

        // -1 is MATCH_PARENT; the spacer height is folderTop without the status bar adjustment.
        paddingView.setLayoutParams(new LinearLayout.LayoutParams(-1, folderTop));
        this.folder = folder;
        // A null folder is stored but leaves the container as it was.
        if (folder != null) {
            container.setVisibility(View.VISIBLE);
            // Removing all views first means the new folder replaces any previous one.
            container.removeAllViewsInLayout();
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    height2);
            container.addView(folder, layoutParams);
            // On ICS and later the container starts fully transparent and at zero scale, so it
            // stays hidden until animateOpen animates those properties; the older path uses a view
            // animation instead.
            if (LauncherApplication.isIceCreamSandwichOrLater()) {
                container.setAlpha(0.0f);
                container.setScaleX(0.0f);
                container.setScaleY(0.0f);
            }
        }
    }

    /**
     * Clear the folder reference.
     */
    public final void clearFolder() {
        folder = null;
    }

    /**
     * Update the height of the padding view above the folder.
     * 
     * @param isImmersive True to subtract the status bar height.
     */
    public final void updatePadding(boolean isImmersive) {
        // Requires attachLauncher; top already includes the status bar if showFolder added it, so
        // immersive mode takes it back out.
        int statusBarHeight = launcher.getStatusBarHeight();
        final int height = isImmersive ? top - statusBarHeight : top;
        paddingView.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
    }

    /**
     * Get folder in folder layer.
     * 
     * @return The folder that show on layer.
     */
    public final Folder getFolder() {
        return folder;
    }

    @Override
    public final void onDrop(DragSource dragSource, int x, int y, int xOffset, int yOffset, DragController2 dragController, Object dragInfo) {
        // Only a UserFolder takes drops, and the folder is closed after the drop is passed on;
        // with any other folder, or no folder, nothing happens.
        if (folder instanceof UserFolder) {
            ((UserFolder) folder).onDrop(dragSource, x, y, xOffset, yOffset, dragController, dragInfo);
            launcher.closeFolder();
        }
    }

    @Override
    public final void onDragOver(DragSource dragSource, int x, int y, int xOffset, int yOffset, DragController2 dragController, Object dragInfo) {
    }

    @Override
    public final void onDragExit(DragSource dragSource, int x, int y, DragController2 dragController, Object dragInfo) {
    }

    @Override
    public final void onDragStart(DragSource source, Object info) {
    }

    @Override
    public final boolean acceptDrop(DragSource dragSource, int x, int y, int xOffset, int yOffset, DragController2 dragController, Object dragInfo) {
        if (folder instanceof UserFolder) {
            return ((UserFolder) folder).acceptDrop(dragSource, x, y, xOffset, yOffset, dragController, dragInfo);
        }
        return false;
    }

    @Override
    public final void onDragEnter(DragSource target, int x, int y, DragController2 dragController, Object dragInfo) {
        // A drag from the folder that leaves the folder's panel for this layer closes the folder,
        // so the item can be dropped on the home screen.
        if (target instanceof Folder) {
            // dragInfo is cast to ItemInfo whenever the source is a Folder, so such drags must
            // carry an ItemInfo.
            final ItemInfo itemInfo = (ItemInfo) dragInfo;
            if ((target instanceof UserFolder) && (itemInfo.id == ((UserFolder) target).getInfo().getId())) {
                launcher.setFolderVisible(true, true);
            } else {
                launcher.setFolderVisible(true, true);
            }
        }
    }

    @Override
    public final boolean isDropEnabled() {
        // Drops are accepted only while the layer is VISIBLE, which is between animateOpen and
        // hideImmediately.
        return (getVisibility() == View.VISIBLE);
    }

    final void removeBackground() {
        setBackgroundDrawable(null);
    }

    /**
     * Runs in two stages. fadeBackground first dims the screen over 100 ms while the container is
     * held INVISIBLE; its end callback then shows the container and grows it from (scaleX, scaleY)
     * to full size around the icon centre while fading it in. Call after showFolder, which
     * supplies these values.
     */
    public final void animateOpen() {
        setVisibility(View.VISIBLE);
        fadeBackground(new Runnable() {
            @Override
            public void run() {
                FolderLayer.this.container.setVisibility(View.VISIBLE);
                if (LauncherApplication.isIceCreamSandwichOrLater()) {
                    enableHardwareLayer();
                    final PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("alpha", new float[]{1f});
                    final PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleX",
                            new float[]{FolderLayer.this.scaleX, 1f});
                    final PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("scaleY",
                            new float[]{FolderLayer.this.scaleY, 1f});

                    // The pivot holders use the same start and end value, so the scale stays
                    // anchored at the icon centre for the whole animation.
                    final PropertyValuesHolder pivotX = PropertyValuesHolder.ofFloat("pivotX",
                            new float[]{FolderLayer.this.pivotX, FolderLayer.this.pivotX});
                    final PropertyValuesHolder pivotY = PropertyValuesHolder.ofFloat("pivotY",
                            new float[]{FolderLayer.this.pivotY , FolderLayer.this.pivotY});

                    final PropertyAnimator folderAnimator = PropertyAnimator.ofPropertyValuesHolder(container,
                            new PropertyValuesHolder[]{holder1, holder2, holder3, pivotX, pivotY});
                    folderAnimator.setInterpolator(new AccelerateInterpolator());
                    folderAnimator.setDuration(animDuration);
                    folderAnimator.addListener(new AnimationListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(Animator animator) {
                            container.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    });
                    folderAnimator.start();
                } else {
                    // Pre-ICS path: a view animation with absolute pivots; clearAnimation first
                    // drops any unfinished animation.
                    container.clearAnimation();
                    final AnimationSet set = new AnimationSet(true);
                    final Animation alphaAnimation = new AlphaAnimation(0f, 1f);
                    final Animation scaleAnimation = new ScaleAnimation(FolderLayer.this.scaleX, 1f,
                            FolderLayer.this.scaleY, 1f,
                            ScaleAnimation.ABSOLUTE, FolderLayer.this.pivotX, ScaleAnimation.ABSOLUTE,
                            FolderLayer.this.pivotY);
                    set.addAnimation(alphaAnimation);
                    set.addAnimation(scaleAnimation);
                    set.setDuration(FolderLayer.this.animDuration);
                    FolderLayer.this.container.startAnimation(set);
                }
            }
        }, false);
    }

    /**
     * containerOnly empties the container but leaves the layer and its dim background up. animate
     * false removes everything at once. Otherwise the panel shrinks and fades back toward the
     * icon, and then the background fades out over 200 ms before the layer is hidden.
     */
    public final void hideFolder(boolean animate, boolean containerOnly) {
        requestFocus();
        if (containerOnly) {
            container.setVisibility(View.GONE);
            container.removeAllViewsInLayout();
            container.setBackgroundDrawable(null);
        } else if (!animate) {
            hideImmediately();
        } else {
            if (LauncherApplication.isIceCreamSandwichOrLater()) {
                enableHardwareLayer();
                final PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", new float[]{0f});
                final PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleX", new float[]{1f, scaleX});
                final PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleY", new float[]{1f, scaleY});
                final PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("pivotX", new float[]{pivotX, pivotX});
                final PropertyValuesHolder holder4 = PropertyValuesHolder.ofFloat("pivotY", new float[]{pivotY, pivotY});
                final PropertyAnimator folderAnimator = PropertyAnimator.ofPropertyValuesHolder(container,
                        new PropertyValuesHolder[]{holder, holder1, holder2, holder3, holder4});
                folderAnimator.setInterpolator(new AccelerateInterpolator(2.0f));
                folderAnimator.setDuration(animDuration);
                folderAnimator.addListener(new AnimationListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        container.setLayerType(View.LAYER_TYPE_NONE, null);
                        fadeBackground(null, true);
                    }
                });
                folderAnimator.start();
            } else {
                container.clearAnimation();
                AnimationSet set = new AnimationSet(true);
                Animation alphaAnimation = new AlphaAnimation(1f, 0f);
                Animation scaleAnimation = new ScaleAnimation(1f, scaleX, 1f, scaleY,
                        ScaleAnimation.ABSOLUTE, pivotX, ScaleAnimation.ABSOLUTE, pivotY);
                set.addAnimation(alphaAnimation);
                set.addAnimation(scaleAnimation);
                set.setDuration(animDuration);
                set.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        fadeBackground(null, true);
                    }
                });
                container.startAnimation(set);
            }
        }
    }
    
    /**
     * The layer is used only when the container is hardware accelerated; buildLayer renders it
     * straight away so the first animation frame does not have to.
     */
    private void enableHardwareLayer() {
        if (LauncherApplication.isIceCreamSandwichOrLater() && container.isHardwareAccelerated()) {
            container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            container.buildLayer();
        }
    }

    /**
     * Final hidden state: layer GONE, folder detached and both backgrounds cleared; the hide path
     * of fadeBackground ends here.
     */
    private void hideImmediately() {
        setVisibility(View.GONE);
        container.removeAllViewsInLayout();
        container.setBackgroundDrawable(null);
        setBackgroundDrawable(null);
    }

    /**
     * Animates the alpha of the layer's black background from 0 to 200, or from 200 to 0 when hide
     * is true; halfway through, percent 0.5 gives alpha 100. Any fade still running is cancelled
     * first, so two fades do not fight over the colour. The container is INVISIBLE throughout; on
     * the show path the runnable makes it visible again. Hiding takes 200 ms and showing 100 ms.
     */
    private void fadeBackground(final Runnable runnable, final boolean hide) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        
        container.setVisibility(View.INVISIBLE);
        animator = FloatAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new FloatAnimator.UpdateListener() {
            @Override
            public final void onAnimationUpdate(FloatAnimator animation) {
                float percent = (Float) animation.getAnimatedValue();
                if (hide) {
                    percent = 1.0F - percent;
                }
                setBackgroundColor(Color.argb((int) (percent * 200.0F), 0, 0, 0));
            }
        });

        animator.addListener(new AnimationListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                // hideImmediately runs before the runnable, so a runnable on the hide path finds
                // the layer already GONE.
                if (hide) {
                    hideImmediately();
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        long duration = hide ? 200 : 100;
        animator.setDuration(duration);
        animator.setStartDelay(0L);
        animator.start();
    }
}
