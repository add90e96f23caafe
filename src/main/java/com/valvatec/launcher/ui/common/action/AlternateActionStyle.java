package com.valvatec.launcher.ui.common.action;

/**
 * Style for action="1".
 */
public class AlternateActionStyle extends ActionStyle {
}
