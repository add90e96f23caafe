/*
 * Shows a paged list of recommended apps and lets the user download any of them. loadData fetches
 * one page on a worker thread and posts it to messageHandler, which appends it to appList on the
 * main thread and calls showResultState to switch views and create or refresh the adapter.
 * Scrolling to the end while idle and not already loading advances mCurPage and fetches the next
 * page, with mLoading shared between both threads. Each row gets its icon from imageLoader through
 * imageCallback, and its button passes the app's URL to startDownloadFile.
 */
package com.valvatec.setting;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.network.HttpUtil;
import com.valvatec.api.task.AppUpdateChecker;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.files.FileVault;
import com.valvatec.files.MediaThumbnails;
import com.valvatec.cache.ImageCache;
import com.valvatec.cache.ImageLoader;
import com.valvatec.util.AppInfo;
import com.valvatec.util.Logger2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RecommendAppdActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener{

	LayoutInflater   mInflater;
	private TextView mMessageView;
	private List<AppInfo> appList;
	/**
	 * 1-based index of the first item of the requested page, recomputed from mCurPage on each
	 * load.
	 */
	private int mStart = 1;
	/**
	 * Zero-based page counter, advanced only by onScrollStateChanged.
	 */
	private int mCurPage = 0;
	//每次加载的个数
	private int mNumber = 10;	
	/**
	 * Static, so its value is shared by every instance of this activity; showResultState and
	 * onScroll compare it to decide whether the footer is shown.
	 */
	public static int loadedCount = 0;
	/**
	 * Adapter position of the last visible row (the footer counts as a position), kept current by
	 * onScroll.
	 */
	private int lastVisibleIndex = 0;
	/**
	 * Volatile because the worker clears it when there is no token, while the main thread sets and
	 * clears it otherwise; it keeps a second page load from starting while one is running.
	 */
	private volatile boolean mLoading = false;
	private AppListAdapter adapter;
	private AppPreferences appManager;
	private ListView listView;
	private View footerView;
	private boolean showFooter = true;
	private ImageLoader imageLoader;
	private Resources res;
	private LinearLayout layoutLoading;
	
	 private Handler messageHandler = new Handler(){
         @Override
         public void handleMessage(android.os.Message msg) {
             // what 1 carries a non-empty page; what 2 carries an empty or failed page; what 3
             // only refreshes the adapter.
             switch(msg.what){
             case 1:
                 appList.addAll((List<AppInfo>) msg.obj);
                 mLoading = false;
                 showResultState(1);
                 break;
             case 2:
                 appList.addAll((List<AppInfo>) msg.obj);
                 mLoading = false;
                 // Example: if the very first page comes back empty, appList has size 0 and the
                 // empty message is shown; an empty later page keeps the list visible.
                 showResultState(appList.size() > 0 ? 1 : 2);
                 break;
             case 3:
                 boolean isMore = (Boolean) msg.obj;
                 int sum = msg.arg1;
                 refreshList();
                 break;
             }
         };
     };

     protected void refreshList() {
         if (adapter != null) {
             adapter.notifyDataSetChanged();
         }
     }
	
	/**
	 * A flag of 1 shows the list and 2 shows the empty message; any other value leaves visibility
	 * as it is. The adapter is created on the first call and only notified after that.
	 */
	protected void showResultState(int flag) {
		
	    if(flag == 1){
            mMessageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            layoutLoading.setVisibility(View.GONE);
        }else if(flag == 2){
            mMessageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.GONE);
        }
        // Puts the footer back once more than 10 items are counted and onScroll has removed it.
        if (loadedCount > 10 && !showFooter) {
            listView.addFooterView(footerView);
            footerView.setVisibility(View.VISIBLE);
            
        } 
        if(adapter == null){
            adapter = new AppListAdapter();
            listView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    @Override
	protected void onStart() {
		FlurryAgent.onStartSession(this);
		super.onStart();	
		
	}
	
	@Override
	protected void onStop() {
		
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_app_list);
        
        initTitleView(this.getString(R.string.app_recommond));
        res = getResources();
        
        // A memory cache size is configured, but both the memory and disk caches are then switched
        // off on this config.
        ImageCache.CacheConfig config = new ImageCache.CacheConfig(this, "thumbs");
        config.setMemCacheSizePercent(ImageCache.CacheConfig.memCachePercent);
    	config.diskCacheEnabled=false;
    	config.memCacheEnabled = false;       
    	imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.thumbail_img_width));
    	imageLoader.setLoadingImage(R.drawable.app_logo);
    	imageLoader.addImageCache(config);
    	imageLoader.setImageCallback(imageCallback);
         
        appManager = new AppPreferences(RecommendAppdActivity.this);
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appManager = new AppPreferences(RecommendAppdActivity.this);
        appList = new ArrayList<AppInfo>();
        
        listView = (ListView)  findViewById(R.id.list);
        listView.setDivider(null);
        // A spinning ProgressBar serves as the footer and is added before setAdapter, which older
        // ListView versions require for footers.
        footerView = new ProgressBar(this);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(this);
        mMessageView = (TextView)findViewById(R.id.result_is_empty);
        layoutLoading = (LinearLayout)this.findViewById(R.id.layout_loading);
        layoutLoading.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
        
        // The loading layout stays visible until messageHandler receives a result and calls
        // showResultState.
        loadData();

		super.onCreate(savedInstanceState);
		
	}
    
    private void loadData()
    {
        // Set on the calling thread before the worker starts, so a scroll event arriving in
        // between cannot start a second load.
        mLoading = true;
        new Thread(){
            @Override
            public void run()
            {
               // Without a token no message is posted, so the loading view stays on screen and
               // only the flag is cleared.
               String token = appManager.getToken();
               if(!TextUtils.isEmpty(token)){
                   // Example: mCurPage 2 with mNumber 10 gives mStart 21, which requests items 21
                   // to 30.
                   mStart = mCurPage*mNumber+1;
                   AppUpdateChecker checker = new AppUpdateChecker(RecommendAppdActivity.this);
                   // The page is filled on this worker thread and appended to appList on the
                   // main thread, where the adapter reads it.
                   final List<AppInfo> page = new ArrayList<AppInfo>();
                   boolean result = checker.loadRecommendApps(mStart, mNumber, page);
                   Logger2.d("loadData mListDatas:"+page.size());
                   // A successful non-empty page goes out as what 1; a failure or an empty page
                   // goes out as what 2 with whatever the page holds.
                   if (result && page.size() > 0) {
                       if (messageHandler != null) {
                           Message message = messageHandler.obtainMessage(1, page);
                           messageHandler.sendMessage(message);
                       }
                   } else {
                       if (messageHandler != null) {
                           Message message = messageHandler
                                   .obtainMessage(2, page);
                           messageHandler.sendMessage(message);
                       }
                   }
               } else {
                   mLoading = false;
               }
            }
        }.start();
    }

    /**
     * Reads appList directly on the main thread; getItem returns null and getItemId returns 0, so
     * row data is only reachable through getView.
     */
    private final class AppListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return appList.size();
		}

		@Override
		public Object getItem(int arg0) {
			
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) { 
			
			final AppInfo appInfo = appList.get(position);
			ViewHolder holder;
			// Inflates a row and looks up its views once; recycled rows reuse the views stored in
			// the tag.
			if (convertView == null) {
			      holder=new ViewHolder();  
				  convertView = mInflater.inflate(R.layout.item_list_recommend_app, null);
				  holder.sizeView = (TextView) convertView.findViewById(R.id.app_size);
				  holder.infoView = (TextView) convertView.findViewById(R.id.app_infos);
				  holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
				  holder.downloadButton=(Button) convertView.findViewById(R.id.app_down);
				  holder.nameView = (TextView)convertView.findViewById(R.id.app_name);
				  convertView.setTag(holder);
			 
			} else{
			   holder = (ViewHolder) convertView.getTag();
			}  
			imageLoader.loadImage(appInfo.iconUrl,holder.iconView);
			holder.infoView.setText(appInfo.description);
			holder.nameView.setText(appInfo.name);
			holder.sizeView.setText(bytes2kb(appInfo.size));
			// A new listener is attached on every bind so that a recycled row downloads the app it
			// currently shows, not the one it showed before.
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		           startDownloadFile(RecommendAppdActivity.this, appInfo.downloadUrl, appInfo.name+".apk");
		        }
		    });
			
			return convertView;
		}
		
		public final class ViewHolder {
		  public TextView sizeView;
		  public TextView infoView;
		  public TextView nameView;
		  public Button downloadButton;
		  public ImageView iconView;
		}
		
	}
    
    
    /**
     * Thresholds are powers of 1024. Examples: 1536 becomes "1.50KB" and 1048576 becomes "1.00MB".
     * Because the pattern "#.00" has no required integer digit, 0 becomes ".00B".
     */
    private String bytes2kb(long bytes) {  
        DecimalFormat format = new DecimalFormat("#.00");
        if (bytes < 1024L)
            return format.format((double) bytes) + "B";
        if (bytes < 1048576L)
            return format.format(bytes / 1024.0) + "KB";
        if (bytes < 1073741824L)
            return format.format(bytes / 1.048576E06) + "MB";
        return format.format(bytes / 1.073741824E09) + "GB";
    }
    
    /**
     * Turns both slash kinds into underscores so the name cannot point into a subdirectory;
     * "a/b.apk" becomes "a_b.apk".
     */
    private static String toLocalFileName(String fileName) {
        return fileName.replace('/', '_').replace('\\', '_');
    }

    /**
     * Creates a maskdownload folder under external storage first, ignoring the result of mkdirs;
     * the release string is only logged.
     */
    private void startDownloadFile(Context context, String url, String fileName) {
        String version = Build.VERSION.RELEASE;
        Logger2.d("CommonMethods.getAndroidVersion():" + version);
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/maskdownload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // DownloadManager is only available from Android 2.3 on; older systems hand the link to a viewer
        if (Build.VERSION.SDK_INT >= 9) { // Android 2.3
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.setDescription(context.getString(R.string.download_file_path, dir.getAbsolutePath()));
            // The saved file uses the sanitised name, while the notification title keeps the raw
            // fileName.
            request.setDestinationUri(Uri.fromFile(new File(dir, toLocalFileName(fileName))));
            request.setShowRunningNotification(true);
            request.setAllowedOverRoaming(false);
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("application/vnd.android.package-archive");
            // The enqueue call sits inside this log statement and its returned id is only logged,
            // so removing the log line would also stop the download.
            Logger2.d("startDownloadFile lastDownload:"
                    + ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request));
            // After queuing the download, opens the system downloads screen as a new task.
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Passes the URL to whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }
    
    @Override
    public void onClick(View v) {
       
       
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: with 10 rows (positions 0 to 9) the footer sits at position 10, so the next
        // page starts once the footer is visible and lastVisibleIndex equals getCount of 10.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount() && !mLoading){
            mCurPage++;
            loadData();
            Logger2.d("mCurPage:"+mCurPage);
        } 
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
        lastVisibleIndex = firstVisibleItem + visibleItemCount -1;
        Logger2.d("lastVisibleIndex:"+lastVisibleIndex+",firstVisibleItem:"+firstVisibleItem+",visibleItemCount:"+visibleItemCount);
        // totalItemCount includes the footer. When it equals loadedCount + 1 (for example 11 with
        // loadedCount 10), the footer is removed and showFooter is cleared so that showResultState
        // can add it again later.
        if(totalItemCount == loadedCount+1){
            listView.removeFooterView(footerView);
            footerView.setVisibility(View.GONE);
            showFooter = false;
        }    
        
    }
    
    /**
     * First tries to decode a file at the cache path derived from the URL; if no bitmap results,
     * it downloads the image over HTTP without writing it to that path. It returns null for an
     * empty URL or a failed download, and loadBitmap always returns null.
     */
    private ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        
        @Override
        public Drawable loadDrawable(String imageUrl) {
            BitmapDrawable bitmapDrawable = null;
            if (!TextUtils.isEmpty(imageUrl)) {
                String urlPath = FileVault.getCachePath(imageUrl);
                File file = new File(urlPath);
                Bitmap bitmap = null;
                if (file.exists()) {
                    bitmap = MediaThumbnails.decodeScaledBitmap(urlPath,RecommendAppdActivity.this);
                }

                if (bitmap == null) {
                    HttpUtil httpUtil = new HttpUtil();
                    Bitmap bitmap_2 = httpUtil.downloadImage(imageUrl);
                    if (null != bitmap_2) {
                        bitmapDrawable = new BitmapDrawable(res, bitmap_2);
                    }
                } else {
                    bitmapDrawable = new BitmapDrawable(res, bitmap);
                }
            }
            return bitmapDrawable;
        }

        @Override
        public Bitmap loadBitmap(String imageUrl) {
            return null;
        }
    };
}
