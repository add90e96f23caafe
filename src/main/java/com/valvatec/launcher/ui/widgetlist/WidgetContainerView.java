/*
 * Full-screen widget picker that sits over the home screen. show reloads the paged widget list,
 * returns to the first page and fades and shrinks into place; hide reverses that, or vanishes at
 * once when not animated. Picking an item in WidgetPagedView calls back onWidgetAction. That
 * method sizes the widget in cells, asks the workspace for a drop size, fetches a preview bitmap
 * and starts a drag, then switches to the home view so the drag ends on the workspace.
 * setController must be called after inflation and before show or any pick, because it supplies
 * the drag controller and the workspace.
 */
package com.valvatec.launcher.ui.widgetlist;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.WidgetPreviewCache;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.ScreenHost;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.animation.AnimationListenerAdapter;
import com.valvatec.launcher.ui.animation.Animator;
import com.valvatec.launcher.ui.animation.PropertyAnimator;
import com.valvatec.launcher.ui.animation.PropertyValuesHolder;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.editview.PagedViewWidget;
import com.valvatec.launcher.ui.homeview.Workspace;

public class WidgetContainerView extends FrameLayout implements ScreenHost, DragSource, WidgetPagedView.OnWidgetActionListener
{

    private Launcher launcher;
    LauncherUiController controller;
    private DragController dragController;
    WidgetPagedView pagedView;
    private View bottomBar;
    private View tabWidget;
    /**
     * Set only by the two-argument constructor, which is the one the layout inflater uses; it is
     * passed to the preview cache.
     */
    Context context;

    public WidgetContainerView(Context context)
    {
        super(context);
    }

