/*
 * Pages through full-screen previews of image files in a ViewPager. The path list is handed over
 * through the static imagePaths field, which must be filled before launch and is cleared in
 * onDestroy, while the "position" extra picks the first page. Each page's ImageView is filled by
 * an ImageLoader with a memory-only cache, whose callback decodes the file scaled to the screen
 * size. The pause and resume hooks tell the loader when to stop and restart work. Page changes
 * refresh the "n/total" hint, and taps on an image toggle the top panel.
 */
package com.valvatec.files;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.cache.ImageCache;
import com.valvatec.cache.ImageLoader;

import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity {

  /**
   * Static so a caller can hand over the list without an intent; it outlives the activity until
   * onDestroy sets it to null.
   */
  public static ArrayList<String> imagePaths;
  private ViewPager viewPager;
  private int currentPosition;
  private ImagePagerAdapter pagerAdapter;
  private View[] pageViews;
  private LayoutInflater inflater;
  private int screenWidth;
  private int screenHeight;
  private TextView pagesHint;
  RelativeLayout topPanel;
  boolean controlsVisible = true;
  private ImageLoader imageLoader;
  private Resources resources;
  /**
   * Both methods return null for an empty or null path or an undecodable file. They read
   * screenWidth, screenHeight and resources, which onCreate sets before the adapter can request
   * any page.
   */
  private ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
    @Override
    public Drawable loadDrawable(String url) {
      Bitmap bitmap = null;
      if (!TextUtils.isEmpty(url)) {
        bitmap = MediaThumbnails.loadScaledBitmap(url, screenWidth, screenHeight);
        if (bitmap != null) {
          return new BitmapDrawable(resources, bitmap);
        }
      }
      return null;
    }

    @Override
    public Bitmap loadBitmap(String url) {
      Bitmap bitmap = null;
      if (!TextUtils.isEmpty(url)) {
        bitmap = MediaThumbnails.loadScaledBitmap(url, screenWidth, screenHeight);
      }
      return bitmap;
    }
  };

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
    // Without paths there is nothing to page, so the activity closes before any loader or layout
    // is created.
    if (imagePaths == null || imagePaths.size() == 0) {
      finish();
      return;
    }
    ImageCache.CacheConfig cacheConfig = new ImageCache.CacheConfig(this, "thumbs");
    cacheConfig.setMemCacheSizePercent(ImageCache.CacheConfig.memCachePercent);
    cacheConfig.diskCacheEnabled = false;
    cacheConfig.clearOnStart = false;

    int width = getResources().getDimensionPixelSize(R.dimen.thumbail_img_width);

    imageLoader = new ImageLoader(this, width);
    imageLoader.setLoadingImage(R.drawable.img_detail_default);
    imageLoader.addImageCache(cacheConfig);
    resources = getResources();
    imageLoader.setImageCallback(imageCallback);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Display dis = getWindowManager().getDefaultDisplay();
    screenWidth = dis.getWidth();
    screenHeight = dis.getHeight();
    currentPosition = getIntent().getIntExtra("position", 0);
    // One slot per path, so getCount equals the number of images.
    pageViews = new View[imagePaths.size()];
    inflater = LayoutInflater.from(this);
    setContentView(R.layout.img_preview);
    topPanel = (RelativeLayout) findViewById(R.id.top_panel);
    pagesHint = (TextView) findViewById(R.id.pages_hint);
    // pagesHint is already found, so the hint shows the starting page before the pager exists; for
    // example, position 0 with 4 paths shows "1/4".
    updatePageHint();
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    pagerAdapter = new ImagePagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

      @Override
      public void onPageSelected(int statePos) {
        currentPosition = statePos;
        updatePageHint();
      }
    });
    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Done after the adapter is attached, since the pager can only move to a page its adapter
    // reports.
    viewPager.setCurrentItem(currentPosition);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pending cache writes are flushed and running loads are told to exit early while the screen
    // is hidden; onResume clears the early-exit flag so loading continues.
    imageLoader.flushCache();
    imageLoader.setExitTasksEarly(true);
    imageLoader.setPauseWork(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    imageLoader.setExitTasksEarly(false);
  }

  private void updatePageHint() {
    if (pagesHint != null && imagePaths != null) {
      pagesHint.setText((currentPosition + 1) + "/" + imagePaths.size());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing the static list releases the paths, and it means a later launch without new paths
    // finishes at once.
    imagePaths = null;
    if (imageLoader != null) {
      imageLoader.closeCache();
    }
  }

  private final class ImagePagerAdapter extends android.support.v4.view.PagerAdapter {

    @Override
    public int getCount() {
      return pageViews != null ? pageViews.length : 0;
    }

    @Override
    public Object instantiateItem(View container, int position) {
      View view = pageViews[position];
      if (view == null) {
        view = inflater.inflate(R.layout.img_preview_item, null);
      }
      // The tag encodes the page index, for example "img_preview_3" for the fourth page.
      view.setTag("img_preview_" + position);
      final String path = imagePaths.get(position);
      ImageView imageView = (ImageView) view.findViewById(R.id.previewImg);
      imageLoader.loadImage(path, imageView);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Each tap flips the shared flag, so the panel's visibility alternates regardless of
          // which page was tapped.
          controlsVisible = !controlsVisible;
          if (controlsVisible) {
            topPanel.setVisibility(View.VISIBLE);
          } else {
            topPanel.setVisibility(View.INVISIBLE);
          }
        }
      });
      ((ViewPager) container).addView(view, 0);
      return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
      ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View container, Object object) {
      return container == object;
    }
  }
}
