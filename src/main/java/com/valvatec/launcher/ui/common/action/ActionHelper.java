package com.valvatec.launcher.ui.common.action;

import android.content.Context;

/**
 * Holder of the press effect of an ActionTextView; no member of it is used yet.
 */
public class ActionHelper {
    /**
     * The context is not stored.
     */
    public ActionHelper(Context context) {
    }
}