    public WidgetContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Starts hidden; show makes it visible.
        setVisibility(View.GONE);
        setSoundEffectsEnabled(false);
    }

    public WidgetContainerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public final void setController(LauncherUiController controller)
    {
        this.controller = controller;
        // pagedView is found in onFinishInflate, so this call must come after inflation.
        pagedView.setDataListener(controller);
        dragController = controller.getDragController();
    }
    
    public final void show(boolean animated, Object animateData)
    {
        // The list follows the current space and the installed widgets.
        pagedView.reloadWidgets();
        if (pagedView.getCurrentPage() != 0)
        {
            pagedView.setCurrentPageIndex(0);
        }
        setFocusable(true);
        requestFocus();
        setVisibility(View.VISIBLE);
        // The layer is built before animating, so alpha and scale are applied to one cached layer;
        // both end listeners drop it again.
        enableHardwareLayer();
        
        // Fades alpha from 0 to 1 while scaling from 1.2 to 1 over 250 ms, so the list seems to
        // settle in from slightly larger.
        PropertyAnimator animator = PropertyAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[] { PropertyValuesHolder.ofFloat("alpha", new float[] { 0.0F, 1.0F }),
                PropertyValuesHolder.ofFloat("scaleX", new float[] { 1.2F, 1F }), PropertyValuesHolder.ofFloat("scaleY", new float[] { 1.2F, 1F }) });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(250L);
        animator.addListener(new AnimationListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                // Previews load only after the transition, keeping bitmap work out of the 250 ms
                // animation.
                pagedView.resetPageState();
                pagedView.loadPreviews();
                pagedView.refreshIndicator();

                if (LauncherApplication.isHoneycombOrLater())
                {
                    // Drops the hardware layer from enableHardwareLayer now that alpha and scale
                    // are no longer changing.
                    setLayerType(View.LAYER_TYPE_NONE, null);
                }

                if (controller != null && controller.getWorkspace() != null)
                {
                    controller.getWorkspace().disableChildrenCache();
                }
            }
        });
        animator.start();
    }

    public final void hide(boolean animated)
    {
        if (animated)
        {
            enableHardwareLayer();
            PropertyAnimator animator = PropertyAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[] { PropertyValuesHolder.ofFloat("alpha", new float[] { 1.0F, 0.0F }),
                    PropertyValuesHolder.ofFloat("scaleX", new float[] { 1F, 1.2F }), PropertyValuesHolder.ofFloat("scaleY", new float[] { 1F, 1.2F }) });
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(250L);
            animator.addListener(new AnimationListenerAdapter()
            {
                @Override
                public final void onAnimationEnd(Animator animator)
                {
                    setVisibility(View.GONE);
                    setFocusable(false);
                    pagedView.resetPageState();
                    // Preview bitmaps are cleared only on the animated hide; the next show loads
                    // them again when its animation ends.
                    WidgetPreviewCache.getInstance(context).clearPreviews();

                    if (LauncherApplication.isHoneycombOrLater())
                    {
                        setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    if (controller != null && controller.getWorkspace() != null)
                    {
                        controller.getWorkspace().disableChildrenCache();
                    }
                }
            });
            animator.start();
        }
        else
        {
            // Without animation it vanishes at once (alpha zero and gone, so the see-through list
            // takes no touches meant for home); focus and previews stay as they are.
            try
            {
                // View.setAlpha does not exist before API 11, hence the NoSuchMethodError catch;
                // visibility still changes on those platforms.
                setAlpha(0.0F);
            }
            catch (NoSuchMethodError ignore)
            {
            }
            setVisibility(View.GONE);
        }
    }

    public final int getViewId()
    {
        return R.id.widget_view;
    }

    public final void onBackPressed()
    {
        // Returns to home with an animated highlight but leaves the workspace on whatever screen
        // it is showing.
        ScreenHost.HighlightEvent highlightEvent = new ScreenHost.HighlightEvent();
        highlightEvent.enabled = true;
        highlightEvent.animated = true;
        controller.showView(R.id.home, highlightEvent);
    }

    public final void handleBackPress(boolean clickEnd)
    {
        Workspace workspace = controller.getWorkspace();
        if (workspace != null)
        {
            // Unlike onBackPressed, this first moves the workspace to the saved screen:
            // currentCellOffset when isConfigured is set, otherwise currentScreen.
            workspace.setCurrentScreen(LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen);
        }
        ScreenHost.HighlightEvent highlightEvent = new ScreenHost.HighlightEvent();
        highlightEvent.enabled = true;
        highlightEvent.animated = true;
        controller.showView(R.id.home, highlightEvent);
    }

    public final void onScrollFinished()
    {
    }

    @Override
    protected void onFinishInflate()
    {
        // Children exist only once inflation finishes; setController and setLauncher both rely on
        // pagedView being found here.
        pagedView = (WidgetPagedView) findViewById(R.id.widget_viewpage);
        pagedView.setHapticFeedbackEnabled(false);
        bottomBar = findViewById(R.id.widget_bottom);
        tabWidget = findViewById(R.id.widget_tab_widget);
        tabWidget.setBackgroundResource(R.drawable.launcher_edit_add_pages_button_pressed);
    }

    public final void setLauncher(Launcher launcher)
    {
        this.launcher = launcher;
        // Picks in the list come back to onWidgetAction.
        pagedView.setActionListener(this);
    }

    public final void onWidgetAction(View view, Object data)
    {
        if (view instanceof PagedViewWidget)
        {
            View widgetView = view.findViewById(R.id.widget_preview);
            // Any data other than AppWidgetProviderInfo keeps a 1 by 1 span.
            int width = 1;
            int height = 1;
            if (data instanceof AppWidgetProviderInfo)
            {
                AppWidgetProviderInfo appWidgetInfo = (AppWidgetProviderInfo) data;
                // computeSpan returns the span as {width, height} in cells; for example, a 4 by 2
                // widget gives width 4 and height 2.
                int[] info = WidgetSizeCalculator.computeSpan(getContext(), appWidgetInfo);
                width = info[0];
                height = info[1];
            }
            int[] dropSize = controller.getWorkspace().getDropSize(width, height, data);
            try
            {
                WidgetPreviewCache widgetPreviewCache = WidgetPreviewCache.getInstance(context);

                // The preview is rendered at dropSize[0], the width the workspace computed for
                // this span.
                Bitmap bitmap = widgetPreviewCache.getPreview(data, dropSize[0]);

                controller.getWorkspace().setDragPreview(bitmap, width, height, data);
                dragController.startDragBitmap(widgetView, bitmap, this, data, controller.getStatusBarHeight());
            }
            catch (Exception e)
            {
                // If any preview or bitmap-drag step throws, the drag still starts, using the
                // plain list view with the paged view as source.
                dragController.startDrag(widgetView, pagedView, data, 1, controller.getStatusBarHeight(), true);
            }
        }
        else
        {
            dragController.startDrag(view, pagedView, data, 1, controller.getStatusBarHeight(), true);
        }
        // Home is shown with a default HighlightEvent while the drag is already running.
        controller.showView(R.id.home, new ScreenHost.HighlightEvent());
    }

    public final void onDragHover(View dropView, boolean hoverOnButton)
    {
    }

    public final boolean acceptsDrop()
    {
        return true;
    }

    public final boolean isDropTarget()
    {
        return false;
    }

    public final void removeItem(ItemContainer params)
    {
    }

    @Override
    public final void onDragViewChanged(View dropTarget, boolean successfulDrop)
    {
    }

    @Override
    public final boolean supportsDragAnimation()
    {
        return false;
    }

    @Override
    public final boolean canFlingToDelete()
    {
        return false;
    }

    @Override
    public boolean isOpaque()
    {
        // Reported as not opaque, so what lies behind is still drawn during the fades.
        return false;
    }

    /**
     * Does nothing without hardware acceleration or on platforms lacking these methods
     * (NoSuchMethodError before API 11). buildLayer throws when the view is not attached, and that
     * failure is ignored as well.
     */
    private void enableHardwareLayer()
    {
        try
        {
            if (!isHardwareAccelerated())
            {
                return;
            }

            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            try
            {
                buildLayer();
            }
            catch (Exception ignore)
            {
            }
        }
        catch (NoSuchMethodError ignore)
        {
        }
        catch (Exception ignore)
        {
        }
    }

}
