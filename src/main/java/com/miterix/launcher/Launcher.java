/*
 * Home-screen activity that builds the workspace pager, a five-button dock, a tabbed panel of
 * application and widget pages, drag-and-drop wiring and a widget host. It also handles Home,
 * Back, screen-off broadcasts and results from the settings, widget and shortcut screens.
 * PackageModel callbacks fill and update static lists of GridItemView pages. Each page holds 16,
 * 20 or 24 GridItems depending on screen density, and the inner AppsPagerAdapter serves those
 * pages to the two ViewPagers. All fields are static, so onCreate and onConfigurationChanged both
 * re-find every view after setContentView and reattach the same adapters and drag controller.
 * Widget placement moves through startActivityForResult and the request codes handled in
 * onActivityResult.
 */
package com.miterix.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the PackageModel's listener in onAttachedToWindow, so the package and widget
 * callbacks below run whenever the model reports a change.
 */
public class Launcher extends Activity implements
		PackageModel.OnPackagesChangedListener {

	/**
	 * Replaced with a new instance on every onAttachedToWindow and registered there as a broadcast
	 * receiver. The rebuild callbacks read their application and widget lists from it.
	 */
	private static PackageModel mPackageModel = null;
	/**
	 * Both adapters are created only in onCreate; onConfigurationChanged hands the same instances
	 * to the re-inflated pagers, so the page lists survive a layout change.
	 */
	private static AppsPagerAdapter mAppsPagerAdapter;
	private static AppsPagerAdapter mWidgetsPagerAdapter;
	/**
	 * Point at views of the current layout and are reassigned after every setContentView.
	 */
	private static ViewPager mAppsPager;
	private static ViewPager mWidgetsPager;
	/**
	 * Rebuilt together with its actions and listener whenever the layout is inflated; onNewIntent
	 * dismisses it on Home.
	 */
	private static PopupMenu mPopupMenu;
	private static LinearLayout mApplicationsLayout;
	/**
	 * True while the all-apps panel is shown. It is set by the centre dock button and cleared only
	 * when the closing animation ends, so it stays true during that animation.
	 */
	private static boolean applicationsVisible;
	/**
	 * Created in onCreate and kept across configuration changes; onConfigurationChanged makes a
	 * new one only if this is null.
	 */
	private static DragController mDragController;
	private static WorkspaceViewPager mWorkspaceViewPager;
	/**
	 * Pages of application items in display order; null until onPackagesRebuilt runs, which the
	 * adapter reports as zero pages.
	 */
	private static ArrayList<GridItemView> mAppGridItemViewList;
	/**
	 * Pages of widget items, filled only when mSystemApplication is true.
	 */
	private static ArrayList<GridItemView> mWidgetGridItemViewList;
	private static Resources mResources;
	private static AppWidgetManager mAppWidgetManager;
	private static LauncherAppWidgetHost mAppWidgetHost;
	/**
	 * Density bucket from the display metrics, used to choose how many cells a page holds.
	 */
	private static int mDisplayDensity;
	private static DisplayMetrics mDisplayMetrics;
	private static FolderView mFolderView;
	private static ScreenOffReceiver mScreenOffReceiver;
	private static IndicatorView mIndicatorView;
	private static LinearLayout mHotseatBar;
	private static LinearLayout mHotseatPanel;
	/**
	 * The five dock buttons in screen order. Index 2 is the all-apps button (position 3); it loads
	 * no saved intent and has no reset or long-click handling.
	 */
	private static HotseatButton[] hotseats;
	/**
	 * Dock icon theme, parsed from the "dockbar_style" preference string; updateDockbarStyle
	 * handles values 1 to 8.
	 */
	private static int mDockbarStyle;
	private static WorkspaceOverview mWorkspaceOverview;
	/**
	 * Set from ApplicationInfo.FLAG_SYSTEM. It decides whether the widgets tab lists widget pages
	 * or shows a single page with a picker button.
	 */
	private static boolean mSystemApplication;
	/**
	 * Either HOME_ACTION_OVERVIEW or HOME_ACTION_DEFAULT, read from the "home_action" preference;
	 * onNewIntent compares it with equals.
	 */
	private static String mHomeAction;

	// popup menu action ids
	private static final int ACTION_WALLPAPER = 1;
	private static final int ACTION_MARKET = 2;
	private static final int ACTION_SYSTEM_SETTINGS = 3;
	private static final int ACTION_LAUNCHER_SETTINGS = 4;
	private static final int ACTION_MANAGE_APPS = 5;

	private static final String ACTION_PHONE = "phone";
	private static final String ACTION_CONTACTS = "contacts";
	private static final String ACTION_SMSMMS = "smsmms";
	private static final String ACTION_APPS = "allapps";
	private static final String ACTION_BROWSER = "browser";

	/**
	 * Values of the "home_action" preference. The overview toggle is the default when the key is
	 * unset.
	 */
	private static final String HOME_ACTION_OVERVIEW = "show_overview";
	private static final String HOME_ACTION_DEFAULT = "show_default";

	// Applications sort routine
	public static final Collator sCollator = Collator.getInstance();

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. The shortcut code
	 * is public, unlike the others.
	 */
	private static final int REQUEST_SETTINGS_CHANGED = 1;
	private static final int REQUEST_CREATE_APPWIDGET = 2;
	private static final int REQUEST_PICK_APPWIDGET = 3;
	public static final int REQUEST_INSTALL_SHORTCUT = 4;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, because every view field is taken
		// from it.
		this.setContentView(R.layout.launcher);

		mResources = this.getResources();

		// check app flags
		int app_flags = this.getApplicationContext().getApplicationInfo().flags;
		// Tests the FLAG_SYSTEM bit. Any nonzero result of the AND means the app is installed as a
		// system app.
		if ((app_flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			mSystemApplication = false;
		} else {
			mSystemApplication = true;
		}

		// get display metrics
		mDisplayMetrics = mResources.getDisplayMetrics();
		mDisplayDensity = mDisplayMetrics.densityDpi;

		// Read the settings
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// When a preference is missing, the second argument is returned, so a fresh install gets
		// the overview toggle and dock style 1.
		mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
		// Integer.valueOf throws NumberFormatException if the stored string is not a decimal
		// integer.
		mDockbarStyle = Integer.valueOf(myPref.getString(
				"dockbar_style", "1"));

		// Hotseats
		mHotseatPanel = (LinearLayout) findViewById(R.id.hotseatpanel);
		mIndicatorView = (IndicatorView) findViewById(R.id.page_indicator);
		mFolderView = (FolderView) findViewById(R.id.folderview);
		mFolderView.setLauncher(this);
		mHotseatBar = (LinearLayout) findViewById(R.id.hotseatbar);
		// The array must exist before loadHotseats fills it and before updateDockbarStyle reads
		// it.
		hotseats = new HotseatButton[5];
		loadHotseats();

		// find all apps view
		mApplicationsLayout = (LinearLayout) findViewById(R.id.allapps);
		// The panel starts hidden with the flag false. closeAllPanels then skips closeAppsPanel's
		// animation and only closes the window's panels.
		mApplicationsLayout.setVisibility(View.GONE);
		applicationsVisible = false;
		closeAllPanels();

		// WorkspaceViewPager
		mWorkspaceViewPager = (WorkspaceViewPager) findViewById(R.id.workspace);

		// Applications pager
		mAppsPagerAdapter = new AppsPagerAdapter(
				AppsPagerAdapter.ADAPTER_MODE_APPLICATIONS);
		// Each pager gets its adapter after the adapter exists; the adapter reads the static page
		// lists lazily, so empty lists are fine here.
		mAppsPager = (ViewPager) findViewById(R.id.apps_pager);
		mAppsPager.setAdapter(mAppsPagerAdapter);

		// Widgets pager
		mWidgetsPagerAdapter = new AppsPagerAdapter(
				AppsPagerAdapter.ADAPTER_MODE_WIDGETS);
		mWidgetsPager = (ViewPager) findViewById(R.id.widgets_pager);
		mWidgetsPager.setAdapter(mWidgetsPagerAdapter);

		// Tabview for application overview
		TabView tv = (TabView) findViewById(R.id.apps_tabview);
		// Tab 0 is the applications pager, so setCurrent(0) opens the panel on the app grid.
		tv.addTab(mAppsPager, "APPS");
		tv.addTab(mWidgetsPager, "WIDGETS");
		tv.setCurrent(0);

		// Drag Controller and DropTarget for Drag&Drop
		DragLayer dl = (DragLayer) findViewById(R.id.draglayer);
		// The drag layer does the scrolling and the workspace pager both scrolls pages and
		// receives moves during a drag. The same controller is then handed to the layer and the
		// pager.
		mDragController = new DragController(this);
		mDragController.setScrollView(dl);
		mDragController.setDragScroller(mWorkspaceViewPager);
		mDragController.setMoveTarget(mWorkspaceViewPager);
		dl.setDragController(mDragController);
		mWorkspaceViewPager.setDragController(mDragController);

		// AppWidgetHost
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		// The host is created with id 2048 and starts listening, so bound widgets receive updates.
		// onConfigurationChanged replaces it with a host that uses the same id.
		mAppWidgetHost = new LauncherAppWidgetHost(this, 2048);
		mAppWidgetHost.startListening();
		mWorkspaceViewPager.setAppWidgetHost(mAppWidgetHost);

		// Popup Menu Button
		mPopupMenu = new PopupMenu(this);
		mPopupMenu.addAction("Wallpaper", ACTION_WALLPAPER);
		mPopupMenu.addAction("Google Play", ACTION_MARKET);
		mPopupMenu.addAction("Manage apps", ACTION_MANAGE_APPS);
		mPopupMenu.addAction("Launcher Settings", ACTION_LAUNCHER_SETTINGS);
		mPopupMenu.addAction("System settings", ACTION_SYSTEM_SETTINGS);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int itemid) {
				switch (itemid) {
				case ACTION_WALLPAPER:
					setWallpaper();
					break;
				case ACTION_MANAGE_APPS:
					Intent appSettings = new Intent(
							android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
					startActivity(appSettings);
					break;
				case ACTION_MARKET:
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					// A market search with an empty query, which opens the store front.
					marketIntent.setData(Uri.parse("market://search?q="));
					startActivity(marketIntent);
					break;
				case ACTION_SYSTEM_SETTINGS:
					Intent settings = new Intent(
							android.provider.Settings.ACTION_SETTINGS);
					startActivity(settings);
					break;
				case ACTION_LAUNCHER_SETTINGS:
					showSettings();
					break;

				}
			}
		});
		// The tab view shows this menu; its clicks arrive in the listener above.
		tv.setPopupMenu(mPopupMenu);

		// Dockbar icon style
		updateDockbarStyle();

		// Workspace Overview
		mWorkspaceOverview = (WorkspaceOverview) findViewById(R.id.workspaceoverview);
		// The overview gets a reference to this activity so it can call back into it.
		mWorkspaceOverview.setLauncher(this);

	}

	/**
	 * Wires the five dock buttons by view id. Positions 1 to 5 match array indices 0 to 4. Each
	 * configurable button loads its saved intent, restyles the dock when reset, and opens an edit
	 * dialog on long click.
	 */
	private void loadHotseats() {

		// 1) phone
		hotseats[0] = (HotseatButton) findViewById(R.id.btn_phone);
		// The position identifies the button to loadFromDatabase and to mHotseatClickListener,
		// which treats position 3 as the all-apps button.
		hotseats[0].setPosition(1);
		hotseats[0].loadFromDatabase();
		hotseats[0]
				.setOnResetListener(new HotseatButton.OnResetListener() {

					// After a reset the button may be back on its default icon, so the current
					// dock style is reapplied.
					@Override
					public void onReset() {
						updateDockbarStyle();
					}
				});
		hotseats[0].setOnClickListener(mHotseatClickListener);
		hotseats[0].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				HotseatEditDialog dlg = new HotseatEditDialog(Launcher.this,
						hotseats[0]);
				// resolveActivityInfo returns null when no activity matches, and that null is
				// passed to the dialog unchanged.
				if (hotseats[0].getIntent() != null) {
					Intent intent = hotseats[0].getIntent();
					android.content.pm.ActivityInfo info = intent
							.resolveActivityInfo(getPackageManager(),
									PackageManager.GET_META_DATA);
					dlg.setApplication(info);
				}
				dlg.show();

				// Returning true consumes the long click, so no ordinary click follows it.
				return true;
			}
		});

		// 2) contacts
		hotseats[1] = (HotseatButton) findViewById(R.id.btn_contacts);
		hotseats[1].setPosition(2);
		hotseats[1].loadFromDatabase();
		hotseats[1]
				.setOnResetListener(new HotseatButton.OnResetListener() {

					@Override
					public void onReset() {
						updateDockbarStyle();
					}
				});
		hotseats[1].setOnClickListener(mHotseatClickListener);
		hotseats[1].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				HotseatEditDialog dlg = new HotseatEditDialog(Launcher.this,
						hotseats[1]);
				if (hotseats[1].getIntent() != null) {
					Intent intent = hotseats[1].getIntent();
					android.content.pm.ActivityInfo info = intent
							.resolveActivityInfo(getPackageManager(),
									PackageManager.GET_META_DATA);
					dlg.setApplication(info);
				}
				dlg.show();

				return true;
			}
		});

		// allapps
		hotseats[2] = (HotseatButton) findViewById(R.id.btn_allapps);
		hotseats[2].setPosition(3);
		hotseats[2].setOnClickListener(mHotseatClickListener);

		// sms/mms
		hotseats[3] = (HotseatButton) findViewById(R.id.btn_smsmms);
		hotseats[3].setPosition(4);
		hotseats[3].loadFromDatabase();
		hotseats[3]
				.setOnResetListener(new HotseatButton.OnResetListener() {

					@Override
					public void onReset() {
						updateDockbarStyle();
					}
				});
		hotseats[3].setOnClickListener(mHotseatClickListener);
		hotseats[3].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				HotseatEditDialog dlg = new HotseatEditDialog(Launcher.this,
						hotseats[3]);
				if (hotseats[3].getIntent() != null) {
					Intent intent = hotseats[3].getIntent();
					android.content.pm.ActivityInfo info = intent
							.resolveActivityInfo(getPackageManager(),
									PackageManager.GET_META_DATA);
					dlg.setApplication(info);
				}
				dlg.show();

				return true;
			}
		});

		// browser
		hotseats[4] = (HotseatButton) findViewById(R.id.btn_browser);
		hotseats[4].setPosition(5);
		hotseats[4].loadFromDatabase();
		hotseats[4]
				.setOnResetListener(new HotseatButton.OnResetListener() {

					@Override
					public void onReset() {
						updateDockbarStyle();
					}
				});
		hotseats[4].setOnClickListener(mHotseatClickListener);
		hotseats[4].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				HotseatEditDialog dlg = new HotseatEditDialog(Launcher.this,
						hotseats[4]);
				if (hotseats[4].getIntent() != null) {
					Intent intent = hotseats[4].getIntent();
					android.content.pm.ActivityInfo info = intent
							.resolveActivityInfo(getPackageManager(),
									PackageManager.GET_META_DATA);
					dlg.setApplication(info);
				}
				dlg.show();

				return true;
			}
		});
	}

	public void validateHotseats() {
		// Index 2 is skipped because the all-apps button has no stored intent to check. Called
		// after a package is removed.
		for (int i = 0; i < 5; i++) {
			if (i == 2)
				continue;
			hotseats[i].validateIntent();
		}
	}

	// button click on hotseats
	private final View.OnClickListener mHotseatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HotseatButton btn = (HotseatButton) v;
			if (btn.getIntent() != null) {
				Intent intent = btn.getIntent();
				PackageManager pm = getPackageManager();
				// Resolving first avoids the ActivityNotFoundException that startActivity throws
				// for an intent nothing handles.
				ResolveInfo info = pm.resolveActivity(intent, PackageManager.GET_META_DATA);
				if (info != null) {
					startActivity(btn.getIntent());
				} else {
					LauncherErrorDialog err = new LauncherErrorDialog(
							Launcher.this);
					err.show();
				}
			} else if (btn.getPosition() == 3 && applicationsVisible == false) {
				// Show the 'all applications' view
				mWorkspaceViewPager.closeFolders();
				mWorkspaceViewPager.setVisibility(View.GONE);
				View view = findViewById(R.id.apps_tabview);
				// Guards the cast; if the found view is not a TabView, the panel stays hidden and
				// the flag stays false.
				if (view instanceof TabView) {
					TabView tv = (TabView) view;
					tv.setCurrent(0);
					mApplicationsLayout.setVisibility(View.VISIBLE);
					applicationsVisible = true;
					Animation anim = AnimationUtils.loadAnimation(Launcher.this,
							R.anim.allapps_start);
					mApplicationsLayout.startAnimation(anim);
				}
			}

		}
	};

	/**
	 * Delegates to onBackPressed, so this also cancels a drag, hides the overview and closes the
	 * all-apps panel.
	 */
	public void closeFolders() {
		onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Replaces the whole view tree, so every view field below must be looked up again before
		// use.
		this.setContentView(R.layout.launcher);

		mResources = this.getResources();

		// get display metrics
		mDisplayMetrics = mResources.getDisplayMetrics();
		mDisplayDensity = mDisplayMetrics.densityDpi;

		// Read the settings
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
		mDockbarStyle = Integer.valueOf(myPref.getString(
				"dockbar_style", "1"));

		// Hotseats
		mHotseatPanel = (LinearLayout) findViewById(R.id.hotseatpanel);
		mIndicatorView = (IndicatorView) findViewById(R.id.page_indicator);
		mFolderView = (FolderView) findViewById(R.id.folderview);
		mFolderView.setLauncher(this);
		mHotseatBar = (LinearLayout) findViewById(R.id.hotseatbar);
		// A new array drops references to the previous layout's buttons; loadHotseats fills it
		// from the new views.
		hotseats = new HotseatButton[5];
		loadHotseats();

		// find all apps view
		mApplicationsLayout = (LinearLayout) findViewById(R.id.allapps);
		mApplicationsLayout.setVisibility(View.GONE);
		applicationsVisible = false;
		// Any open panel is closed against the new layout.
		closeAllPanels();

		mWorkspaceViewPager = (WorkspaceViewPager) findViewById(R.id.workspace);

		// Applications pager
		mAppsPager = (ViewPager) findViewById(R.id.apps_pager);
		// Reuses the adapters from onCreate. Their getItemPosition returns POSITION_NONE, so the
		// new pager fetches every page afresh.
		mAppsPager.setAdapter(mAppsPagerAdapter);

		// Widgets pager
		mWidgetsPager = (ViewPager) findViewById(R.id.widgets_pager);
		mWidgetsPager.setAdapter(mWidgetsPagerAdapter);

		// Tabview for application overview
		TabView tv = (TabView) findViewById(R.id.apps_tabview);
		tv.addTab(mAppsPager, "APPS");
		tv.addTab(mWidgetsPager, "WIDGETS");
		tv.setCurrent(0);

		// Drag Controller and DropTarget for Drag&Drop
		DragLayer dl = (DragLayer) findViewById(R.id.draglayer);
		// Recovers if the static controller was never created; it logs an error and makes a new
		// one.
		if (mDragController == null) {
			Log.e(this.getClass().toString(), "DC is null, create new one");
			mDragController = new DragController(this);
		}
		mDragController.setScrollView(dl);
		mDragController.setDragScroller(mWorkspaceViewPager);
		mDragController.setMoveTarget(mWorkspaceViewPager);
		dl.setDragController(mDragController);
		mWorkspaceViewPager.setDragController(mDragController);

		// AppWidgetHost; the host of the old layout stops listening first
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		mAppWidgetHost.stopListening();
		// The replacement host uses the same host id as in onCreate and is handed to the new
		// workspace pager.
		mAppWidgetHost = new LauncherAppWidgetHost(this, 2048);
		mAppWidgetHost.startListening();
		mWorkspaceViewPager.setAppWidgetHost(mAppWidgetHost);

		// Popup Menu Button
		mPopupMenu = new PopupMenu(this);
		mPopupMenu.addAction("Wallpaper", ACTION_WALLPAPER);
		mPopupMenu.addAction("Google Play", ACTION_MARKET);
		mPopupMenu.addAction("Manage apps", ACTION_MANAGE_APPS);
		mPopupMenu.addAction("Launcher Settings", ACTION_LAUNCHER_SETTINGS);
		mPopupMenu.addAction("System settings", ACTION_SYSTEM_SETTINGS);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int itemid) {
				switch (itemid) {
				case ACTION_WALLPAPER:
					setWallpaper();
					break;
				case ACTION_MANAGE_APPS:
					Intent appSettings = new Intent(
							android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
					startActivity(appSettings);
					break;
				case ACTION_MARKET:
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://search?q="));
					startActivity(marketIntent);
					break;
				case ACTION_SYSTEM_SETTINGS:
					Intent settings = new Intent(
							android.provider.Settings.ACTION_SETTINGS);
					startActivity(settings);
					break;
				case ACTION_LAUNCHER_SETTINGS:
					showSettings();
					break;

				}
			}
		});

		tv.setPopupMenu(mPopupMenu);

		// Update dockbar icon style
		updateDockbarStyle();

		// Workspace Overview
		mWorkspaceOverview = (WorkspaceOverview) findViewById(R.id.workspaceoverview);
		mWorkspaceOverview.setLauncher(this);

		// Only landscape and portrait are forwarded; any other orientation value leaves the
		// workspace pager untouched.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mWorkspaceViewPager.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWorkspaceViewPager.onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
		}
		// The receivers of the old layout are unregistered; onAttachedToWindow registers new ones
		// and creates a new PackageModel for the re-inflated layout.
		this.onDetachedFromWindow();
		this.onAttachedToWindow();
	}

	@Override
	public void onAttachedToWindow() {
		mScreenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, filter);

		// The field is static, so this assignment replaces the model for every user of the class.
		this.mPackageModel = new PackageModel(this);
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, and an IntentFilter with data but no
		// matching scheme would not receive them.
		filter1.addDataScheme("package");
		registerReceiver(mPackageModel, filter1);
		mPackageModel.setOnPackagesChangedListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		unregisterReceiver(mScreenOffReceiver);
		mScreenOffReceiver = null;
		unregisterReceiver(mPackageModel);
	}

	/**
	 * Handle the Intent associated to the 'Home' Key
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			closeAllPanels();

			// closes popupmenu
			if (mPopupMenu != null) {
				mPopupMenu.dismiss();
			}

			// Hide Softkeyboard
			View v = getWindow().peekDecorView();
			// peekDecorView returns null before the window has a decor view, and the token is null
			// when not attached, so both are checked.
			if (v != null && v.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			// abort drag
			if (mDragController != null) {
				mDragController.cancelDrag();
			}

			// check if launcher is currently shown
			boolean alreadyOnHome = ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			// The panel becomes GONE only when its closing animation ends. Pressing Home with the
			// panel open therefore just starts closing it and does not toggle the overview.
			if (alreadyOnHome && mApplicationsLayout.getVisibility() == View.GONE) {
				if (mHomeAction.equals(HOME_ACTION_OVERVIEW)) {
					// toggle workspace overview or default view

					if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
						mWorkspaceOverview.hide();
						mHotseatBar.setVisibility(View.VISIBLE);
						mWorkspaceViewPager.setVisibility(View.VISIBLE);
					} else {
						// The overview is told which screen is current before it takes the screens
						// and becomes visible, so it opens on that page.
						mWorkspaceOverview.setCurrentScreen(mWorkspaceViewPager
								.getCurrentScreen());
						mWorkspaceOverview.acquireScreens();
						mWorkspaceViewPager.setVisibility(View.GONE);
						mHotseatBar.setVisibility(View.GONE);
						mWorkspaceOverview.show();
					}
				} else {
					// In default mode, Home on the home screen returns the workspace to its
					// configured default page.
					mWorkspaceViewPager.setDefaultPage();
				}
			}
		}
	}

	public void setCurrentWorkspace(int page) {
		// Moves the workspace pager to the given page index.
		mWorkspaceViewPager.snapToPage(page);
	}

	/**
	 * Overrides onBackPressed() to close workspace overview
	 */
	@Override
	public void onBackPressed() {

		if (mDragController != null) {
			mDragController.cancelDrag();
		}

		// close workspace overview
		if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
			// Hiding the overview also restores the dock bar and workspace that were hidden when
			// it was shown.
			mWorkspaceOverview.hide();
			mHotseatBar.setVisibility(View.VISIBLE);
			mWorkspaceViewPager.setVisibility(View.VISIBLE);
		}

		// hide folders if visible
		mWorkspaceViewPager.closeFolders();

		// hide application panel
		if (applicationsVisible) {
			closeAppsPanel();
		}
	}

	/**
	 * The workspace is shown at once and the closing animation starts. The panel is set to GONE
	 * and the flag cleared only in onAnimationEnd.
	 */
	public void closeAppsPanel() {
		if (applicationsVisible) {

			mWorkspaceViewPager.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.allapps_stop);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					mApplicationsLayout.setVisibility(View.GONE);
					applicationsVisible = false;
					// The apps pager is reset to its first page so the next opening starts there.
					mAppsPager.setCurrentItem(0);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			mApplicationsLayout.startAnimation(anim);
		}
	}

	/**
	 * Closes the all-apps panel and any window panels, such as an open options menu.
	 */
	private void closeAllPanels() {
		// Tab Pagers
		closeAppsPanel();

		// System UI
		getWindow().closeAllPanels();
	}

	/**
	 * Repacks every application item. It collects the items from all pages, empties the pages,
	 * sorts by label, refills the existing pages in order, and removes pages left empty. The items
	 * came from these pages, and callers add a page before adding to a full one, so the refill
	 * does not run past the end of the list.
	 */
	private void updateAppPager() {
		// Cells per page: 20 at DENSITY_HIGH, 24 at DENSITY_XHIGH, 16 for any other density.
		int numCells = 16;
		if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			numCells = 20;
		} else if (mDisplayDensity == DisplayMetrics.DENSITY_XHIGH) {
			numCells = 24;
		}
		List<GridItem> apps = new ArrayList<GridItem>();

		for (GridItemView view : mAppGridItemViewList) {
			apps.addAll(view.getItems());
			view.removeItems();
		}

		// sort by name
		Collections.sort(apps, new NameComparator());

		ArrayList<GridItem> items = null;
		int gridIndex = 0;
		// Example at 16 cells with 17 items: items 0 to 15 fill page 0, item 16 is the last one
		// and goes alone to page 1, and gridIndex ends at 2.
		for (int i = 0; i < apps.size(); i++) {

			if (items == null) {
				items = new ArrayList<GridItem>();
			}

			GridItem item = apps.get(i);
			items.add(item);

			// A page is handed over when it is full or when the last item is reached.
			if (items.size() == numCells || i == apps.size() - 1) {
				GridItemView view = mAppGridItemViewList.get(gridIndex);
				view.addItems(items);
				items = null;
				gridIndex++;
			}
		}
		// Pages left empty by the repack are dropped.
		while (mAppGridItemViewList.size() > gridIndex) {
			mAppGridItemViewList.remove(gridIndex);
		}
	}

	/**
	 * Same repack as updateAppPager for widget pages, done only for a system app. Only
	 * DENSITY_HIGH changes the count here, so extra-high density uses 16 cells.
	 */
	private void updateWidgetPager() {
		if (mSystemApplication) {
			int numCells = 16;
			if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
				numCells = 20;
			}
			List<GridItem> widgets = new ArrayList<GridItem>();

			for (GridItemView view : mWidgetGridItemViewList) {
				widgets.addAll(view.getItems());
				view.removeItems();
			}

			// sort by name
			Collections.sort(widgets, new NameComparator());

			ArrayList<GridItem> items = null;
			int gridIndex = 0;
			for (int i = 0; i < widgets.size(); i++) {

				if (items == null) {
					items = new ArrayList<GridItem>();
				}

				GridItem item = widgets.get(i);
				items.add(item);

				// A page is handed over when it is full or when the last widget is reached.
				if (items.size() == numCells || i == widgets.size() - 1) {
					GridItemView view = mWidgetGridItemViewList.get(gridIndex);
					view.addItems(items);
					items = null;
					gridIndex++;
				}
			}
			// Pages left empty by the repack are dropped.
			while (mWidgetGridItemViewList.size() > gridIndex) {
				mWidgetGridItemViewList.remove(gridIndex);
			}
		}
	}

	@Override
	public void onPackageAdded(ResolveInfo info) {

		int numCells = 16;
		if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			numCells = 20;
		} else if (mDisplayDensity == DisplayMetrics.DENSITY_XHIGH) {
			numCells = 24;
		}

		GridItemView view;

		// check if last view is full, otherwise create new view
		if (mAppGridItemViewList.size() > 0) {
			view = mAppGridItemViewList.get(mAppGridItemViewList.size() - 1);
			// Only an exactly full page starts a new one. Example at 20 cells: a last page with 20
			// items gets a fresh page, and one with 19 takes the new item.
			if (view.getItems().size() == numCells) {
				view = new GridItemView(Launcher.this, null);
				mAppGridItemViewList.add(view);
				view.setDragController(mDragController);
				view.setLauncher(this);
			}
		} else {
			view = new GridItemView(Launcher.this, null);
			view.setDragController(mDragController);
			view.setLauncher(this);
			mAppGridItemViewList.add(view);
		}

		// add item
		GridItem item = new GridItem(this, info);
		// The item sits at the end of a page only until the repack below sorts it by name.
		view.addItem(item);

		// remap all items
		updateAppPager();

		// notify pager adapter
		mAppsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPackageRemoved(ResolveInfo info) {

		// iterate through all gridItemViews
		for (int i = 0; i < mAppGridItemViewList.size(); i++) {

			GridItemView view = mAppGridItemViewList.get(i);
			List<GridItem> items = view.getItems();
			ArrayList<GridItem> toRemove = new ArrayList<GridItem>();

			for (GridItem item : items) {
				// Matching is by package name alone, so any activity of that package on the page
				// matches.
				if (item.getResolveInfo().activityInfo.packageName
						.equals(info.activityInfo.packageName)) {
					toRemove.add(item);
					break;
				}
			}

			for (GridItem item : toRemove) {
				view.removeItem(item);
			}

			// A page emptied by the removal is taken out of the list before the repack.
			if (view.getItems().size() == 0) {
				mAppGridItemViewList.remove(view);
			}

			toRemove.clear();

		}

		updateAppPager();

		// notify pager adapter
		mAppsPagerAdapter.notifyDataSetChanged();

		// notify workspace pager
		mWorkspaceViewPager.notifyPackageRemoved(info);
		// Dock buttons whose saved intent belonged to the removed package are checked again.
		validateHotseats();
	}

	@Override
	public void onPackagesRebuilt() {
		mAppGridItemViewList = new ArrayList<GridItemView>();
		int numCells = 16;
		if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			numCells = 20;
		} else if (mDisplayDensity == DisplayMetrics.DENSITY_XHIGH) {
			numCells = 24; 
		}

		// iterate through all applications
		List<ResolveInfo> apps = mPackageModel.getApplications();
		ArrayList<GridItem> items = null;
		for (int i = 0; i < apps.size(); i++) {

			if (items == null) {
				items = new ArrayList<GridItem>();
			}

			GridItem item = new GridItem(this, apps.get(i));
			items.add(item);

			// Example at 20 cells with 41 apps: pages of 20, 20 and 1 are created; with 0 apps no
			// page is created.
			if (items.size() == numCells || i == apps.size() - 1) {
				GridItemView view = new GridItemView(this, null);
				view.addItems(items);
				view.setDragController(mDragController);
				view.setLauncher(this);
				mAppGridItemViewList.add(view);
				items = null;
			}
		}

		mAppsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onWidgetAdded(AppWidgetProviderInfo info) {
		if (mSystemApplication) {
			int numCells = 16;
			if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
				numCells = 20;
			}

			GridItemView view;
			if (mWidgetGridItemViewList.size() > 0) {
				view = mWidgetGridItemViewList.get(mWidgetGridItemViewList
						.size() - 1);
				if (view.getItems().size() == numCells) {
					view = new GridItemView(Launcher.this, null);
					view.setDragController(mDragController);
					view.setLauncher(this);
					mWidgetGridItemViewList.add(view);
				}
			} else {
				view = new GridItemView(Launcher.this, null);
				view.setDragController(mDragController);
				view.setLauncher(this);
				mWidgetGridItemViewList.add(view);
			}

			// add widget
			GridItem item = new GridItem(this, info);
			view.addItem(item);

			// remap all items
			updateWidgetPager();

			// notify pager adapter
			mWidgetsPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onWidgetRemoved(AppWidgetProviderInfo info) {

		if (mSystemApplication) {
			// iterate through all gridItemViews, from the last, so a dropped page skips none
			for (int i = mWidgetGridItemViewList.size() - 1; i >= 0; i--) {

				GridItemView view = mWidgetGridItemViewList.get(i);
				List<GridItem> items = view.getItems();
				ArrayList<GridItem> toRemove = new ArrayList<GridItem>();

				for (GridItem item : items) {
					// Widgets are matched by the package of their provider component, so all
					// widgets of that package are collected.
					if (item.getAppWidgetProviderInfo().provider
							.getPackageName().equals(
									info.provider.getPackageName())) {
						toRemove.add(item);
					}
				}

				for (GridItem item : toRemove) {
					view.removeItem(item);
				}

				if (view.getItems().size() == 0) {
					mWidgetGridItemViewList.remove(view);
				}

				toRemove.clear();

			}

			updateWidgetPager();

			// notify pager adapter
			mWidgetsPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onWidgetsRebuilt() {
		if (!mSystemApplication) {
			return;
		}
		// Widget pages are views, so they are built and handed to the pager on the main thread.
		Thread widgetsLoader = new Thread() {

			public void run() {
				// The list is replaced rather than cleared, so the adapter sees only the new pages
				// from here on.
				mWidgetGridItemViewList = new ArrayList<GridItemView>();
				int numCells = 16;
				if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
					numCells = 20;
				}

				// iterate through all widgets
				List<AppWidgetProviderInfo> widgets = mPackageModel
						.getWidgets();
				ArrayList<GridItem> items = null;
				for (int i = 0; i < widgets.size(); i++) {

					if (items == null) {
						items = new ArrayList<GridItem>();
					}

					GridItem item = new GridItem(Launcher.this, widgets.get(i));
					items.add(item);

					if (items.size() == numCells || i == widgets.size() - 1) {
						GridItemView view = new GridItemView(Launcher.this,
								null);
						view.addItems(items);
						mWidgetGridItemViewList.add(view);
						view.setDragController(mDragController);
						view.setLauncher(Launcher.this);
						items = null;
					}
				}

				mWidgetsPagerAdapter.notifyDataSetChanged();

			}

		};

		// The Thread is used only as a Runnable and start is never called. runOnUiThread runs it
		// directly when already on the main thread, and otherwise posts it there.
		runOnUiThread(widgetsLoader);

	}

	/**
	 * Returns the currently viewed workspace
	 */
	public WorkspaceView getCurrentWorkspace() {
		// Delegates to the workspace pager; callers below treat a null result as having no page to
		// add to.
		return mWorkspaceViewPager.getCurrentWorkspace();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		if (mWorkspaceOverview.getVisibility() != View.VISIBLE
				&& applicationsVisible != true) {
			return super.onMenuOpened(featureId, menu);
		}

		return false;
	}

	/**
	 * Menu Handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaper();
			return true;
		case R.id.settings:
			showSettings();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu items come from R.menu.mainmenu and are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	private void setWallpaper() {
		// Wraps the wallpaper intent in a chooser, so the user picks which wallpaper app handles
		// it.
		Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent intent = Intent.createChooser(pickWallpaper,
				getString(R.string.set_wallpaper));
		startActivity(intent);
	}

	private void showSettings() {
		Intent settings = new Intent();
		settings.setClass(this, SettingsActivity.class);
		// The result comes back as REQUEST_SETTINGS_CHANGED, which onActivityResult passes to
		// handleSettingsChange.
		startActivityForResult(settings, REQUEST_SETTINGS_CHANGED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// ok?
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CREATE_APPWIDGET:
				completeAddApplicationWidget(data);
				break;
			case REQUEST_PICK_APPWIDGET:
				pickApplicationWidget(data);
				break;
			case REQUEST_SETTINGS_CHANGED:
				handleSettingsChange(data);
				break;
			case REQUEST_INSTALL_SHORTCUT:
				installShortcut(data);
				break;
			default:
				Log.e(this.getClass().toString(), "Action not implemented "
						+ requestCode);
				break;
			}
		} else if (data != null && (requestCode == REQUEST_PICK_APPWIDGET
				|| requestCode == REQUEST_CREATE_APPWIDGET)) {
			// A picker or configuration left without a widget gives its allocated id back.
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			// -1 is the default passed to getIntExtra, meaning the result carried no widget id.
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}

	}

	/**
	 * Adds a shortcut from a shortcut-creation result to cell 0,0 of the current workspace. The
	 * icon comes from the bitmap extra, or else from the named icon resource in the shortcut's
	 * package. When neither yields a bitmap, only the log line runs and nothing is added.
	 */
	private void installShortcut(Intent data) {

		// Load intent
		Intent intent = data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (intent != null) {

			// Without a current workspace the result is ignored.
			WorkspaceView wsv = mWorkspaceViewPager.getCurrentWorkspace();
			if (wsv != null) {
				String action = intent.getAction();
				String dataString = intent.getDataString();
				String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				String type = intent.getType();

				// Load Bitmap
				Bitmap image = data
						.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

				// no Bitmap found? try shortcut resource
				if (image == null) {
					Intent.ShortcutIconResource icon = data
							.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (icon != null) {
						try {
							Resources resources = getPackageManager()
									.getResourcesForApplication(
											icon.packageName);
							// getIdentifier returns 0 when no resource has that name, so decoding
							// is skipped in that case.
							final int id = resources.getIdentifier(
									icon.resourceName, null, icon.packageName);
							if (id != 0) {
								image = BitmapFactory.decodeResource(resources,
										id);
							}
						} catch (PackageManager.NameNotFoundException e) {
							// Problems with app resources
						}
					}
				}

				// no Bitmap found? ok, we are out of luck
				if (image == null) {
					Log.e(this.getClass().toString(),
							"no icon for shortcut " + label + " found, using default icon.");
				} else {

					String packageName = null;
					String name = null;
					// For an implicit intent the component is null, and the item gets null package
					// and class names.
					if (intent.getComponent() != null) {
						packageName = intent.getComponent().getPackageName();
						name = intent.getComponent().getClassName();
					}
					Bundle extras = intent.getExtras();

					GridItem item = new GridItem(image, action, packageName,
							name, dataString, extras, type, label);

					// add shortcut to first location
					wsv.addShortcutItem(0, 0, item);

				}

			}
		}

	}

	/**
	 * Handles the widget picker result. A widget with a configuration activity is sent there under
	 * the same id, and its success returns as REQUEST_CREATE_APPWIDGET. Otherwise the picker's
	 * result intent, which carries the id, completes the placement directly.
	 */
	private void pickApplicationWidget(Intent intent) {

		if (intent != null) {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {

				AppWidgetProviderInfo info = mAppWidgetManager
						.getAppWidgetInfo(appWidgetId);
				// getAppWidgetInfo returns null for an id with no bound provider; that case is
				// only logged.
				if (info != null) {
					if (info.configure != null) {

						Intent configIntent = new Intent(
								AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
						configIntent.setComponent(info.configure);
						configIntent.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

						startActivityForResult(configIntent,
								REQUEST_CREATE_APPWIDGET);

					} else {
						completeAddApplicationWidget(intent);
					}

				} else {
					Log.e(this.getClass().toString(), "No widget found for #"
							+ appWidgetId);
				}
			}
		}
	}

	/**
	 * Allocates a widget id from the host and binds it to the provider. bindAppWidgetId needs the
	 * BIND_APPWIDGET permission, which the platform grants only to privileged apps. The widget is
	 * then configured or placed at once.
	 */
	public void addApplicationWidget(AppWidgetProviderInfo info) {

		// allocate app widget id
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		mAppWidgetManager.bindAppWidgetId(appWidgetId, info.provider);

		if (info.configure != null) {
			// need configuration, call when finished
			Intent intent = new Intent(
					AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(info.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} else {
			// no configuration needed, call onActivityResult directly
			Intent data = new Intent();
			data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The synthetic result intent carries only the id, so completeAddApplicationWidget
			// runs at once through onActivityResult.
			onActivityResult(REQUEST_CREATE_APPWIDGET, RESULT_OK, data);
		}

	}

	/**
	 * Looks up the provider for the returned id and places the widget at cell 0,0 of the current
	 * workspace.
	 */
	private void completeAddApplicationWidget(Intent data) {
		int appWidgetId = data
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

		WorkspaceView wsv = mWorkspaceViewPager.getCurrentWorkspace();
		wsv.addApplicationWidget(info, null, appWidgetId, true, 0, 0, null);

	}

	/**
	 * Re-reads every launcher preference after the settings screen returns, applies the workspace
	 * options, then restyles the dock. The data intent is not read.
	 */
	private void handleSettingsChange(Intent data) {

		// Read all settings
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean displayTextBackground = myPref.getBoolean(
				"enable_text_background", true);
		boolean scrollWallpaper = myPref.getBoolean(
				"enable_wallpaper_scroll", true);
		boolean showIndicators = myPref.getBoolean(
				"enable_workspace_indicator", true);
		// The defaults are three workspaces with the first as default. Like the other numeric
		// settings, they are stored as strings and parsed with Integer.valueOf.
		int numWorkspaces = Integer.valueOf(myPref.getString(
				"num_workspaces", "3"));
		int defaultWorkspace = Integer.valueOf(myPref.getString(
				"default_workspace", "1"));
		mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
		mDockbarStyle = Integer.valueOf(myPref.getString(
				"dockbar_style", "1"));

		// workspace config
		mWorkspaceViewPager.updateWorkspaceIcons(displayTextBackground);
		mWorkspaceViewPager.setScrollWallpaper(scrollWallpaper);
		mWorkspaceViewPager.setShowIndicator(showIndicators);
		mWorkspaceViewPager.updateNumWorkspaces(numWorkspaces);
		mWorkspaceViewPager.setDefaultWorkspace(defaultWorkspace);

		updateDockbarStyle();

	}

	/**
	 * The indicator gets the style number first, whatever its value. The switch then picks a
	 * themed icon set, which is applied only to buttons still showing their default icon, so icons
	 * the user chose are kept. A value outside 1 to 8 changes no icons.
	 */
	private void updateDockbarStyle() {
		mIndicatorView.setIndicatorStyle(mDockbarStyle);
		switch (mDockbarStyle) {
		case 1:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts);
			}
			// The all-apps button has no isDefault check and always gets the style's all-apps
			// icon; the null check covers an array not yet filled.
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 2:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_purple);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_purple);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_purple);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_purple);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 3:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_blue);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_blue);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_blue);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_blue);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 4:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_green);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_green);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_green);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_green);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 5:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_red);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_red);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_red);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_red);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 6:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_cyan);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_cyan);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_cyan);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_cyan);
			}
			mHotseatPanel
					.setBackgroundResource(R.drawable.hotseat_bg_panel);
			break;
		case 7:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_sense);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_sense);
			}
			if (hotseats[2] != null) {
				hotseats[2].setImageResource(R.drawable.ic_allapps);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_sense);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_sense);
			}
			// Style 7 also swaps the dock panel background; every other style uses
			// hotseat_bg_panel.
			mHotseatPanel.setBackgroundResource(
					R.drawable.hotseat_bg_panel_sense);
			break;
		case 8:
			if (hotseats[0].isDefault()) {
				hotseats[0].setImageResource(R.drawable.ic_launcher_phone_miui);
			}
			if (hotseats[1].isDefault()) {
				hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_miui);
			}
			if (hotseats[2] != null) {
				// Style 8 is the only one with its own all-apps icon.
				hotseats[2].setImageResource(R.drawable.ic_allapps_miui);
			}
			if (hotseats[3].isDefault()) {
				hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_miui);
			}
			if (hotseats[4].isDefault()) {
				hotseats[4].setImageResource(R.drawable.ic_launcher_browser_miui);
			}
			mHotseatPanel.setBackgroundResource(
					R.drawable.hotseat_bg_panel);
			break;

		}
	}

	/**
	 * ViewPager adapter for tab views
	 */
	private class AppsPagerAdapter extends PagerAdapter {

		public static final int ADAPTER_MODE_APPLICATIONS = 1;
		public static final int ADAPTER_MODE_WIDGETS = 2;
		private int mAdapterMode;

		public AppsPagerAdapter(int mode) {
			mAdapterMode = mode;
		}

		@Override
		public int getCount() {
			int ret = 0;

			if (mAdapterMode == ADAPTER_MODE_APPLICATIONS) {
				if (mAppGridItemViewList != null) {
					ret = mAppGridItemViewList.size();
				}
			} else if (mSystemApplication
					&& mAdapterMode == ADAPTER_MODE_WIDGETS) {
				if (mWidgetGridItemViewList != null) {
					ret = mWidgetGridItemViewList.size();
				}
			} else if (!mSystemApplication
					&& mAdapterMode == ADAPTER_MODE_WIDGETS) {
				ret = 1;
			}

			return ret;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;

			if (mAdapterMode == ADAPTER_MODE_APPLICATIONS) {

				if (mAppGridItemViewList != null
						&& mAppGridItemViewList.size() > 0) {
					view = mAppGridItemViewList.get(position);
					// addView throws IllegalStateException for a view that already has a parent,
					// so an attached page is only returned.
					if (view.getParent() == null) {
						((ViewPager) collection).addView(view, 0);
					}
				}
			} else if (mSystemApplication) {
				if (mWidgetGridItemViewList != null
						&& mWidgetGridItemViewList.size() > 0) {
					view = mWidgetGridItemViewList.get(position);
					if (view.getParent() == null) {
						((ViewPager) collection).addView(view, 0);
					}
				}
			} else {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.widgets_replace, null);
				((ViewPager) collection).addView(view, 0);

				Button button = (Button) view.findViewById(R.id.widgetbutton);
				button.setClickable(true);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The id is allocated before picking. The result reaches
						// pickApplicationWidget, and on a cancelled pick onActivityResult gives
						// the id back.
						int nextId = mAppWidgetHost.allocateAppWidgetId();
						Intent pickIntent = new Intent(
								AppWidgetManager.ACTION_APPWIDGET_PICK);
						pickIntent.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, nextId);
						// The panel is closed before the picker starts, so the new widget appears
						// on a visible workspace.
						closeAppsPanel();
						startActivityForResult(pickIntent,
								REQUEST_PICK_APPWIDGET);
					}
				});

			}
			return view;

		}

		/**
		 * Page views are replaced wholesale (onPackagesRebuilt, a new pager after a turn), so the
		 * pager drops the pages it holds and asks for them again.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			// Only detaches the page from the pager; the view stays in its static list and is
			// re-added by instantiateItem.
			GridItemView view = (GridItemView) object;
			((ViewPager) collection).removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity, since instantiateItem returns the page view itself as
			// the key.
			boolean b = false;
			if (mSystemApplication) {
				b = (view == ((GridItemView) object));
			} else {
				b = (view == ((View) object));
			}
			return b;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * Returning null means the pager saves no adapter state and restoreState receives nothing
		 * to apply.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * Orders items by label with the shared Collator. The cache maps each label to itself, so a
	 * hit returns the same value that getLabel gave. A new comparator, and so a new cache, is
	 * created for each sort.
	 */
	public static class NameComparator implements Comparator<GridItem> {
		private HashMap<Object, CharSequence> mLabelCache;

		NameComparator() {
			mLabelCache = new HashMap<Object, CharSequence>();
		}

		public final int compare(GridItem a, GridItem b) {
			CharSequence labelA, labelB;
			if (mLabelCache.containsKey(a.getLabel())) {
				labelA = mLabelCache.get(a.getLabel());
			} else {
				labelA = a.getLabel();
				mLabelCache.put(a.getLabel(), labelA);
			}
			if (mLabelCache.containsKey(b.getLabel())) {
				labelB = mLabelCache.get(b.getLabel());
			} else {
				labelB = b.getLabel();
				mLabelCache.put(b.getLabel(), labelB);
			}
			// Collator.compare casts both arguments to String, so labels must be String instances
			// at run time.
			return sCollator.compare(labelA, labelB);
		}
	}

	/**
	 * When the screen turns off it closes folders, panels and the overview, so the launcher shows
	 * the plain workspace and dock after the screen comes back on.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_SCREEN_OFF is registered for this receiver in onAttachedToWindow; the
			// check ignores any other action.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mWorkspaceViewPager.closeFolders();
				closeAllPanels();
				if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
					mWorkspaceOverview.hide();
					mHotseatBar.setVisibility(View.VISIBLE);
					mWorkspaceViewPager.setVisibility(View.VISIBLE);
				}
			}
		}

	}

}
