/*
 * Forwards the action of each received broadcast to the one listener set by registerListener; a
 * later call replaces that listener, and with none set the broadcast is ignored.
 */
package com.valvatec.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    public interface OnScreenChangeListener {
        void onScreenChange(String action);
    }
    private OnScreenChangeListener listener;

    public final void registerListener(OnScreenChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(listener!=null)
            listener.onScreenChange(action);
    }
}
