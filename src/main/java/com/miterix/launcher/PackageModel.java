/*
 * Keeps sorted lists of launchable activities and installed widget providers, and reports changes
 * to them to one listener. Setting the listener starts buildLists, which queries the package
 * manager and widget manager on background threads, sorts each list by locale-aware label, then
 * publishes it on the main thread. As a broadcast receiver, it applies package added and removed
 * broadcasts one package at a time through updateLists: new entries for the package are appended
 * and the list re-sorted, and removed entries are taken out, each with its own callback. The
 * lists, listener, managers and label cache are static fields, so every instance shares them.
 */
package com.miterix.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PackageModel extends BroadcastReceiver {
	/**
	 * Built once for the default locale and used by both comparators, so order follows that
	 * locale's rules rather than raw character codes.
	 */
	private static final Collator sCollator = Collator.getInstance();
	private static PackageManager mPackageManager;
	private static List<ResolveInfo> mApplicationList;
	/**
	 * A fresh map is assigned before each sort and handed to the comparator, which fills it with
	 * labels as it compares.
	 */
	private static HashMap<Object, CharSequence> mLabelCache;
	private static OnPackagesChangedListener onPackagesChangedListener = null;
	private static AppWidgetManager mAppWidgetManager;
	private static List<AppWidgetProviderInfo> mWidgetList;
	public static final String PACKAGES_REBUILT = "packages_finished";
	/**
	 * Bound to the main looper so that list fields are assigned, and listener callbacks run, on
	 * the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void setOnPackagesChangedListener(OnPackagesChangedListener l) {
		onPackagesChangedListener = l;
		// Setting a listener starts a full rebuild, so the lists stay null until the background
		// threads hand them over with the rebuilt callbacks.
		buildLists();
	}
	
	public interface OnPackagesChangedListener {
		public void onPackagesRebuilt();
		public void onWidgetsRebuilt();
		public void onPackageAdded(ResolveInfo info);
		public void onPackageRemoved(ResolveInfo info);
		public void onWidgetAdded(AppWidgetProviderInfo info);
		public void onWidgetRemoved(AppWidgetProviderInfo info);
	}
	
	/**
	 * Only captures the system managers; both lists stay null until a listener is set and the
	 * rebuild completes.
	 */
	public PackageModel(Context context) {
		mPackageManager = context.getPackageManager();
		mAppWidgetManager = AppWidgetManager.getInstance(context);
	}
	
	/**
	 * Null before onPackagesRebuilt; afterwards it is the same list object that updateLists
	 * appends to, re-sorts and removes from.
	 */
	public List<ResolveInfo> getApplications() {
		return mApplicationList;
	}
	
	public List<AppWidgetProviderInfo> getWidgets() {
		return mWidgetList;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored.
		if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || 
				action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			
			// A broadcast that comes before buildLists has handed over both lists is left to
			// that rebuild.
			if (mApplicationList != null && mWidgetList != null) {
				updateLists(intent);
			}
		}
	}

	private void updateLists(Intent intent) {
		String action = intent.getAction();
		// The data URI has the form "package:com.example.app", so the scheme-specific part is the
		// bare package name.
		String packageName = intent.getData().getEncodedSchemeSpecificPart();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
			// Get applications
			List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mainIntent, 0);
			final int appCount = apps.size();
			List<ResolveInfo> newApps = new ArrayList<ResolveInfo>();
			for (int i = 0; i < appCount; i++) {
				ResolveInfo ri = apps.get(i);
				if (ri.activityInfo.packageName.equals(packageName)) {
					newApps.add(ri);
				}
			}
			// Appended entries land at the end, so the full list is re-sorted with a new cache,
			// which reloads every label.
			mApplicationList.addAll(newApps);
			mLabelCache = new HashMap<Object, CharSequence>();
			Collections.sort(mApplicationList, new ShortcutAppNameComparator(mPackageManager, mLabelCache));
			// Callbacks come after the sort, so the listener sees the new items already in their
			// sorted positions.
			for (ResolveInfo info : newApps) {
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onPackageAdded(info);
					System.gc();
				}
			}
			// Get widgets
			List<AppWidgetProviderInfo> widgets = mAppWidgetManager.getInstalledProviders();
			final int widgetCount = widgets.size();
			List<AppWidgetProviderInfo> newWidgets = new ArrayList<AppWidgetProviderInfo>();
			for (int i = 0; i < widgetCount; i++) {
				AppWidgetProviderInfo widget = widgets.get(i);
				if (widget.provider.getPackageName().equals(packageName)) {
					newWidgets.add(widget);
				}
			}
			mWidgetList.addAll(newWidgets);
			mLabelCache = new HashMap<Object, CharSequence>();
			Collections.sort(mWidgetList, new ShortcutWidgetNameComparator(mLabelCache));
			for (AppWidgetProviderInfo info : newWidgets) {
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onWidgetAdded(info);
					System.gc();
				}
			}

		} else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			// Matches are gathered first and removed in a second loop, so the list is not changed
			// while it is walked by index.
			List<ResolveInfo> removeAppList = new ArrayList<ResolveInfo>();
			for (int i = 0; i < mApplicationList.size(); i++) {
				ResolveInfo info = mApplicationList.get(i);
				if (info.activityInfo.packageName.equals(packageName)) {
					removeAppList.add(info);
				}
			}
			// No re-sort is needed, since removing items keeps the remaining order.
			for (ResolveInfo info : removeAppList) {
				mApplicationList.remove(info);
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onPackageRemoved(info);
				}
			}
			List<AppWidgetProviderInfo> removeWidgetList = new ArrayList<AppWidgetProviderInfo>();
			for (int i = 0; i < mWidgetList.size(); i++) {
				AppWidgetProviderInfo info = mWidgetList.get(i);
				if (info.provider.getPackageName().equals(packageName)) {
					removeWidgetList.add(info);
				}
			}
			for (AppWidgetProviderInfo info : removeWidgetList) {
				mWidgetList.remove(info);
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onWidgetRemoved(info);
				}
			}
		}
		System.gc();
	}
	
	private void buildLists() {

		// Apps and widgets load on two separate threads. Each hands its sorted list and its rebuilt
		// callback to the main thread, so onPackagesRebuilt and onWidgetsRebuilt may arrive in
		// either order.
		new Thread(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Applications
				final List<ResolveInfo> list = mPackageManager.
					queryIntentActivities(mainIntent, 0);
				
				// The returned list is sorted in place on this worker thread before being handed
				// to the main thread.
				mLabelCache = new HashMap<Object, CharSequence>();
				
				Collections.sort(list, new ShortcutAppNameComparator(mPackageManager, mLabelCache));
				
				mMainHandler.post(new Runnable() {
					public void run() {
						// The list is assigned just before the callback, so a listener can read
						// getApplications from inside onPackagesRebuilt.
						mApplicationList = list;
						if (onPackagesChangedListener != null) {
							onPackagesChangedListener.onPackagesRebuilt();
						}
					}
				});
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				// Widgets
				mLabelCache = new HashMap<Object, CharSequence>();
				// Providers are sorted by their label field only.
				final List<AppWidgetProviderInfo> widgets = mAppWidgetManager.getInstalledProviders();
				
				Collections.sort(widgets, new ShortcutWidgetNameComparator(mLabelCache));
				mMainHandler.post(new Runnable() {
					public void run() {
						mWidgetList = widgets;
						if (onPackagesChangedListener != null) {
							onPackagesChangedListener.onWidgetsRebuilt();
						}
					}
				});
			}
		}).start();

	}
	
	/**
	 * Orders activities by their loaded labels, caching each label under the component's name, so
	 * a component is looked up through PackageManager at most once while one cache is in use.
	 */
	public static class ShortcutAppNameComparator implements Comparator<ResolveInfo> {
		private static HashMap<Object, CharSequence> mLabelCache;
		private static PackageManager mPackageManager;
	
		ShortcutAppNameComparator(PackageManager pm) {
			mPackageManager = pm;
			mLabelCache = new HashMap<Object, CharSequence>();
		}
		
		ShortcutAppNameComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
			mPackageManager = pm;
			mLabelCache = labelCache;
		}
		
		@Override
		public int compare(ResolveInfo a, ResolveInfo b) {
        	CharSequence labelA, labelB;
        	// Both keys come from package and class name, so the same component hits the same
        	// cache entry in every comparison.
        	ComponentName keyA = getComponentNameFromResolveInfo(a);
        	ComponentName keyB = getComponentNameFromResolveInfo(b);
        	
        	if (mLabelCache.containsKey(keyA)) {
        		labelA = mLabelCache.get(keyA);
        	} else {
        		labelA = a.loadLabel(mPackageManager).toString();
        		mLabelCache.put(keyA, labelA);
        	}
        	if (mLabelCache.containsKey(keyB)) {
        		labelB = mLabelCache.get(keyB);
        	} else {
        		labelB = b.loadLabel(mPackageManager).toString();
        		mLabelCache.put(keyB, labelB);
        	}
            return sCollator.compare(labelA, labelB);
        }
	}
	
	/**
	 * The cache key and the cached value are both the widget's label field, so the order is the
	 * collator's comparison of those labels.
	 */
	public static class ShortcutWidgetNameComparator implements Comparator<AppWidgetProviderInfo> {
		private static HashMap<Object, CharSequence> mLabelCache;
	
		ShortcutWidgetNameComparator() {
			mLabelCache = new HashMap<Object, CharSequence>();
		}
		
		ShortcutWidgetNameComparator(HashMap<Object, CharSequence> labelCache) {
			mLabelCache = labelCache;
		}
		
		@Override
		public int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
        	CharSequence labelA, labelB;
        	String keyA = a.label;
        	String keyB = b.label;
        	
        	if (mLabelCache.containsKey(keyA)) {
        		labelA = mLabelCache.get(keyA);
        	} else {
        		labelA = a.label;
        		mLabelCache.put(keyA, labelA);
        	}
        	if (mLabelCache.containsKey(keyB)) {
        		labelB = mLabelCache.get(keyB);
        	} else {
        		labelB = b.label;
        		mLabelCache.put(keyB, labelB);
        	}
            return sCollator.compare(labelA, labelB);
        }
	}
	
    /**
     * Uses activityInfo when present and falls back to serviceInfo; an activity "p.Main" in
     * package "p" gives ComponentName("p", "p.Main").
     */
    static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        if (info.activityInfo != null) {
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
    }

}
