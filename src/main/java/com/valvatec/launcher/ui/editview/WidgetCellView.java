/*
 * Draws a 4 by 4 grid of cell bitmaps over the image, using the highlight bitmap for cells inside
 * the span set by setSpan and the background bitmap for the others.
 */
package com.valvatec.launcher.ui.editview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvatec.launcher.icon.IconRenderer;

public class WidgetCellView extends ImageView {

	private final boolean[][] filled = new boolean[4][4];
	private boolean hasContent = false;

	public WidgetCellView(Context context) {
		super(context);
	}

	public WidgetCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidgetCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Marks cell [i][j] as filled when column i < columns and row j < rows; for example, a 2 by 1
	 * span fills [0][0] and [1][0]. hasContent becomes true once any cell is filled and is not
	 * reset here.
	 */
	public final void setSpan(int columns, int rows) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if (i < columns && j < rows) {
					filled[i][j] = true;
					hasContent = true;
				} else {
					filled[i][j] = false;
				}
			}
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (hasContent) {
			Bitmap bgBitmap = IconRenderer.getCellBackground(mContext);
			Bitmap fgBitmap = IconRenderer.getCellHighlight(mContext);

			int desiredWidth = this.getMeasuredWidth() - 4;
			int desiredHeight = this.getMeasuredHeight() - 4;

			// Each cell is a quarter of the size minus 4 and minus 6, with a 2 px gap between
			// cells. Example: a 110-wide view gives 25-wide cells at x 0, 27, 54 and 81.
			int xStep = (desiredWidth - 6) / 4;
			int yStep = (desiredHeight - 6) / 4;

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);

			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					canvas.save();
					canvas.translate(i * xStep + i * 2, j * yStep + j * 2);
					canvas.drawBitmap(filled[i][j] ? fgBitmap : bgBitmap, null,
							new Rect(0, 0, xStep, yStep), paint);
					canvas.restore();
				}
			}
		}
	}

}
