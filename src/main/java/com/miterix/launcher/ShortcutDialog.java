/*
 * Shows an untitled, 250dp-wide dialog that lists every activity able to answer
 * ACTION_CREATE_SHORTCUT, sorted by label with the default-locale collator. The constructor
 * queries the package manager, wraps each match in a ShortcutType holding its label, icon, package
 * and class name, sorts the list and binds it through ShortcutListAdapter. Each row carries its
 * ShortcutType as its tag. A tap reads that tag, starts the chosen activity for a result through
 * the Launcher context under REQUEST_INSTALL_SHORTCUT, and then dismisses the dialog.
 */
package com.miterix.launcher;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShortcutDialog extends Dialog {

	/**
	 * Static, so each new dialog overwrites it for every instance. The click handler casts it to
	 * Launcher, so the dialog must be built with a Launcher context or a tap throws
	 * ClassCastException.
	 */
	private static Context mContext;
	private static Resources mResources;
	private static DisplayMetrics mDisplayMetrics;
	private ArrayList<ShortcutType> mShortcuts;

	public ShortcutDialog(Context context) {
		super(context);

		// Set the context variable
		mContext = context;

		// The dialog box will have no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come after requestWindowFeature, which the platform rejects once content has been
		// set. The list looked up below comes from this layout.
		setContentView(R.layout.shortcut_dialog);

		// Obtain and handle to the Resource data and display information
		mResources = mContext.getResources();
		mDisplayMetrics = mResources.getDisplayMetrics();

		// Set the background for the dialog
		Window window = getWindow();
		window.setBackgroundDrawable(mResources
				.getDrawable(R.drawable.portal_container_holo));

		// Calculate the actual width of the dialog
		// Note: The height will be automatically determined

		// Set the width to 250dp regardless of display resolution
		int customWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 250, mDisplayMetrics);

		// Retrieve the list of attributes and set the window layout load the
		// attributes
		WindowManager.LayoutParams lp = window.getAttributes();

		// Set the width in the attributes array and re-apply to the window
		lp.width = customWidth;
		// The width comes from dp times the density scale, so 250dp at scale 1.5 gives 375 pixels.
		// setAttributes pushes the edited copy back to the window.
		window.setAttributes(lp);

		mShortcuts = new ArrayList<ShortcutType>();
		// The data URI is null, so matching relies on the action and the default category alone.
		Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
		shortcutsIntent.addCategory(Intent.CATEGORY_DEFAULT);

		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(shortcutsIntent, 0);
		// Adds one entry per resolved activity. An empty result simply leaves the list empty.
		for (int i = 0; i < list.size(); i++) {
			ShortcutType sc = new ShortcutType();
			sc.setLabel(list.get(i).loadLabel(pm).toString());
			sc.setDrawable(list.get(i).loadIcon(pm));
			sc.setPackageName(list.get(i).activityInfo.packageName);
			sc.setName(list.get(i).activityInfo.name);
			mShortcuts.add(sc);
		}

		// Sort by name
		Collections.sort(mShortcuts, new NameComparator());

		ListView listView = (ListView) findViewById(R.id.list);
		// A resource id of 0 is safe because getView inflates its own row layout and never uses
		// the adapter's default text view.
		listView.setAdapter(new ShortcutListAdapter(mContext, 0, mShortcuts));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (view.getTag() instanceof ShortcutType) {
					ShortcutType sc = (ShortcutType) view.getTag();
					String packageName = sc.getPackageName();
					String name = sc.getName();

					// Ask the chosen activity to create a shortcut
					Intent pick = new Intent(Intent.ACTION_PICK);
					// The explicit component targets exactly the tapped activity. The following
					// setAction replaces ACTION_PICK, so the intent that is sent carries
					// ACTION_CREATE_SHORTCUT.
					pick.setComponent(new ComponentName(packageName, name));
					pick.setAction(Intent.ACTION_CREATE_SHORTCUT);
					((Launcher) mContext).startActivityForResult(pick, Launcher.REQUEST_INSTALL_SHORTCUT);

					// Dismiss the dialog
					dismiss();
				}
			}
		});
	}

	/**
	 * Orders labels by the default locale's rules instead of raw character codes.
	 */
	private static final Collator sCollator = Collator.getInstance();

	private static class NameComparator implements Comparator<ShortcutType> {
		private HashMap<Object, CharSequence> mLabelCache;

		NameComparator() {
			mLabelCache = new HashMap<Object, CharSequence>();
		}

		/**
		 * Labels are cached as keys mapped to themselves, so a lookup returns an equal label. The
		 * result is the collator's ordering of the two labels.
		 */
		public final int compare(ShortcutType a, ShortcutType b) {
			CharSequence sa = a.getLabel();
			CharSequence sb = b.getLabel();

			if (mLabelCache.containsKey(sa)) {
				sa = mLabelCache.get(sa);
			} else {
				sa = a.getLabel();
				mLabelCache.put(sa, sa);
			}

			if (mLabelCache.containsKey(sb)) {
				sb = mLabelCache.get(sb);
			} else {
				sb = b.getLabel();
				mLabelCache.put(sb, sb);
			}

			return sCollator.compare(sa, sb);
		}
	}

	private class ShortcutType {
		private String mLabel;
		private String mName;
		private String mPackageName;
		private Drawable mDrawable;

		public void setLabel(String label) {
			mLabel = label;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setDrawable(Drawable d) {
			mDrawable = d;
		}

		public Drawable getDrawable() {
			return mDrawable;
		}

		public void setPackageName(String packageName) {
			mPackageName = packageName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

	}

	private class ShortcutListAdapter extends ArrayAdapter<ShortcutType> {

		public ShortcutListAdapter(Context context, int textViewResourceId,
				List<ShortcutType> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Reuses the recycled row when one is given and reads the item from mShortcuts, the same
		 * list passed to the superclass.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate a new row or reuse the recycled one
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row;
			if (convertView == null) {
				row = inflater.inflate(R.layout.appdialog_item, null);
			} else {
				row = convertView;
			}

			ShortcutType sc = mShortcuts.get(position);

			TextView tv = (TextView) row.findViewById(R.id.app_label);
			if (tv != null) {
				tv.setText(sc.getLabel());
			}

			ImageView img = (ImageView) row.findViewById(R.id.app_icon);
			if (img != null) {
				img.setImageDrawable(sc.getDrawable());
			}

			// The tag is set on every bind, recycled rows included, because the click handler
			// finds the chosen shortcut through it.
			row.setTag(sc);

			return row;
		}

	}
}
