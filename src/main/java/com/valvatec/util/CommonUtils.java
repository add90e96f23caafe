/*
 * Static helpers for the app's screens and file handling: date, size and duration formatting,
 * directory listing, file move and copy, bitmap rotation and saving, network and package checks,
 * and a guide popup. No fields are kept, so calls share no state and need no order. Methods that
 * catch exceptions print them and report failure through an empty string, null, false or a
 * fallback number rather than throwing. readUpgradeInfo reads a properties file from private
 * storage and compares its version with the installed one through getCurrentVersionName and
 * compareVersionNames. It deletes that file once the stored version is no longer newer.
 */
package com.valvatec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.model.UpgradeInfo;
import com.valvatec.files.FileVault;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public final class CommonUtils {

	/**
	 * 获得默认Launcher包名
	 * @param context
	 * @return
	 */
	public static String getLauncherPackageName(Context context){
		// Stays empty when no home activity resolves, so callers get "" rather than null.
		String packageName = "";
		
		Intent intent = new Intent(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);  
         
		// Flags 0 asks for the single best match for the HOME intent; a null result or a missing
		// package name leaves the empty default.
		ResolveInfo resolveInfo = context.getPackageManager()  
		           .resolveActivity(intent, 0);  
		
		if (resolveInfo != null  
		           && resolveInfo.activityInfo != null  
		           && !TextUtils.isEmpty(resolveInfo.activityInfo.packageName)){  
		        Logger2.d("getLauncherDefault LauncherDefault="+resolveInfo.activityInfo.packageName); 
		        packageName = resolveInfo.activityInfo.packageName;
		}
		
		return packageName;
	}
	
	
	/**
	 * datetime
	 * @param mContext
	 * @param mLastTime
	 * @return
	 */
    public static String formatDateTime(Context mContext, long mLastTime) {   
    	// Zero or negative timestamps yield "" instead of a formatted epoch date.
    	if(mLastTime<=0)  
    		return "";
    	SimpleDateFormat mDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(mContext);
    	SimpleDateFormat mTimeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(mContext);
    	// Joins the device's date and time patterns with a space, so the output follows the user's
    	// locale and 12/24-hour setting.
    	String datePattern = mDateFormat.toLocalizedPattern();
    	String timePattern = mTimeFormat.toLocalizedPattern();
    	return new SimpleDateFormat(datePattern + " " + timePattern).format(new Date(mLastTime));
    }
    

	/**
	 * 获取目录文件
	 * @param directoryPath
	 * @param context
	 * @return
	 */
	public static List<File> listDirectoryFiles(String directoryPath, Context context) {
	    List<File> fileList = new ArrayList<>();
	    // startsWith is a plain string prefix test, so these paths all return an empty list: the
	    // vault directory, everything beneath it, and any sibling path whose name begins with the
	    // same characters.
	    if (TextUtils.isEmpty(directoryPath) || directoryPath.startsWith(FileVault.getVaultDir(context).getAbsolutePath()))
	    	return fileList;
	    File directory = new File(directoryPath);
	    // Missing paths and regular files also give an empty list. Only one level is listed;
	    // subdirectories come back as File entries and are not expanded.
	    if(directory.exists() && directory.isDirectory()){
		    String[] fileNames = directory.list();
		    if (fileNames != null) {
		        // Arrays.asList wraps the array, so the sort reorders fileNames itself.
		        List<String> fileNameList = Arrays.asList(fileNames);
		        Collections.sort(fileNameList, new Comparator<String>() {
		        	        // Sorts names case-insensitively in the default locale, with nulls
		        	        // first; for example "b.txt", "A.txt", "c" becomes "A.txt", "b.txt",
		        	        // "c".
		        	        @Override  
		        	        public int compare(String str1, String str2) {  
		        	            if (str1 == null && str2 == null) {  
		        	                return 0;  
		        	            }  
		        	            if (str1 == null && str2 != null) {  
		        	                return -1;  
		        	            }  
		        	            if (str1 != null && str2 == null) {  
		        	                return 1;  
		        	            }  
		        	            return str1.toLowerCase(Locale.getDefault()).compareTo(str2.toLowerCase(Locale.getDefault()));  
		        	        }  
		         }); 
		        for (String fileName : fileNameList) {
		            fileList.add(new File(directory, fileName));
		        }
		    }
	    }
	    return fileList;
	}
	
	/**
	 * 格式化byte为string
	 * @param context
	 * @param byteSize
	 * @return
	 */
    public static String formatFileSize(Context context, long byteSize) {
    	// Zero or negative sizes return "" instead of "0" plus a unit.
    	if(byteSize<=0) return "";
    	String mSize = "";
    	// Picks the largest unit the size reaches by integer division. For 1536 bytes, 1536/1024 =
    	// 1, so it shows 1536/1024.0 = 1.5 with the k string; 500 bytes falls through to "500"
    	// plus the b string.
    	if ((byteSize / (1 << 30)) > 0) {
    		mSize = formatOneDecimal((double)byteSize / (1 << 30))+context.getString(R.string.g);
    	} else if ((byteSize / (1 << 20)) > 0) {
    		mSize = formatOneDecimal((double)byteSize / (1 << 20))+context.getString(R.string.m);
    	} else if ((byteSize / (1 << 10)) > 0) {
    		mSize = formatOneDecimal((double)byteSize / (1 << 10))+context.getString(R.string.k);
    	} else
    		mSize = byteSize+context.getString(R.string.b);
    	return mSize;
    }
    
    private static String formatOneDecimal(double size) {
        // The instance uses the default locale, so the decimal separator may be a comma. The
        // pattern always keeps exactly one decimal, so 2.0 shows as "2.0".
        DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
        df.applyPattern("0.0");
        return df.format(size);
    }
    
    /**
	 * 格式化时间毫秒为：1:20:34
	 * @param msec
	 * @return
	 */
	static public String formatDuration(long msec) {
		// Non-positive durations return null, not "00:00".
		if (msec <= 0 )
			return null;
		// Trace 3,754,000 ms: hour = 1, min = 154,000 / 60,000 = 2, sec = 34,000 / 1000 = 34,
		// giving "1:02:34". For 65,000 ms the result is "01:05", since a zero hour part is
		// dropped.
		long hour = msec / (1000 * 60 * 60);
		long min  = (msec - hour * (1000 * 60 * 60)) / (1000 * 60);
		long sec  = (msec - hour * (1000 * 60 * 60) - min * (1000 * 60)) / 1000;
		StringBuffer strBuffer = new StringBuffer();
		if (hour > 0)
			strBuffer.append(hour).append(":");
		
		if (min < 0)
			min = 0;
		// Minutes and seconds are zero-padded to two digits; hours are not.
		if (min < 10)
			strBuffer.append("0");
		strBuffer.append(min).append(":");
		
		if (sec < 0)
			sec = 0;
		if (sec < 10)
			strBuffer.append("0");
		
		strBuffer.append(sec);
		
		return strBuffer.toString();
	}
    
	static public int getCpuCount(){
		// Fallback when the directory cannot be listed.
		int count = 4;
		try{
			class CpuDirFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Pattern.matches needs the whole name to match, so cpu0 through cpu9 count
					// while cpufreq, cpuidle and cpu10 do not.
					if(Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			File dir = new File("/sys/devices/system/cpu/");
			// listFiles returns null if the directory is unreadable; the length access then throws
			// and the catch falls back to 4. An existing directory with no matching entries yields
			// 0.
			File[] files = dir.listFiles(new CpuDirFilter());
			Logger2.d("getCPUNums= "+ files.length);
			return files.length;
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 文件移动，重命名失败时拷贝
	 * @param dst
	 * @param src
	 * @return
	 */
    public static boolean moveFile(File dst, File src) {
    	// Null arguments or a missing source fail at once without touching dst.
    	if(dst==null || src==null || !src.exists())
    		return false;
    	// A rename is tried first because it avoids copying bytes. It can fail, for example across
    	// mount points, and then the copy below runs.
    	if(src.renameTo(dst))
    		return true;
        boolean copyResult = false;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        long start = System.currentTimeMillis();
        try {
            // FileOutputStream creates or truncates dst, so an existing file there is overwritten.
            out = new BufferedOutputStream(new FileOutputStream(dst));
            in = new BufferedInputStream(new FileInputStream(src));
            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Set only after every byte is written and flushed; a failure part way leaves a
            // partial dst and returns false. The copy branch leaves src in place.
            copyResult = true;
            Logger2.d("fromFileToFile toFile:"+dst.getAbsolutePath()+", srcFile:"+src+", costTime:"+(System.currentTimeMillis()-start));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copyResult;
    }
	
	/**
	 * 文件拷贝
	 * @param dst
	 * @param src
	 * @return
	 */
    public static boolean copyFile(File dst, File src) {
    	// Same checks as moveFile. dst is created or truncated, and src is only read.
    	if(dst==null || src==null || !src.exists())
    		return false;
        boolean copyResult = false;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        long start = System.currentTimeMillis();
        try {
            out = new BufferedOutputStream(new FileOutputStream(dst));
            in = new BufferedInputStream(new FileInputStream(src));
            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Set only after the full copy and flush, so any read or write error returns false and
            // may leave a partial dst.
            copyResult = true;
            Logger2.d("copyto toFile:"+dst.getAbsolutePath()+", srcFile:"+src+", costTime:"+(System.currentTimeMillis()-start));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copyResult;
    }
	
    public static boolean isEmailValid(String email) {
        String regex = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
        // Compiles the regex on every call.
        return Pattern.compile(regex).matcher(email).matches();
    }

    /**
     * 读取本地存储的版本升级信息
     * @param context
     * @return
     */
    public static UpgradeInfo readUpgradeInfo(Context context){
    	// The update file lives in the app's private files directory; a missing or empty file
    	// means no pending update.
    	File upgradeFile = new File(context.getFilesDir(), "appupdate");
    	if(!upgradeFile.exists() || upgradeFile.length()==0)
    		return null;
    	UpgradeInfo info = null;
    	FileInputStream fis = null;
    	try{
    		info = new UpgradeInfo();
    		fis = new FileInputStream(upgradeFile);
    		Properties pro = new Properties();
    		pro.load(fis);
    		// A missing last_version key leaves this null, which also throws in the comparison
    		// below and makes the method return null.
    		info.lastVersion = pro.getProperty("last_version");
        	 
        	String currentVersion = getCurrentVersionName(context);
        	// Compared part by part as numbers. A null current version name throws here and the
        	// catch returns null.
        	if(compareVersionNames(info.lastVersion, currentVersion)>0){//有更新内容才写到 info 里面
        		info.needUpgrade = true;
        		info.downloadLink = pro.getProperty("download_link");
        		
        		// Description lookup order is desc_<language>, then desc_<country>_<language>,
        		// then desc_en. With a zh_CN locale that is desc_zh, desc_cn_zh, desc_en.
        		Locale loc = Locale.getDefault();
        		String language = loc.getLanguage().toLowerCase();//语言
        		String country = loc.getCountry().toLowerCase();//国家
        		String descLan = pro.getProperty("desc_"+language);
        		if(TextUtils.isEmpty(descLan)){ 
        			descLan = pro.getProperty("desc_"+country+"_"+language);
        			if(TextUtils.isEmpty(descLan)){
        				descLan = pro.getProperty("desc_en");//英语
        			}
        		}
        		
        		if(!TextUtils.isEmpty(descLan)){
        			// Properties.load(InputStream) reads bytes as ISO-8859-1. Re-encoding to those
        			// bytes and decoding as UTF-8 recovers text that was saved as UTF-8 in the
        			// file.
        			descLan = new String(descLan.getBytes("iso-8859-1"), "utf-8");
        		}
        		info.desc = descLan;
        		
    			Logger2.d("getSoftwareUpgreadeInfoFromLocFile upgradeInfo="+info);
        	} else {
        		// When the stored version is not newer, the file is deleted so later calls return
        		// null early. This call still returns a non-null info with needUpgrade false.
        		info.needUpgrade = false;
        		upgradeFile.delete();
        	}
    	} catch(Exception e){
    		e.printStackTrace();
    		// Any read, parse or version failure yields null, the same result as having no file.
    		info = null;
    	} finally {
    		try{
	    		if(fis!=null)
					fis.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return info;
    }
    
    
    /**
     * Same lookup and result as getCurrentVersionName: null when the name is missing or empty, or
     * when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return null;
            }
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 判断某个应用是否安装
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed      = false;
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data, so
        // those count as installed. A null packageName never matches and gives false.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }
    
    
    /**
     * readUpgradeInfo uses this; a null result there makes the version comparison throw.
     */
    public static String getCurrentVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return null;
            }
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static void showToast(Context c, int resId) {
        // Uses the short duration; resId must be a string resource.
        Toast toast = Toast.makeText(c, resId, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * 判断网络是否连接
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
	    ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo info = mConnectivity.getActiveNetworkInfo();
	    // No active network gives false.
	    return info == null ? false : info.isConnected();
	}
    
    public static boolean checkNetworkWithToast(Context context){
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
		
		if(mNetworkInfo!=null && mNetworkInfo.isConnected()){
			isConnected = true;
		} else {
			// The toast appears only on failure; a connected device gets no message.
			Toast.makeText(context, R.string.network_fail, Toast.LENGTH_SHORT).show();
		}
		return isConnected;
	}
    
    
    /** 
     * 读取相片exif信息中的旋转角度 
     * @param path 
     * @return 角度 
     */  
    public static String getExifRotationDegrees(String path) {  
        int degree  = 0;  
        ExifInterface exif = null;
        try {  
        	// On IOException exif stays null and the result is "".
        	exif = new ExifInterface(path);  
        } catch (IOException e) {  
        	e.printStackTrace();  
        }  
        if (exif != null) {  
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);  
            Logger2.d("rotateImg ORIENTATION:"+ori);
            // Only the three pure rotations map to degrees; flips, transposes and undefined tags
            // stay 0.
            switch (ori) {  
            	case ExifInterface.ORIENTATION_ROTATE_90:  
            		degree = 90;  
            		break;  
            	case ExifInterface.ORIENTATION_ROTATE_180:  
            		degree = 180;  
            		break;  
            	case ExifInterface.ORIENTATION_ROTATE_270:  
            		degree = 270;  
            		break;  
            	default:  
            		break;  
            }  
        }         
        // Returns the degrees as text, such as "90", or "" for no rotation, so callers test for
        // emptiness rather than zero.
        return degree!=0 ? degree+"" : "";  
    }
    
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
    	Bitmap newbitmap = bitmap;
        // Zero degrees returns the same instance. Any other angle returns a new bitmap, and the
        // caller still owns the original.
        if (degree != 0) {
            // 下面的方法主要作用是把图片转一个角度，也可以放大缩小等  
            Matrix matrix = new Matrix();  
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();  
            matrix.postRotate(degree);
    		// A 90 or 270 degree turn swaps width and height in the result, so 400x300 becomes
    		// 300x400; true enables filtering.
    		newbitmap = Bitmap.createBitmap(bitmap, 0, 0, width,  
                    		height, matrix, true);
        }
        
        return newbitmap;
    }
    
    /**
     * bitmap输出文件
     * @param bitmap
     * @param filePath
     * @return
     */
    public static boolean saveBitmapAsPng(Bitmap bitmap, String filePath){
    	if(bitmap==null){
    		return false;
    	}
    	FileOutputStream out = null;
    	try{
    		// Creates or overwrites the file; a missing parent directory throws and the method
    		// returns false.
    		out = new FileOutputStream(new File(filePath));
    		// PNG is lossless, so the quality value 80 is ignored. The boolean from compress is
    		// not checked, so true means only that no exception was thrown.
    		bitmap.compress(Bitmap.CompressFormat.PNG, 80, out); 
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
    	} finally{
    		// Also runs after the return above, so the stream is closed on success.
    		if(out!=null){
    			try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return false;
    }
    
    
	public static boolean isAlphanumericMixed(String str) {
		// Empty or null input gives false.
		if(!TextUtils.isEmpty(str)){
			boolean hasNumber = false;
			boolean hasLetter = false;
			for(int i=0; i<str.length(); ++i){
				char compValue = str.charAt(i);
				String numberStr = "0123456789";
				String alphaStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
				// Only ASCII digits and letters count and other characters are ignored. "abc1!" is
				// true, while "abc!" and "123" are false.
				if(numberStr.contains(String.valueOf(compValue))){
					hasNumber = true;
				}
				if(alphaStr.contains(String.valueOf(compValue))){
					hasLetter = true;
				}
			}
			if(hasLetter && hasNumber)
				return true;
		}
		return false;
	}
	
	
	public static String getChannelId(Context context){
		String channelId = readAssetProperty(context, "privconfig.properties", "channelid");
		Logger2.d("getChannelId:"+channelId);
		// readAssetProperty returns null for a missing key and "" on read failure; both become "".
		return TextUtils.isEmpty(channelId) ? "" : channelId;
	}
	
	private static String readAssetProperty(Context context, String propertyName, String key){
		String value = "";
		Properties props = new Properties();
		InputStream fis = null;
		try{
			// Opens a file from the APK's assets folder, not from the file system.
			fis = context.getAssets().open(propertyName);
			props.load(fis);
			value = props.getProperty(key);
		} catch(IOException e){
			e.printStackTrace();
		} finally {
			try {
				if(fis!=null) 
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	

	/**
	 * @Title: openAppInMarket
	 * @Description: open app in google play
	 * @param context
	 * @return
	 */
	public static boolean openAppInMarket(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName()));
			// NEW_TASK is needed to start an activity from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when no app handles market: links and startActivity throws.
		return true;
	}
	
	/**
	 * @Title: showGuidePopWindow
	 * @param context
	 * @param anchor
	 * @param msg
	 * @param isMiddle
	 * @return
	 */
	public static PopupWindow showGuidePopWindow(Context context, View anchor, String msg, boolean isMiddle) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        
        PopupWindow pWindow = null;
        View popWindowcContentView = null;
        popWindowcContentView = mLayoutInflater.inflate(R.layout.guide_pop_window, null);
        TextView popMsg = (TextView) popWindowcContentView
                .findViewById(R.id.pop_msg);
        
        if(isMiddle){
        	popMsg.setBackgroundResource(R.drawable.pop_win_bg_mid);
        }else{
        	 popMsg.setBackgroundResource(R.drawable.pop_win_bg);
        }
        popMsg.setText(msg);
        int[] outLoc = new int[2];
        // Anchor position in window coordinates. The popup goes at x = anchor x - 110dp and y =
        // anchor y - the value getHeight reports - 50dp.
        anchor.getLocationInWindow(outLoc);
        // true makes the popup focusable, so it receives key events such as Back.
        pWindow = new PopupWindow(popWindowcContentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // A non-null background drawable is what lets the popup close on outside touches and Back
        // on older Android releases.
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        pWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, outLoc[0]
                - dpToPx(context, 110), outLoc[1] - pWindow.getHeight()
                - dpToPx(context, 50));
        pWindow.update();
        // The caller gets the shown window and is responsible for dismissing it.
        return pWindow;
    }

    // Compares dotted version names part by part as numbers, so "1.10" is above "1.9".
    private static int compareVersionNames(String a, String b) {
        // Splits on literal dots. Each part keeps only its leading digits, so "3beta" is 3, and a
        // part with no leading digit, or a missing part, counts as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        // Runs to the longer length, so "1.0" equals "1". For "1.10" versus "1.9" it stops at 10
        // vs 9 and returns a positive value. A digit run too long for an int throws
        // NumberFormatException.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "", q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            int c = Integer.compare(p.isEmpty() ? 0 : Integer.parseInt(p), q.isEmpty() ? 0 : Integer.parseInt(q));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel: 50dp at density
        // 1.33 is 66.5, plus 0.5 gives 67.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
