/*
 * Sorts a file into a kind by the text after its last dot, ignoring case, and maps that kind to an
 * icon or to a view intent. openFile and getFileIcon test the kinds in the same order, audio,
 * image, text, video, apk, pdf and html, then office formats. For an unknown kind openFile returns
 * false and getFileIcon gives the generic icon. Every intent starts a new task with a file Uri,
 * and a failure to start an activity only shows a toast.
 */
package com.valvatec.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.pribevia.privacy.R;

import java.io.File;

public final class FileOpener {

	
	/**
	 * Compared case-insensitively with the extension, so "clip.MP4" counts as video.
	 */
	private static final String[] videoExtensions = { "avi", "mp4", "wmv",
		"flv", "mov", "3gp", "mpg", "rmvb", "rm" };
	
	private static final String[] audioExtensions = { "mp3","wav", "wma",
		"mid","flac","m4a" };
	
	private static final String[] pdfExtensions = { "pdf" };
	
	/**
	 * "xml" is listed here, so XML files get the text icon and open as text/plain.
	 */
	private static final String[] textExtensions = { "txt", "xml" };
	
	/**
	 * Only these four image types match; "a.gif" gets the generic icon and openFile returns false
	 * for it.
	 */
	private static final String[] imageExtensions = { "jpg", "jpeg", "png", "bmp" };
	
	
	
	private static final String[] apkExtensions = { "apk" };
	
	/**
	 * Both the older and the "x" extension of each office format share one MIME type in openFile.
	 */
	private static final String[] excelExtensions = { "xls", "xlsx" };
	private static final String[] wordExtensions = { "doc", "docx" };
	private static final String[] powerpointExtensions = { "ppt", "pptx" };
	private static final String[] htmlExtensions = { "html", "htm" };
	
