package com.valvatec.launcher.ui.common.action;

/**
 * Style for every other action value.
 */
public class DefaultActionStyle extends ActionStyle {
}
