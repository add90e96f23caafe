/*
 * Sends launcher-owned mask widgets their lifecycle events as broadcasts. An init goes to one
 * explicit component, an update carries a component and its RemoteViews as extras, and a delete
 * carries the widget id. One process-wide instance holds the Context it was first created with. A
 * single background HandlerThread, started in the static block, runs follow-up work off the
 * caller's thread. After a delete broadcast, every custom widget item still held by AllDataManager
 * gets a fresh init request, so a provider that stops shared work on delete, as DigitalClockWidget
 * stops its service, is started again for the widgets that remain.
 */
package com.valvatec.launcher.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;

public final class MaskWidgetManager
{
    private static MaskWidgetManager instance;
    private static final HandlerThread widgetThread;
    private static final Handler widgetHandler;
    
    static {
        widgetThread = new HandlerThread("widget-thread");
        widgetThread.start();
        widgetHandler = new Handler(widgetThread.getLooper());
    }
    
    /**
     * Creates the instance lazily on the first call; later calls ignore their context argument and
     * reuse the first one.
     */
    public static MaskWidgetManager getInstance(Context context)
    {
        if(instance == null){
            instance = new MaskWidgetManager(context);
        }
        return instance;
    }
    
    Context context;

    public static final String MASKWIDGET_INIT = "com.valvatec.action.MASKWIDGET_INIT";
    public static final String MASKWIDGET_UPDATE = "com.valvatec.action.MASKWIDGET_UPDATE";
    public static final String MASKWIDGET_DELETED = "com.valvatec.action.MASKWIDGET_DELETED";
    
    private MaskWidgetManager(Context context)
    {
        this.context = context;
    }

    public final void requestWidgetInit(ComponentName componentName)
    {
        Intent intent = new Intent();
        intent.setAction(MASKWIDGET_INIT);
        // Setting the component makes the init reach only that provider's receiver.
        intent.setComponent(componentName);
        context.sendBroadcast(intent);
    }

    public final void sendWidgetUpdate(ComponentName componentName, RemoteViews remoteViews)
    {
        Intent intent = new Intent();
        intent.setAction(MASKWIDGET_UPDATE);
        // No component is set on an update, so it goes to every receiver of this action; the
        // target widget is named only by this extra.
        intent.putExtra("ComponentName", componentName);
        intent.putExtra("RemoteViews", remoteViews);
        context.sendBroadcast(intent);
    }
    
    public final void sendWidgetDeleted(int maskWidgetId){
        Intent intent = new Intent();
        intent.setAction(MASKWIDGET_DELETED);
        // MaskWidgetProvider reads the id back under the same key.
        intent.putExtra("maskWidgetId", maskWidgetId);
        context.sendBroadcast(intent);
        // The rescan runs on widget-thread after the delete broadcast has been sent, and it does
        // not wait for receivers to handle that broadcast.
        widgetHandler.post(new Runnable()
        {
            public final void run()
            {
                for(WorkspaceItemInfo item : AllDataManager.getInstance(context).getAllItems()){
                    // 5 is the item type of a custom widget
                    if(item.itemType == 5){
                        CustomWidgetInfo customWidgetInfo = (CustomWidgetInfo) item;
                        requestWidgetInit(customWidgetInfo.providerName);
                    }
                }
            }
        });
    }
}
