package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FolderEditText extends EditText {
	private Folder folder;

	public FolderEditText(Context context) {
		super(context);
	}

	public FolderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public final void setFolder(Folder folder) {
		this.folder = folder;
	}


	@Override
	public boolean performLongClick() {
		// We return true here to indicate that the long press was handled and
		// we don't want
		// an action to be performed (such as the edit context menu).
		return true;
	}

	/**
	 * Back commits and saves the title before the IME sees it. It is consumed even when no folder
	 * is set, so it never reaches the IME or the window.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// We only care about the back key
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (this.folder != null) {
				this.folder.commitTitleEdit(true);
			}
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
