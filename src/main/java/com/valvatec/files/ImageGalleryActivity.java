/*
 * Shows a full-screen, swipeable gallery of image files whose paths arrive in the "imgs"
 * string-array extra, opening at the "pos" extra. The inner adapter builds one screen-sized page
 * per path and fills its MyImageView through a ThumbnailLoadTask. The activity listens to the
 * gallery for selection changes, which refresh the "n/total" hint, and for taps, which show or
 * hide the top panel, while the back button simply finishes.
 */
package com.valvatec.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.model.MediaItem;
import com.valvatec.launcher.application.LauncherApplication;

public class ImageGalleryActivity extends Activity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener{

	private String[] imagePaths;
	private int startPosition;
	private TextView pagesHint;
	private RelativeLayout topPanel;
	/**
	 * Starts true because the top panel is visible when the layout is first shown, and onItemClick
	 * flips it on every tap.
	 */
	boolean controlsVisible = true;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position is zero-based, so selecting position 2 of 7 paths shows "3/7".
		pagesHint.setText((position+1)+"/"+imagePaths.length);
    }

	@Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(controlsVisible){
			topPanel.setVisibility(View.INVISIBLE);
		}else{
			topPanel.setVisibility(View.VISIBLE);
		}
		controlsVisible = !controlsVisible;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so both window calls come ahead
		// of inflating the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_pages);
		
		// No null check follows, so the caller must supply the array; the adapter and the hint
		// read its length directly.
		imagePaths = getIntent().getStringArrayExtra("imgs");
		startPosition = getIntent().getIntExtra("pos", 0);
		
		MyGallery myGallery = (MyGallery)findViewById(R.id.my_gallery);
		myGallery.setVerticalFadingEdgeEnabled(false);
		myGallery.setHorizontalFadingEdgeEnabled(false);
		myGallery.setOnItemClickListener(this);
		myGallery.setOnItemSelectedListener(this);
		myGallery.setAdapter(new GalleryAdapter());
		
		topPanel = (RelativeLayout)findViewById(R.id.top_panel);
		pagesHint = (TextView)findViewById(R.id.pages_hint);
		// Runs after pagesHint is looked up, since a selection callback writes to it.
		myGallery.setSelection(startPosition);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	final class GalleryAdapter extends BaseAdapter{

		@Override
        public int getCount() {
	        return imagePaths.length;
        }

		@Override
        public Object getItem(int position) {
	        // Returns the position itself rather than a path; code needing the path indexes
	        // imagePaths.
	        return position;
        }

		@Override
        public long getItemId(int position) {
	        return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(ImageGalleryActivity.this);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.gallery_item, null);
				// New pages are sized to the screen dimensions held by LauncherApplication, so
				// each gallery item fills one screen.
				Gallery.LayoutParams lp = new Gallery.LayoutParams(LauncherApplication.screenWidth, LauncherApplication.screenHeight);
				convertView.setLayoutParams(lp);
			}
			
			MyImageView imageview = (MyImageView)convertView.findViewById(R.id.imageview);
			final String path = imagePaths[position];
			String previous = "";
			String next ="";
			if(position > 0){
				previous = imagePaths[position-1];
			}
			if(position < imagePaths.length-1){
				next = imagePaths[position+1];
			}
			TextUtils.isEmpty(previous);
			TextUtils.isEmpty(next);
			
			final Context context = ImageGalleryActivity.this;
	        final MediaItem item = new MediaItem(path);
	        item.type = 1;
	        ThumbnailLoadTask oldWorkerTask = null;
	        boolean newTask = true;
	 
	        if (imageview != null) {
	            final Drawable drawable = imageview.getDrawable();
	            // The placeholder drawable carries the task that is loading into this view, which
	            // is how a recycled view finds its earlier load.
	            if (drawable instanceof ThumbnailDrawables.TaskBitmapDrawable) {
	                oldWorkerTask = ((ThumbnailDrawables.TaskBitmapDrawable)drawable).getTask();
	            }
	        }
	 
	        // reuse a running task that already loads this item, else cancel it
	        if (oldWorkerTask != null) {
	            if (oldWorkerTask.item == item) {
	                newTask = false;
	            } else {
	                oldWorkerTask.cancel(true);
	            }
	        }
	 
	        // Installing the task-bearing placeholder before execute means the view already points
	        // at its newest task when the load starts.
	        if (newTask) {
	            final ThumbnailLoadTask task = new ThumbnailLoadTask(context, imageview);
	            final Resources res = context.getResources();
	            imageview.setImageDrawable(new ThumbnailDrawables.TaskBitmapDrawable(res, task));
	            task.execute(item);
	        }
	        
			return convertView;
        }
		
	}
}
