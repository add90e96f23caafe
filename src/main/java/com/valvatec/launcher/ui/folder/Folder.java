/*
 * Shows a folder's items in a grid, launches or drags them, and lets the user rename the folder.
 * onFinishInflate finds the grid and title views and attaches every listener, and bindFolder
 * supplies the label view and container that commitTitleEdit later reads and writes. Enter, the
 * IME done action and the back key in FolderEditText all end up in commitTitleEdit. A long click
 * hands the item to the launcher's drag controller and records the drag in fields that
 * clearIfNotDragging checks before dropping its references. The hosting Context is cast to
 * Launcher wherever the launcher is needed.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.dragdrop.DragSource;

/**
 * The folder acts as its own grid click and long-click listener, its title's editor-action
 * listener, and the source of drags that start from the grid.
 */
public class Folder extends LinearLayout implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TextView.OnEditorActionListener, DragSource{
	/**
	 * icon and info are set by bindFolder and cleared by clearIfNotDragging, so they are null
	 * before binding and after a clear.
	 */
	protected FolderContainer icon;
	protected ItemContainer info;

	protected FolderEditText titleEditText;

	protected GridView contentGrid;

	protected ItemInfo dragItem;
	protected View dragView;
	/**
	 * Set true when a long click starts a drag; while it is true, clearIfNotDragging keeps icon
	 * and info.
	 */
	protected boolean dragging;

	private View titleLayout;
	/**
	 * Becomes true when the title gains focus and false at the end of commitTitleEdit.
	 */
	private boolean editingTitle;

