/*
 * Creates and seeds the SQLite launcher table the first time the database is created. onCreate
 * builds the table, then walks a workspace XML layout chosen by the column count and inserts one
 * row per shortcut, folders, folderapp, appwidget, appdock or maskwidget tag. It then queries each
 * launcher activity except this app's own. Those whose package is listed in the dockbar XML go
 * into the dock container (-200), ordered by level, and the rest are laid out alphabetically on
 * workspace screens (container -100). The folderId field carries state between tags, and the
 * AppWidgetHost allocates ids for widgets bound during seeding.
 */
package com.valvatec.launcher.db;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.internal.util.XmlUtils;
import com.pribevia.privacy.R;
import com.valvatec.launcher.data.IconCache;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.icon.DebugLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LauncherDatabase extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "launcher.db";
	private static final int DATABASE_VERSION = 1;
	
	private AppWidgetHost appWidgetHost;
	private Context context;
	/**
	 * Row id of the most recent folders tag, or -1 until one is seen. insertActivityItem stores it
	 * as the container of folderapp rows, so a folderapp tag must come after its folders tag in
	 * the XML.
	 */
	private long folderId = -1;
	
	public LauncherDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
		// Host id 1024 identifies this widget host; ids allocated in bindAppWidget belong to it.
		appWidgetHost = new AppWidgetHost(context.getApplicationContext(), 1024);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS launcher("
			+ "_id INTEGER PRIMARY KEY,"
			+ "pkgname TEXT,"
			+ "title TEXT,"
			+ "intent TEXT,"
			+ "container INTEGER,"
			+ "screen INTEGER,"
			+ "cellX INTEGER,"
			+ "cellY INTEGER,"
			+ "spanX INTEGER,"
			+ "spanY INTEGER,"
			+ "itemType INTEGER,"
			+ "appWidgetId INTEGER NOT NULL DEFAULT -1,"
			+ "layout INTEGER NOT NULL DEFAULT -1,"
			+ "maskLayoutName TEXT,"
			+ "isShortcut INTEGER,"
			+ "iconType INTEGER,"
			+ "iconPackage TEXT,"
			+ "iconResource TEXT,"
			+ "icon BLOB,"
			+ "uri TEXT,"
			+ "displayMode INTEGER,"
			+ "isPreset INTEGER NOT NULL DEFAULT 0,"
			+ "presetID INTEGER NOT NULL DEFAULT -1,"
			+ "clickCount INTEGER NOT NULL DEFAULT 0,"
			+ "visible INTEGER NOT NULL DEFAULT 1,"
			+ "strategy_table_id INTEGER NOT NULL DEFAULT -1"
		+ ");");
		// Any column count other than 3 uses the 4-column layout.
		int currentWorkspaceResourceId;
		switch (LauncherSettings.workspaceColumns) {
		case 3:
			currentWorkspaceResourceId = R.xml.default_workspace_3_n;
			break;
		case 4:
			currentWorkspaceResourceId = R.xml.default_workspace_4_n;
			break;
		default:
			currentWorkspaceResourceId = R.xml.default_workspace_4_n;
		}
		// One Intent is shared by the shortcut and folderapp tags. Each insert call overwrites its
		// component and flags before serializing it with toUri, so no stored string keeps an
		// earlier tag's component.
		Intent intent = new Intent();
		final PackageManager packageManager = context.getPackageManager();
		try {
			XmlResourceParser xmlResourceParser = context.getResources().getXml(
					currentWorkspaceResourceId);
			// beginDocument positions the parser on the root launcher element. The loop then reads
			// tags until the matching end tag at startDepth, or until the end of the document.
			XmlUtils.beginDocument(xmlResourceParser, "launcher");
			int startDepth = xmlResourceParser.getDepth();
			int type;
			while (((type = xmlResourceParser.next()) != XmlPullParser.END_TAG || xmlResourceParser
					.getDepth() > startDepth)
					&& type != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String tagName = xmlResourceParser.getName();
				ContentValues values = new ContentValues();
				// Rows default to the workspace container -100; appdock overrides this with -200
				// and folderapp with folderId.
				values.put("container", -100);
				// The screen, cellX, cellY and visable attributes must be present on every tag.
				// Integer.valueOf of a missing attribute throws NumberFormatException, which the
				// catch blocks below do not handle, so it propagates out of onCreate.
				int screen = Integer.valueOf(xmlResourceParser.getAttributeValue(null,
						"screen"));
				int cellX = Integer.valueOf(xmlResourceParser.getAttributeValue(null,
						"cellX"));
				int cellY = Integer.valueOf(xmlResourceParser.getAttributeValue(null,
						"cellY"));
				int visible = Integer.valueOf(xmlResourceParser.getAttributeValue(null,
						"visable"));
				values.put("screen", screen);
				values.put("cellX", cellX);
				values.put("cellY", cellY);
				// Any visable value other than 1 is stored as 0.
				values.put("visible", visible == 1 ? 1 : 0);
				String titleStr = xmlResourceParser.getAttributeValue(null, "title");
				// The title attribute names a string resource; resolve it when possible
				try {
					// Looks up a field with the title text as its name in the generated string
					// resource class and loads that string. If there is no such field, or the
					// title is null, the exception is printed and the raw attribute text stays as
					// the title.
					Class stringRClass = Class.forName("com.pribevia.privacy.R$string");
					Field titreFields = stringRClass.getField(titleStr);
					titreFields.setAccessible(true);
					titleStr = context.getString(titreFields.getInt(null));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if ("shortcut".equals(tagName)) {
					insertShortcutItem(db, values,
							xmlResourceParser.getAttributeValue(null,
									"packageName"),
							xmlResourceParser.getAttributeValue(null,
									"className"),
							titleStr, intent);

				} else if ("folderapp".equals(tagName)) {
					insertActivityItem(db, values,
							xmlResourceParser.getAttributeValue(null,
									"packageName"),
							xmlResourceParser.getAttributeValue(null,
									"className"), packageManager, intent);
				} else if ("folders".equals(tagName)) {
					// Folders and appdock rows take the raw title attribute, not the
					// resource-resolved titleStr.
					values.put("title",
							xmlResourceParser.getAttributeValue(null, "title"));
					// itemType codes written by this class: 0 for app entries, 2 for folders, 4
					// for bound app widgets and 5 for mask widgets.
					values.put("itemType", 2);
					values.put("spanX", 1);
					values.put("spanY", 1);
					// The new row id becomes the container for the folderapp tags that follow; it
					// is -1 if the insert fails.
					folderId = db.insert("launcher", null, values);
				} else if ("appwidget".equals(tagName)) {
					insertAppWidgetItem(db, values,
							xmlResourceParser.getAttributeValue(null,
									"packageName"),
							xmlResourceParser.getAttributeValue(null,
									"className"),
							xmlResourceParser.getAttributeValue(null,
									"spanX"),
							xmlResourceParser.getAttributeValue(null,
									"spanY"), packageManager);
				} else if ("appdock".equals(tagName)) {
					values.put("container", -200);
					insertShortcutItem(db, values,
							xmlResourceParser.getAttributeValue(null,
									"packageName"),
							xmlResourceParser.getAttributeValue(null,
									"className"),
							xmlResourceParser.getAttributeValue(null, "title"), intent);
				} else if ("maskwidget".equals(tagName)) {
					// Unlike appwidget tags, the widget id here comes from the XML and is not
					// allocated from the host.
					int widgetid = Integer.valueOf(xmlResourceParser.getAttributeValue(null,
							"widgetid"));
					String layout = xmlResourceParser.getAttributeValue(null,
							"layout");
					insertMaskWidget(db, values,
							xmlResourceParser.getAttributeValue(null,
									"packageName"),
							xmlResourceParser.getAttributeValue(null,
									"className"),
							xmlResourceParser.getAttributeValue(null,
									"spanX"),
							xmlResourceParser.getAttributeValue(null,
									"spanY"), widgetid, layout);
				}
			}
		} catch (XmlPullParserException e) {
			// Parse failures are only logged. Rows inserted before the failure stay, and seeding
			// goes on with the installed apps.
			DebugLog.logException("LaucherDatabase",
					"Got exception parsing favorites.", e);
		} catch (IOException e) {
			DebugLog.logException("LaucherDatabase",
					"Got exception parsing favorites.", e);
		}
		
		// Installed apps are added after, and in addition to, the preset rows from the XML.
		loadInstalledApps(db);
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Builds one row per launcher activity and splits the rows into dock and workspace lists. It
	 * then inserts the dock rows first and the workspace rows after, giving each a grid position.
	 */
	private void loadInstalledApps(SQLiteDatabase db) {
		final PackageManager packageManager = context.getPackageManager();
		List<DockItem> dockApps = new ArrayList<DockItem>();
		List<ContentValues> dbDockData = new ArrayList<ContentValues>();
		List<ContentValues> dbData = new ArrayList<ContentValues>();
		
		loadDockItems(dockApps);
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
		// Returns with nothing inserted when the package manager reports no launcher activities.
		if (resolveInfos == null) {
            return;
        }
		int count = resolveInfos.size();
		if (count == 0) {
            return ;
        }
		ResolveInfo info = null;
		String pkgName;
		String className;
		String title;
		ComponentName componentName;
		ContentValues contentValues;
		Intent temp;
		for (int i = 0; i < count; i++) {
			info = resolveInfos.get(i);
			pkgName = info.activityInfo.packageName;
			className = info.activityInfo.name;
			title = info.activityInfo.loadLabel(packageManager).toString();
			if (context.getPackageName().equals(pkgName)) {
                continue;
            }
			componentName = new ComponentName(pkgName, className);
			contentValues = new ContentValues();
			temp = new Intent(Intent.ACTION_MAIN, null);
			temp.addCategory(Intent.CATEGORY_LAUNCHER);
            temp.setComponent(componentName);
            temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            contentValues.put("pkgname", pkgName);
            contentValues.put("intent", temp.toUri(0));
            contentValues.put("title", title);
            contentValues.put("itemType", 0);
            contentValues.put("spanX", 1);
            contentValues.put("spanY", 1);
            contentValues.put("isPreset", 0);
            contentValues.put("visible", 1);
            contentValues.put("icon", ItemInfo.compressIcon(
                    IconCache.getInstance(context).getComponentIcon(componentName, info)));
            // Dock membership is tested by package only, so every launcher activity of a listed
            // package enters the dock list. The cellX of 0 set here is replaced by the item's
            // level when the row is inserted.
            if (isInDock(pkgName, dockApps)) { 
            	contentValues.put("container", -200);
            	contentValues.put("cellX", 0);
            	contentValues.put("cellY", 0);
            	contentValues.put("visible", 1);
            	dbDockData.add(contentValues);
            } else {
            	contentValues.put("container", -100);
            	dbData.add(contentValues);
            }
		}
		
		// Sorts dock rows by ascending level; rows with no matching DockItem sort last.
		Collections.sort(dbDockData, new Comparator<ContentValues>() {

			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				DockItem item1 = findDockItem(lhs, dockApps);
				DockItem item2 = findDockItem(rhs, dockApps);
				if (item1 == null && item2 == null) {
					return 0;
				} else if (item1 == null && item2 != null) {
					return 1;
				} else if (item1 != null && item2 == null) {
					return -1;
				} else {
					return (item1.level > item2.level) ? 1
							: ((item1.level == item2.level) ? 0 : -1);
				}

			}
		});

		// Only the first workspaceColumns dock rows are inserted into the dock, each with cellX
		// equal to its level. The rest move to the workspace container and are placed with the
		// other apps. Example: with 4 columns and 6 dock rows, the four lowest levels stay in the
		// dock and two rows join the workspace list.
		int runCount = 0;
		for (ContentValues value : dbDockData) {
			if (runCount < LauncherSettings.workspaceColumns) {
				DockItem item = findDockItem(value, dockApps);
				value.put("cellX", item.level);
				runCount++;
				db.insert("launcher", null, value);
			} else {
				value.put("container", -100);
				dbData.add(value);
			}
		}

		// Orders workspace rows by title using the default locale's collation; String.valueOf
		// turns a missing title into the text "null".
		Collections.sort(dbData, new Comparator<ContentValues>() {

			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				String lhsName = String
						.valueOf(lhs.get("title"));
				String rhsName = String
						.valueOf(rhs.get("title"));
				Collator cmp = Collator.getInstance(Locale.getDefault());
				return cmp.compare(lhsName, rhsName);
			}
		});

		// Placement starts at cellY 3 on screen 0 and fills each row from left to right. When a
		// row is full, cellY advances; when cellY reaches workspaceRows, placement wraps to (0,0)
		// on the next screen. Example with 4 columns and 5 rows: apps 1–4 fill row 3, apps 5–8
		// fill row 4, and app 9 goes to screen 1 at (0,0).
		int currentCountX = 0;
		int currentCountY = 3;
		int currentScreen = 0;
		for (ContentValues value : dbData) {
			if (currentCountX >= LauncherSettings.workspaceColumns) {
				currentCountX = 0;
				currentCountY++;
				DebugLog.log("1 cellX == 0: cellY == " + currentCountY);
				if (currentCountY >= LauncherSettings.workspaceRows) {
					currentCountX = currentCountY = 0;
					currentScreen++;
				}
			} 
			value.put("screen", currentScreen);
			value.put("cellX", currentCountX);
			value.put("cellY", currentCountY);
			currentCountX++;
			db.insert("launcher", null, value);
		}
	}
	
	/**
	 * Matches a row to a DockItem by package. A DockItem with a non-empty className contained in
	 * the row's component class is returned at once; otherwise the last package match is returned.
	 * Returns null when nothing matches, and also when the intent can't be parsed or has no
	 * component, because the exception is caught.
	 */
	private static DockItem findDockItem(
			ContentValues appConetntValues,
			List<DockItem> listApps) {
		try {
			DockItem dockItem = null;
			String pkgName = String.valueOf(appConetntValues
					.get("pkgname"));
			Intent intent = Intent
					.parseUri(
							String.valueOf(appConetntValues
									.get("intent")), 0);
			ComponentName cn = intent.getComponent();
			String className = cn.getClassName();
			for (DockItem item : listApps) {
				if (pkgName.equals(item.packageName)) {
					if (!TextUtils.isEmpty(item.className) && className.contains(item.className)) {
						return item;
					}
					dockItem = item;
				}
			}
			return dockItem;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * True when any DockItem has this package name; class names are not compared.
	 */
	private static boolean isInDock(String pagName,
			List<DockItem> listDockApps) {
		for (DockItem item : listDockApps) {
			if (pagName.equals(item.packageName)) {
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Reads each item tag of the dockbar XML into a DockItem. Any exception, such as a missing
	 * level attribute, ends the reading, and the items added so far are kept.
	 */
	private void loadDockItems(List<DockItem> dockApps) {
		if (dockApps == null) {
			return;
		}
		final PackageManager packageManager = context.getPackageManager();
		try {
			XmlResourceParser parser = context.getResources().getXml(R.xml.default_dockbar);
			XmlUtils.beginDocument(parser, "dockbar");
			int depth = parser.getDepth();
			int type;
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser
					.getDepth() > depth)
					&& type != XmlPullParser.END_DOCUMENT) {

				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name;
				name = parser.getName();
				if ("item".equals(name)) {
					DockItem item = new DockItem();
					item.level = Integer.valueOf(parser.getAttributeValue(null,
							"level"));
					item.packageName = parser.getAttributeValue(null,
							"packageName");
					item.className = parser.getAttributeValue(null, "className");
					dockApps.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add a shortcut to dock or workspace.
	 */
	private static boolean insertShortcutItem(SQLiteDatabase db, ContentValues itemValues,
			String packageName, String className, String shortcutTitle, Intent intent) {
		// Stores the component as a launch intent carrying the new-task flags, and writes the row
		// as a preset 1x1 app entry. Returns true in every case.
		ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        itemValues.put("pkgname", packageName);
        itemValues.put("intent", intent.toUri(0));
        itemValues.put("title", shortcutTitle);
        itemValues.put("itemType", 0);
        itemValues.put("isPreset", 1);
        itemValues.put("spanX", 1);
        itemValues.put("spanY", 1);
        db.insert("launcher", null, itemValues);
        return true;
	}
	
	private static boolean insertMaskWidget(SQLiteDatabase db, ContentValues itemValues,
			String packageName, String className, String spanXStr, String spanYStr, int widgetid,
			String layout) {
		try {
			// spanX and spanY are stored as the raw attribute strings. appWidgetId takes the XML
			// widgetid and maskLayoutName the layout attribute. A RuntimeException is swallowed so
			// one bad tag doesn't stop seeding, and the method returns true in every case.
			itemValues.put("itemType", 5);
			itemValues.put("spanX", spanXStr);
			itemValues.put("spanY", spanYStr);
			itemValues.put("appWidgetId", widgetid);
			itemValues.put("maskLayoutName", layout);
			ComponentName cn = new ComponentName(packageName, className);
			Intent intent = new Intent();
			intent.setComponent(cn);
			itemValues.put("pkgname", cn.getPackageName());
			itemValues.put("intent", intent.toUri(0));
			db.insert("launcher", null, itemValues);
		} catch (RuntimeException e) {
		}
		return true;
	}
	
	/**
	 * Checks that the widget receiver exists, first under the given package name and then under
	 * its canonical name, before binding. A missing spanX or spanY becomes 0. Returns false when
	 * either name is null, when the receiver is found under neither name, or when binding reports
	 * failure.
	 */
	private boolean insertAppWidgetItem(SQLiteDatabase db, ContentValues itemValues,
			String packageName, String className, String spanXStr, String spanYStr,
			PackageManager packageManager) {
		boolean addwidgetsuccess = false;
		if (packageName != null && className != null) {
			ComponentName cn = new ComponentName(packageName, className);
			boolean hasPackage = true;
			try {
				packageManager.getReceiverInfo(cn, 0);
			} catch (Exception e) {
				String[] packages = packageManager
						.currentToCanonicalPackageNames(new String[] { packageName });
				cn = new ComponentName(packages[0], className);
				try {
					packageManager.getReceiverInfo(cn, 0);
				} catch (Exception e1) {
					hasPackage = false;
				}
			}
			if (hasPackage) {
				int spanX = 0;
				int spanY = 0;
				if (null != spanXStr)
					spanX = Integer.parseInt(spanXStr);
				if (null != spanYStr)
					spanY = Integer.parseInt(spanYStr);
				if (bindAppWidget(db, itemValues, cn, spanX, spanY)) {
					addwidgetsuccess = true;
				}
			}
		}
		return addwidgetsuccess;
	}
	
	/**
	 * Allocates a new widget id from the host and records it in an itemType 4 row, then binds that
	 * id to the provider. RuntimeExceptions are logged instead of thrown.
	 */
	private boolean bindAppWidget(SQLiteDatabase db, ContentValues itemValues,
			ComponentName cn, int spanX, int spanY) {
		boolean success = false;
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int allocatedAppWidgetId = -1;
		try {
			allocatedAppWidgetId = appWidgetHost.allocateAppWidgetId();
			itemValues.put("itemType", 4);
			itemValues.put("spanX", spanX);
			itemValues.put("spanY", spanY);
			itemValues.put("appWidgetId", allocatedAppWidgetId);
			Intent intent = new Intent();
			intent.setComponent(cn);
			itemValues.put("pkgname", cn.getPackageName());
			itemValues.put("intent", intent.toUri(0));
			db.insert("launcher", null, itemValues);
			success = true;
			appWidgetManager.bindAppWidgetId(allocatedAppWidgetId, cn);
		} catch (RuntimeException e) {
			DebugLog.e("LaucherDatabase",
					"Problem allocating appWidgetId");
		}
		return success;
	}
	
	/**
	 * Adds a folderapp entry as a 1x1 app row inside the folder whose id is in folderId, titled
	 * with the activity's label. On NameNotFoundException it retries with the canonical package
	 * name, but the row still records the package name it was given. Returns false when the
	 * activity is found under neither name.
	 */
	private boolean insertActivityItem(SQLiteDatabase db, ContentValues itemValues, String packageName,
			String className, PackageManager packageManager, Intent intent) {
		boolean success = true;
		try {
			ComponentName cn = new ComponentName(packageName, className);
			ActivityInfo info = packageManager.getActivityInfo(cn, 0);
			if (info != null) {
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				itemValues.put("pkgname", packageName);
				itemValues.put("intent", intent.toUri(0));
				itemValues.put("title", info.loadLabel(packageManager).toString());
				itemValues.put("itemType", 0);
				itemValues.put("spanX", 1);
				itemValues.put("spanY", 1);
				itemValues.put("container", folderId);
				db.insert("launcher", null, itemValues);
			} else {
				success = false;
			}
		} catch (NameNotFoundException e) {
			String[] packages = packageManager.currentToCanonicalPackageNames(new String[] { packageName });
			ComponentName componentName1 = new ComponentName(packages[0], className);
			try {
				ActivityInfo info1 = packageManager.getActivityInfo(componentName1, 0);
				if (info1 != null) {
					intent.setComponent(componentName1);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					itemValues.put("pkgname", packageName);
					itemValues.put("intent", intent.toUri(0));
					itemValues.put("title", info1.loadLabel(packageManager).toString());
					itemValues.put("itemType", 0);
					itemValues.put("spanX", 1);
					itemValues.put("spanY", 1);
					itemValues.put("container", folderId);
					db.insert("launcher", null, itemValues);
				} else {
					success = false;
				}
			} catch (NameNotFoundException e1) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * One dockbar entry. level sets its dock order and its cellX, and an empty className matches
	 * any activity of the package.
	 */
	final class DockItem {
		int level;
		String className;
		String packageName;
	}
}
