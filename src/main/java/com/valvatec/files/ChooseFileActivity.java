/*
 * Hosts one import screen chosen by the integer "type" extra: 1 shows a photo picker, 2 a video
 * picker and anything else a file browser, each with its own title and colour. The fragment goes
 * into frag_container once, and back presses with type 3 are first offered to the browser so it
 * can climb directories.
 */
package com.valvatec.files;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pribevia.privacy.R;
import com.valvatec.BaseFragmentActivity;

public class ChooseFileActivity extends BaseFragmentActivity {

	private int type;
	private Fragment currentFragment;

	@Override
    protected void onStart() {
		com.flurry.android.FlurryAgent.onStartSession(this);
	    super.onStart();
    }

	
    @Override
    protected void onStop() {
	    com.flurry.android.FlurryAgent.onEndSession(this);
	    super.onStop();
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1 and closes the screen before any layout is set.
		type = getIntent().getIntExtra("type", -1);
		if(type == -1){
			finish();
			return;
		}
		setContentView(R.layout.file_choose_layout);
		
		if(type == 1){
			currentFragment = new ChoosePhotoFragment();
			initTitleView(R.string.import_photo);
			titleView.setBackgroundColorRes(R.color.title_import_photo_bg);
		}else if(type == 2){
			currentFragment = new ChooseVideoFragment();
			initTitleView(R.string.import_video);
			titleView.setBackgroundColorRes(R.color.title_import_video_bg);
		}else{
			currentFragment = new FileChooserFragment();
			initTitleView(R.string.import_othre_files);
			titleView.setBackgroundColorRes(R.color.title_import_other_bg);
		}
		// On recreation the fragment manager already holds a fragment in the container, and
		// reusing it avoids adding a duplicate on top.
		Fragment restored = savedInstanceState == null ? null : getSupportFragmentManager().findFragmentById(R.id.frag_container);
		if(restored != null){
			currentFragment = restored;
		}else{
			getSupportFragmentManager().beginTransaction().add(R.id.frag_container, currentFragment).commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		if(type == 3){
			// A true result means the browser moved up a level, so the press is consumed and the
			// activity stays open.
			if(((FileChooserFragment)currentFragment).goToParentDirectory()){
				return;
			}
		}
		super.onBackPressed();
	}
}