	public Folder(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAlwaysDrawnWithCacheEnabled(false);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		// contentGrid is assigned in onFinishInflate, so this override needs inflation to have
		// finished or it throws a NullPointerException.
		contentGrid.setBackgroundResource(resid);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.contentGrid = (GridView) this.findViewById(R.id.folder_content);
		this.contentGrid.setOnItemClickListener(this);
		this.contentGrid.setOnItemLongClickListener(this);

		this.titleLayout = this.findViewById(R.id.folder_title_layout);
		// Making the layout focusable in touch mode lets focusTitle and commitTitleEdit move focus
		// off the edit text, which runs the focus listener below and brings the hint back.
		this.titleLayout.setFocusableInTouchMode(true);

		this.titleEditText = (FolderEditText) this.findViewById(R.id.folder_title);
		this.titleEditText.setFolder(this);
		this.titleEditText.setHapticFeedbackEnabled(false);
		this.titleEditText.setOnEditorActionListener(this);
		this.titleEditText.setSelectAllOnFocus(true);
		// The flags are ORed into the existing input type so the type set by the layout is kept.
		this.titleEditText.setInputType(this.titleEditText.getInputType()
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		this.titleEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View v,
							boolean hasFocus) {
						// The hint is empty while the field is focused and is the folder name
						// string once focus leaves.
						Folder.this.titleEditText.setHint(hasFocus ? ""
								: Folder.this.mContext
										.getResources()
										.getString(R.string.folder_name));
						if (hasFocus) {
							Folder.this.editingTitle = true;
                            // The keyboard request is posted, so it runs later from the view's
                            // message queue instead of inside the focus callback.
                            Folder.this.post(new Runnable() {
                                @Override
                                public final void run() {
                                    final InputMethodManager inputManager =
                                            (InputMethodManager) Folder.this.mContext.getSystemService(
                                                    Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(Folder.this.titleEditText, 0);
                                }
                            });
						}
					}
				});
		this.titleEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public final boolean onKey(
					View v, int keyCode, KeyEvent event) {
				// Only Enter is consumed, and it commits the title; every other key returns false
				// so the edit text handles it normally.
				if (keyCode
						== KeyEvent.KEYCODE_ENTER) {
					Folder.this.commitTitleEdit(true);
				} else {
					return false;
				}
				return true;
			}
		});
		this.titleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(
					CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(
					CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public final void afterTextChanged(
					Editable s) {
				if (s == null)
					return;

				final String str = s.toString();

				// Limit the title to 16 width units; CJK characters count double.
				final int sLength = str.length();
				// Each character adds 1 width unit, or 2 if it is CJK. Eight CJK characters total
				// 16 and are kept, but a ninth reaches 18, so the loop stops at i = 8. With 15
				// Latin letters followed by one CJK character, the total reaches 17 at i = 15.
				int totalLength = 0;
				int i = 0;

				for (; i < sLength; i++) {
					if (IconRenderer.isCjkChar(str.charAt(i))) {
						totalLength += 2;
					} else {
						totalLength++;
					}

					if (totalLength > 16)
						break;
				}

				// The text is cut to the first i characters. setText runs this watcher again, but
				// the shorter text fits, so i equals its length and nothing more happens.
				if (i < sLength) {
					Folder.this.titleEditText.setText(str
							.substring(0, i));
					// The cursor goes to the end of the cut text.
					Folder.this.titleEditText.setSelection(i);
				}
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME done commits the title just as Enter does. Other actions return false and are left
		// to the default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Folder.this.commitTitleEdit(true);
		} else {
			return false;
		}

		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The cast expects the grid's adapter to return ShortcutInfo items.
		ShortcutInfo shortcutInfo = (ShortcutInfo) parent.getItemAtPosition(position);

		int[] coords = {0, 0};
		v.getLocationOnScreen(coords);

		Intent intent = shortcutInfo.intent;
		// Preset items are started with an explicit class in this context, and no source bounds
		// are set. If the class lookup fails, the stack trace is printed and the stored intent is
		// started instead.
		if (shortcutInfo.isPreset) {
			try {
				intent = new Intent(mContext, Class.forName(shortcutInfo.componentName.getClassName()));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			((Launcher) mContext).startActivitySafely(intent);
		} else {
			// Other items need a stored intent, which gets the tapped cell's on-screen rectangle
			// as its source bounds. An item without an intent is ignored.
			if (intent != null) {
				intent.setSourceBounds(new Rect(coords[0], coords[1], coords[0] + v.getWidth(), coords[1]
						+ v.getHeight()));
				((Launcher) mContext).startActivitySafely(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position,
			long id) {
		// Outside touch mode the long click is not consumed, so no drag starts.
		if (!v.isInTouchMode()) {
			return false;
		}
		ItemInfo infoInPosition;

		// A position the adapter cannot resolve consumes the long click without starting a drag.
		try {
			infoInPosition = (ItemInfo) adapter.getItemAtPosition(position);
		} catch (IndexOutOfBoundsException e) {
			return true;
		}

		LauncherUiController controller = ((Launcher) this.mContext)
				.getHomeController();

		// The folder passes itself as the drag source, along with the status bar height from the
		// launcher's UI controller.
		controller.getDragController().startDrag(v, this, infoInPosition,
				1,
				controller.getStatusBarHeight(),
				true);

		// The drag is recorded only after startDrag returns.
		this.dragItem = infoInPosition;
		this.dragView = v;
		this.dragging = true;
		onDragStarted();
		return true;
	}

    /**
     * Does nothing here; subclasses can react once the drag fields are set.
     */
    protected void onDragStarted() {

    }

    @Override
    public void onDragViewChanged(View dragView, boolean isTarget) {
	}

	@Override
	public boolean supportsDragAnimation() {
		return false;
	}

	public static void onClose() {
	}

	final void setContentAdapter(BaseAdapter adapter) {
		this.contentGrid.setAdapter(adapter);
	}

	/**
	 * Expects setContentAdapter to have installed a BaseAdapter first; otherwise the cast or the
	 * call fails.
	 */
	public void refreshContents() {
		BaseAdapter gridAdapter = (BaseAdapter) this.contentGrid.getAdapter();
		gridAdapter.notifyDataSetChanged();
	}

	public final ItemContainer getInfo() {
		return info;
	}

	public final void focusTitle() {
		this.titleLayout.requestFocus();
	}

	public final boolean isEditingTitle() {
		return this.editingTitle;
	}

	/**
	 * The keyboard is always hidden. With updateDB, the text is trimmed, so "  Games " becomes
	 * "Games". An empty or unchanged title puts the stored title back in the field; anything else
	 * updates the container and the label, and is saved only for a WorkspaceItemInfo. bindFolder
	 * must have run, since info and icon are used here.
	 */
	public final void commitTitleEdit(boolean updateDB) {
		final InputMethodManager inputManager =
				(InputMethodManager) this.mContext.getSystemService(
	                                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);

		if (updateDB) {
			String title = this.info.getTitle();
			String newTitle = this.titleEditText.getText().toString().trim();

			if(TextUtils.isEmpty(newTitle) || newTitle.equals(title)){
				titleEditText.setText(info.getTitle());
			} else {
				this.info.setTitle(newTitle);
				this.icon.setText(info.getDisplayTitle(mContext));

				if (this.info instanceof WorkspaceItemInfo) {
					AllDataManager.getInstance(this.mContext).updateItem((WorkspaceItemInfo) this.info);
				}	
			}
		}
		// Moving focus to the layout takes it from the edit text, which restores the hint; then
		// editingTitle is cleared.
		this.titleLayout.requestFocus();
		this.editingTitle = false;
	}

	@Override
	public final boolean canFlingToDelete() {
		return true;
	}

	/**
	 * Shows the container's title, and turns off title editing for preset containers.
	 */
	public void bindFolder(FolderContainer icon, ItemContainer infoList) {
		this.icon = icon;
		this.info = infoList;
		this.titleEditText.setText(info.getTitle());

        this.titleEditText.setEnabled(!info.isPreset());
	}
	
	/**
	 * Drops the bound label and container unless a drag from this folder is in progress.
	 */
	public final void clearIfNotDragging(){
		if (!dragging) {
			icon = null;
			info = null;
		}
	}
}
