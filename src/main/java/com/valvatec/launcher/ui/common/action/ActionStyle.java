package com.valvatec.launcher.ui.common.action;

/**
 * Press style of an ActionTextView, chosen by the ActionView "action" attribute.
 */
public abstract class ActionStyle {
}
