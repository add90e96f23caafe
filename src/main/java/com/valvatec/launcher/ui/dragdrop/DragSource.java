package com.valvatec.launcher.ui.dragdrop;

import android.view.View;

public abstract interface DragSource {
	/**
	 * Called with the target view or null, and whether the drop succeeded.
	 */
	public abstract void onDragViewChanged(final View dropTarget,
			final boolean successfulDrop);

	public abstract boolean supportsDragAnimation();
        
    /**
     * Used to decide whether the dragged view can be flung to delete.
     */
    public abstract boolean canFlingToDelete();
        

}
