/*
 * Declares the contract for views that can receive a dragged item. It has callbacks for drag
 * start, enter, over, exit and drop, an accept check, and geometry queries for hit testing. Each
 * drag callback receives the source, the DragController2 view and the item's data object.
 */
package com.valvatec.launcher.ui.dragdrop;

import android.graphics.Rect;

public interface DropTarget2 {
	
	/**
	 * Called on the current drop target when a fling to delete has finished.
	 */
	void onDragStart (DragSource source, Object info);
	
	void onDrop (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	/**
	 * Enter and exit get one position and one offset, unlike the four coordinates given to over
	 * and drop.
	 */
	void onDragEnter (DragSource source, int ltX, int xOffset, DragController2 dragView, Object info);
	
	boolean acceptDrop (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	void onDragExit (DragSource source, int ltX, int xOffset, DragController2 dragView, Object info);
	
	void onDragOver (DragSource source, int ltX, int ltY, int offsetX, int offsetY, DragController2 dragView, Object info);
	
	void getHitRect (Rect hitRect);
	
	void getLocationOnScreen (int[] location);
	
	boolean isDropEnabled ();
	
	int getLeft ();
	
	int getTop ();
	
}
