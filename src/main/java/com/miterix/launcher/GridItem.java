/*
 * Holds one launcher entry of type application, shortcut or widget, with its label, its icon and
 * the data needed to launch it. Each constructor fills a different subset of fields. The bitmap
 * constructor builds a shortcut intent from its parts, the ActivityInfo one builds an explicit
 * shortcut intent, the ApplicationInfo and ResolveInfo ones record a package and activity name,
 * and the widget one keeps the provider info. Context and package manager are static, so every
 * constructor that takes a context replaces them for all items, and loadIcon reads them
 * afterwards.
 */
package com.miterix.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.util.Random;

/**This class holds the info for a Grid Item.*/
public class GridItem {
    public static final String ITEM_TYPE_FOLDER = "folder";
    public static final String ITEM_TYPE_APPLICATION = "application";
    public static final String ITEM_TYPE_SHORTCUT = "shortcut";
    public static final String ITEM_TYPE_WIDGET = "widget";
    public static final String ITEM_TYPE_FOLDERITEM = "folderitem";
    /**
     * Static and overwritten by each context-taking constructor; the bitmap constructor leaves it
     * as it was.
     */
    private static Context mContext;
    private static PackageManager mPackageManager;

    private String itemType;
    private CharSequence label;
    private Drawable icon;
    private long id;
    private String mPackageName;
    private String mName;
    private String mAction;
    private String mDataString;
    private Bundle mBundle;
    private String mimeType;
    private Intent intent;
    /**
     * One shared generator supplies a random id for each item built from a context.
     */
    private static Random mRnd = new Random();
    
    public Intent getIntent(){
    	return intent;
    }
    /**Constructor used for Intents (shortcuts)*/
    public GridItem(Bitmap bmp, String action, String packageName, String name, String dataString, Bundle bundle, String type, String label){
    	itemType = ITEM_TYPE_SHORTCUT;
    	icon = new BitmapDrawable(bmp);
    	mAction = action;
    	mPackageName = packageName;
    	mName = name;
    	mDataString = dataString;
    	mBundle = bundle;
    	mimeType = type;
    	this.label = label;
    	
    	// The intent starts as a bare action, and a data string replaces it with action plus
    	// parsed URI. Type, component and extras are applied after that replacement, so they are
    	// kept.
    	intent = new Intent(mAction);
    	if(mDataString!=null)intent = new Intent(mAction,Uri.parse(mDataString));
    	if(mimeType!=null)intent.setType(mimeType);
    	// The component is set only when a package name is given, with the name argument used as
    	// the class.
    	if(mPackageName!=null)intent.setComponent(new ComponentName(mPackageName,mName));
    	if(bundle!=null)intent.putExtras(bundle);
    }
    /**Constructor used for Intents*/
    public GridItem(Context con, ActivityInfo info,String label) {
        mContext = con;
        mPackageManager = mContext.getPackageManager();

        itemType = ITEM_TYPE_SHORTCUT;
        this.label = label;
        icon = info.loadIcon(mPackageManager);
        
        mPackageName = info.packageName;
        // Launching goes through this explicit ACTION_MAIN intent, which names the activity
        // directly.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(info.packageName, info.name);
        
        // mName gets the package's launcher activity if it has one. When there is none, or the
        // lookup throws NameNotFoundException, mName stays null.
        Intent launchIntent = mPackageManager.getLaunchIntentForPackage(mPackageName);
        if(launchIntent != null){
	        try {
	        	mName = mPackageManager.getActivityInfo(launchIntent.getComponent(),PackageManager.GET_META_DATA).name;
			} catch (PackageManager.NameNotFoundException e) {
				
			}
        }
        
        id = mRnd.nextLong();
    }
    /**Constructor used for Applications*/
    public GridItem(Context con, ApplicationInfo info) {
        mContext = con;
        mPackageManager = mContext.getPackageManager();

        itemType = ITEM_TYPE_APPLICATION;
        label = info.loadLabel(mPackageManager);
        icon = info.loadIcon(mPackageManager);
        
        mPackageName = info.packageName;
        
        // The package plus this launcher activity name form the component that the click handlers
        // start for application items.
        Intent launchIntent = mPackageManager.getLaunchIntentForPackage(mPackageName);
        if(launchIntent != null){
	        try {
	        	mName = mPackageManager.getActivityInfo(launchIntent.getComponent(),PackageManager.GET_META_DATA).name;
			} catch (PackageManager.NameNotFoundException e) {
				
			}
        }
        
        id = mRnd.nextLong();
    }

    public GridItem(Context con, ResolveInfo info) {
    	mContext = con;
    	mPackageManager = mContext.getPackageManager();
        // appInfo must be set before loadIcon runs, since the application branch there reads it.
        this.appInfo = info;

        itemType = ITEM_TYPE_APPLICATION;
        label = info.loadLabel(mPackageManager);
        
        this.mPackageName = info.activityInfo.packageName;
        // A null activity name is stored as an empty string.
        mName = (info.activityInfo.name != null) ? info.activityInfo.name :"";
                
        id = mRnd.nextLong();
        
        loadIcon();
    }

    public GridItem(Context con, AppWidgetProviderInfo info) {
    	mContext  = con;
    	mPackageManager = mContext.getPackageManager();
    	// widgetInfo must be set before loadIcon, which reads its icon and provider.
    	this.widgetInfo = info;

    	itemType = ITEM_TYPE_WIDGET;
    	label    =  info.label;
    	
        this.mPackageName = info.provider.getPackageName();
        
        id       = mRnd.nextLong();
        
        loadIcon();
    }

    /**
     * Picks the icon by type: application items load it from their ResolveInfo, and anything else
     * loads it from the widget provider's package resources. A widget whose icon id is 0, or a
     * lookup that returns null, falls back to the app's own launcher icon.
     */
    private void loadIcon() {
        icon = null;
        if (itemType.equals(ITEM_TYPE_APPLICATION))
            icon = appInfo.loadIcon(mPackageManager);
        else {
            if(widgetInfo.icon != 0)
                icon = mPackageManager.getDrawable(
                        widgetInfo.provider.getPackageName(),
                        widgetInfo.icon, null);
        }
        if (icon == null) icon = mContext.getResources().getDrawable(R.drawable.ic_launcher);
    }

    private ResolveInfo appInfo;
    private AppWidgetProviderInfo widgetInfo;
    private Uri mUri;
    
    public Drawable getIcon() { return icon; }
    public CharSequence getLabel() { return label; }
    public ResolveInfo getResolveInfo() { return appInfo; }
    public AppWidgetProviderInfo getAppWidgetProviderInfo() { return widgetInfo; }
    public String getItemType() { return itemType; }
    public String getPackageName(){return mPackageName;}
    public String getName(){return mName;}
    public void setUri(Uri uri){mUri = uri;}
    public Uri getUri() {return mUri;}
    public String getAction(){return mAction;}
    public String getMimeType(){return mimeType;}
    public String getDataString(){return mDataString;}
    public Bundle getExtras(){return mBundle;}
}
