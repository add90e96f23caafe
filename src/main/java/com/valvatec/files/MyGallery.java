/*
 * Extends the platform Gallery so the selected item's MyImageView can be pinch-zoomed and panned
 * before drags change page. The two-argument constructor's touch listener turns two-finger moves
 * into zoomTo calls. onScroll chooses, drag by drag, between panning the image and scrolling the
 * gallery, and onFling steps one item instead of flinging.
 */
package com.valvatec.files;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;

public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }

	public MyGallery(Context context) {
	    super(context);
    }

	/**
	 * Field initialisers run in every constructor, so onTouchEvent always has a detector.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureListener());
	
	
	public MyGallery(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setOnTouchListener(new OnTouchListener() {
			float startDistance;
			float startScale;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View currentView =getSelectedView();
				if(currentView != null){
					currentImage = (MyImageView)currentView.findViewById(R.id.imageview);
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						startDistance = 0;
						startScale = currentImage.getScale();
					}
					// two-finger move: zoom by the ratio of the current to the initial finger distance
					if(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2){
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float distance = (float)Math.sqrt(x*x+y*y);
						// The first two-finger move records the baseline distance, and later moves
						// zoom to startScale times distance over baseline. For example, 300 px
						// over 200 px from scale 1 gives 1.5, centred on the first finger, since x
						// + getX(1) equals getX(0).
						if(startDistance == 0){
							startDistance = distance;
						}else{
							float scale = distance/startDistance;
							currentImage.zoomTo(startScale * scale, x+event.getX(1), y+event.getY(1));
						}
					}
				}
				// Returning false leaves every event to the gallery's own handling.
				return false;
			}
		});
	}

	
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}
	
	private MyImageView currentImage;
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	        float distanceY) {
		currentImage = (MyImageView)getSelectedView().findViewById(R.id.imageview);
		float[] m = new float[9];//图片matrix的值
		Matrix matrix = currentImage.getImageMatrix();
		matrix.getValues(m);//获取m矩阵
		final int screenWidth = LauncherApplication.screenWidth;
		final int screenHeight = LauncherApplication.screenHeight;
		float currentImageWidth = currentImage.getImageWidth() * currentImage.getScale();
		float currentImageHeight = currentImage.getImageHeight() * currentImage.getScale();
		// Images no larger than the screen are never panned, and every drag on them scrolls the
		// gallery.
		if((int)currentImageWidth > screenWidth || (int)currentImageHeight > screenHeight){
			float leftX = m[2];
			float rightX = currentImageWidth + leftX;
			Rect rect = new Rect();
			currentImage.getGlobalVisibleRect(rect);
			// If the image's left edge is inside the screen or its right edge ends before the
			// screen's, the drag goes to the gallery. For example, a width of 1000 at leftX -100
			// gives rightX 900, beyond a 720 px screen, so the image is translated instead.
			if(distanceX > 0){//右移
				if(rect.left > 0){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else if(rightX < screenWidth){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					currentImage.translateBy(-distanceX, -distanceY);
				}
			}else if(distanceX < 0){//左移
				if(rect.right < screenWidth){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else if(leftX > 0){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					currentImage.translateBy(-distanceX, -distanceY);
				}
			}
		}else{
			super.onScroll(e1, e2, distanceX, distanceY);
		}
	    return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	        float velocityY) {
		// A rightward swipe sends DPAD_LEFT to reach the previous item, and returning true
		// consumes the fling.
		boolean pageLeft = e2.getX() > e1.getX();
		int keyCode = pageLeft? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
	    return true;
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		event.getAction();
		return super.onTouchEvent(event);
	}

}
