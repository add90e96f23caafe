package com.valvatec.launcher.ui.dragdrop;

import android.graphics.Rect;

/**
 * Callbacks for a drop target. getHitRect, getLocationOnScreen, getLeft and getTop match View's
 * signatures, so a View subclass already provides them.
 */
public interface DropTarget2 {
	
	void onDragStart (DragSource source, Object info);
	
	boolean onDrop (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	void onDragEnter (DragSource source, int ltX, int ltY, DragController2 dragView, Object info);
	
	void onDragOver (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	void onDragExit (DragSource source, int ltX, int ltY, DragController2 dragView, Object info);
	
	void onDragMove (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	void getHitRect (Rect hitRect);
	
	void getLocationOnScreen (int[] location);
	
	boolean acceptsDrops ();
	
	int getLeft ();
	
	int getTop ();
	
}