	/**
	 * A null or empty name, or a name with no dot or ending in a dot, gives false;
	 * "archive.tar.mp4" gives true because only the text after the last dot counts.
	 */
	public static boolean isVideo(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : videoExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Private; used only through openFile and getFileIcon, which send apk files to the package
	 * installer type.
	 */
	private static boolean isApk(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : apkExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Both "html" and "htm" match and open as text/html.
	 */
	private static boolean isHtml(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : htmlExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Matches only the single extension "pdf", in any case.
	 */
	private static boolean isPdf(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : pdfExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * "xls" and "xlsx" both match and are later opened as application/vnd.ms-excel.
	 */
	private static boolean isExcel(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if (TextUtils.isEmpty(extension)) {
				return false;
			}
			for (String s : excelExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * "doc" and "docx" both match; openFile sends both as application/msword.
	 */
	private static boolean isWord(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : wordExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * "ppt" and "pptx" both match and share the application/vnd.ms-powerpoint type.
	 */
	private static boolean isPowerpoint(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if (TextUtils.isEmpty(extension)) {
				return false;
			}
			for (String s : powerpointExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * "flac.txt" does not match, because only the last extension, "txt", is tested.
	 */
	private static boolean isAudio(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : audioExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A file named only ".txt" has the extension "txt", since the dot at index 0 is still the last
	 * one.
	 */
	private static boolean isText(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : textExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Public, so other code can filter images with the same extension list used for icons and
	 * opening.
	 */
	public static boolean isImage(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName)) {
			return false;
		} else {
			String extension = getExtension(fileName);
			if(TextUtils.isEmpty(extension)){
				return false;
			}
			for (String s : imageExtensions) {
				if (extension.equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	 /**
	  * fname is the path that is opened and file_name is only used to choose the kind, so a file
	  * stored under a name without an extension can still be opened by its display name. Returns
	  * true once a kind matches, even if no app then handles it.
	  */
	 public static boolean openFile(Context context,String fname,String file_name) { 
		 if(isAudio(file_name)){
			 openAudio(context,fname);
		 }else if(isImage(file_name)){
			 openImage(context,fname);
		 }else if(isText(file_name)){
			 openText(context,fname);
		 }else if(isVideo(file_name)){
			 openVideo(context,fname);
		 }else if(isApk(file_name)){
			 try {
	    	Intent intent = new Intent(); 
	    	intent.setAction(android.content.Intent.ACTION_VIEW); 
	    	// NEW_TASK is needed because the context may not be an Activity, and starting an
	    	// activity from such a context without this flag fails.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	File file = new File(fname); 
	    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
	    	context.startActivity(intent);
			 }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
		 }else if(isPdf(file_name)){
			 try {
	    	Intent intent = new Intent(); 
	    	intent.setAction(android.content.Intent.ACTION_VIEW); 
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	File file = new File(fname); 
	    	intent.setDataAndType(Uri.fromFile(file), "application/pdf"); 
	    	context.startActivity(intent);
			 }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
		 }else if(isHtml(file_name)){
			 try {
	    	Intent intent = new Intent(); 
	    	intent.setAction(android.content.Intent.ACTION_VIEW); 
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	File file = new File(fname); 
	    	intent.setDataAndType(Uri.fromFile(file), "text/html"); 
	    	context.startActivity(intent);
			 }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
		 }else if(isWord(file_name)){
			 try { 
			 Intent intent = new Intent(); 
			 intent.setAction(android.content.Intent.ACTION_VIEW); 
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 File file = new File(fname); 
			 intent.setDataAndType(Uri.fromFile(file), "application/msword"); 
			 context.startActivity(intent);
			 }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
		 }else if(isExcel(file_name)){
			 
	            try{
	            Intent intent = new Intent(); 
		    	intent.setAction(android.content.Intent.ACTION_VIEW); 
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	File file = new File(fname); 
		    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel"); 
	            context.startActivity(intent);
			
	            }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
	            
	       }else if(isPowerpoint(file_name)){
	    	   try {
	      Intent intent = new Intent(); 
	      intent.setAction(android.content.Intent.ACTION_VIEW); 
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  File file = new File(fname); 
		  intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint"); 
		  context.startActivity(intent);
			   }catch (Exception e) {
				  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		         }
		 } else {
			 return false;
		 }
		 return true;
	 }
	 
	 /**
	  * Checks the kinds in the same order as openFile; apk files get the default_icon drawable and
	  * unknown kinds keep the generic file icon.
	  */
	 public static int getFileIcon(String file_name) {
		 int iconResource = R.drawable.file;
		 if(isAudio(file_name)){
			 iconResource = R.drawable.music;
		 }else if(isImage(file_name)){
			 iconResource = R.drawable.image;
		 }else if(isText(file_name)){
			 iconResource = R.drawable.text;
		 }else if(isVideo(file_name)){
			 iconResource = R.drawable.video;
		 }else if(isApk(file_name)){
			 iconResource = R.drawable.default_icon;
		 }else if(isPdf(file_name)){
			 iconResource = R.drawable.pdf;
		 }else if(isHtml(file_name)){
			 iconResource = R.drawable.html;
		 }else if(isExcel(file_name)){
			 iconResource = R.drawable.excel;
		 }else if(isWord(file_name)){
			 iconResource = R.drawable.word;
		 }else if(isPowerpoint(file_name)){
			 iconResource = R.drawable.powerpoint;
		 }
		 return iconResource;
	 }
	 
	 /**
	  * The wildcard type lets any installed video player offer to open the file; public so callers
	  * can force video handling whatever the extension.
	  */
	 public static void openVideo(Context context, String fname) {
		 try {
			Intent intent = new Intent();  
		    intent.setAction(android.content.Intent.ACTION_VIEW); 
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    File file = new File(fname);  
		    intent.setDataAndType(Uri.fromFile(file), "video/*"); 
		    context.startActivity(intent);
		    
		 } catch (Exception e) {
			 Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		 }
	 }
	 
	 /**
	  * Sends text/plain, so XML files also reach plain text viewers.
	  */
	 public static void openText(Context context, String fname) {
		 try {
			Intent intent = new Intent();  
		    intent.setAction(android.content.Intent.ACTION_VIEW); 
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    File file = new File(fname);  
		    intent.setDataAndType(Uri.fromFile(file), "text/plain"); 
			context.startActivity(intent);
		    
		 } catch (Exception e) {
			 Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		 }
	 }
	 
	 public static void openImage(Context context, String fname) {
		 try {
			Intent intent = new Intent();  
		    intent.setAction(android.content.Intent.ACTION_VIEW); 
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    File file = new File(fname);  
		    intent.setDataAndType(Uri.fromFile(file), "image/*"); 
			context.startActivity(intent);
		    
		 } catch (Exception e) {
			 Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		 }
	 }

	  public static void openAudio(Context context, String fname) {
		  try {
			Intent intent = new Intent();  
		    intent.setAction(android.content.Intent.ACTION_VIEW); 
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    File file = new File(fname);  
		    intent.setDataAndType(Uri.fromFile(file), "audio/*"); 
		    context.startActivity(intent);
		    
		  } catch (Exception e) {
			  Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		  }
	  }
	 
	/**
	 * Returns the text after the last dot: "a.b.c" gives "c" and ".hidden" gives "hidden". A dot
	 * in a directory name also counts, so "dir.v2/file" gives "v2/file".
	 */
	private static String getExtension(String fileName) {
		if(!TextUtils.isEmpty(fileName)){
			int i = fileName.lastIndexOf('.');
			if(i == -1){
				return "";
			}else{
				return fileName.substring(i+1, fileName.length());
			}
		}
		return "";
	}
}
