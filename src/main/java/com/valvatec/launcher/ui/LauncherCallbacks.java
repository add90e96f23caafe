/*
 * Widget host that creates a LauncherAppWidgetView for each hosted widget and, from Ice Cream
 * Sandwich on, clears its views when it stops listening.
 */
package com.valvatec.launcher.ui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.valvatec.launcher.application.LauncherApplication;

public final class LauncherCallbacks extends AppWidgetHost {
    public LauncherCallbacks(Context context) {
        // 1024 is passed as this AppWidgetHost's host id.
        super(context, 1024);
    }

    protected final AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
        return new LauncherAppWidgetView(context, this);
    }

    public final void stopListening() {
        super.stopListening();
        if (LauncherApplication.isIceCreamSandwichOrLater())
            clearViews();
    }
}
