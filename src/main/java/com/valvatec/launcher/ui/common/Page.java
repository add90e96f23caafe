package com.valvatec.launcher.ui.common;

/**
 * A page of a {@link MyViewPagger} whose items can be dropped while the page is out of sight.
 */
public interface Page {
	/**
	 * Drops every item view, so a page that is out of sight holds none.
	 */
	void removeAllViewsOnPage();
}
