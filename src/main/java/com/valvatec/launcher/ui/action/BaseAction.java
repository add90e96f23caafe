package com.valvatec.launcher.ui.action;

import com.valvatec.launcher.ui.ScreenHost;

/**
 * The plain event the quick-settings drawer passes when it switches to another screen.
 */
public class BaseAction extends ScreenHost.HighlightEvent {
}
