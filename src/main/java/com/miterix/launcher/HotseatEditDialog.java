/*
 * A dialog for changing what one HotseatButton launches: tapping the application row opens a
 * nested list of launcher activities, and OK applies the pick, or a ticked checkbox restores the
 * slot's default. A pick flows from the list's onItemClick into setApplication, which stores the
 * ActivityInfo and shows its icon, label and package. OK then builds a launcher Intent for it and
 * passes it to HotseatButton.setIntent, which persists it. The context, PackageManager, resources
 * and application row are static fields that the nested list classes also read, and each new
 * dialog overwrites them. The list dialog is created on the first tap and reused afterwards.
 */
package com.miterix.launcher;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HotseatEditDialog extends Dialog
{
   private static DisplayMetrics mDisplayMetrics;
   private static Resources mResources;
   private static Context mContext;
   private static PackageManager pm;
   private static LinearLayout mAppView;
   /**
    * Static and read only when non-null; it is told about the chosen ActivityInfo before the
    * button changes.
    */
   private static OnApplicationChangedListener mOnApplicationChangedListener;

   private ApplicationDialog mApplicationDialog;
   /**
    * Null until an item is picked from the list, so OK with nothing picked leaves the button
    * alone.
    */
   private ActivityInfo mActivityInfo;
   
   public HotseatEditDialog(Context context, final HotseatButton button) {
      super(context);

      mContext = context;
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.hotseat_edit);

      pm = mContext.getPackageManager();
      mResources = mContext.getResources();
      mDisplayMetrics = mResources.getDisplayMetrics();
      Window window = getWindow();
      window.setBackgroundDrawable(mResources.getDrawable(R.drawable.portal_container_holo));
      
      // Three quarters of the screen width, with the division done first: 1080 px gives 270 * 3 =
      // 810, and 1079 px gives 269 * 3 = 807.
      int width = (mDisplayMetrics.widthPixels / 4) * 3;
      WindowManager.LayoutParams lp = window.getAttributes();
      lp.width = width;
      window.setAttributes(lp);
      
      Button ok = (Button) findViewById(R.id.btn_ok);
      Button cancel = (Button) findViewById(R.id.btn_cancel);
      final CheckBox checkbox = (CheckBox) findViewById(R.id.btn_check);
      mAppView = (LinearLayout) findViewById(R.id.application_view);
      mAppView.setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v)
         {
             // Built once per edit dialog; updatePackages reloads the app list on every open.
             if (mApplicationDialog == null)
                mApplicationDialog = new ApplicationDialog(mContext);

             mApplicationDialog.updatePackages();
             mApplicationDialog.show();
         }
     });
      
      ok.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The listener gets mActivityInfo even when it is null or the checkbox is ticked.
            if(mOnApplicationChangedListener != null)
               mOnApplicationChangedListener.onApplicationChanged(button, mActivityInfo);
            
            // mActivityInfo is set only through setApplication: OK without a chosen app leaves
            // the button as it was.
            if(!checkbox.isChecked() && mActivityInfo != null)
            {
               Intent intent = new Intent(Intent.ACTION_MAIN);
               intent.addCategory(Intent.CATEGORY_LAUNCHER);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                       | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                       | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                       | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
               intent.setComponent(new ComponentName(mActivityInfo.packageName, mActivityInfo.name));
               // The activity class name is passed as the stored name, which loadFromDatabase
               // later turns back into a ComponentName.
               button.setIntent(intent, mActivityInfo.name);
               button.setImageDrawable(mActivityInfo.loadIcon(pm));
               // The icon and size are set here because setIntent stores the choice without
               // touching the drawable.
               button.updateLayout();
            }
            else if(checkbox.isChecked())
            {
               // A ticked checkbox overrides any pick: the stored row is deleted and the slot's
               // default is restored.
               button.resetIntent();
            }
            
            dismiss();
         }
      });
      
      cancel.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dismiss();
         }
      });
   }
   
   /**
    * A null info clears the stored pick but leaves the row showing whatever it showed before.
    */
   public void setApplication(ActivityInfo info)
   {
      mActivityInfo = info;
      ImageView appIcon = (ImageView) mAppView.findViewById(R.id.app_icon);
      TextView appLabel = (TextView) mAppView.findViewById(R.id.app_label);
      TextView appDomain = (TextView) mAppView.findViewById(R.id.app_domain);
      
      if(info != null)
      {
         appIcon.setImageDrawable(info.loadIcon(pm));
         appLabel.setText(info.loadLabel(pm));
         appDomain.setText(info.packageName);
      }
      
   }
   
   public static interface OnApplicationChangedListener
   {
      public void onApplicationChanged(HotseatButton button, ActivityInfo info);
   }

   /**
    * Orders ResolveInfo entries by their labels with Launcher.sCollator, giving a locale-aware
    * alphabetical list. Each comparison loads both labels through the static PackageManager; the
    * map is keyed by those loaded labels and holds the label loaded for each.
    */
   private static class NameComparator implements Comparator<ResolveInfo> {
      private HashMap<Object, CharSequence> mLabelCache = new HashMap<Object, CharSequence>();

      public final int compare(ResolveInfo a, ResolveInfo b) {
         CharSequence sa = a.loadLabel(pm);
         CharSequence sb = b.loadLabel(pm);
         CharSequence labelA;
         CharSequence labelB;
         
         if (mLabelCache.containsKey(sa)) {
            labelA = mLabelCache.get(sa);
         } else {
            labelA = a.loadLabel(pm);
            mLabelCache.put(sa, labelA);
         }
         if (mLabelCache.containsKey(sb)) {
            labelB = mLabelCache.get(sb);
         } else {
            labelB = b.loadLabel(pm);
            mLabelCache.put(sb, labelB);
         }

         return Launcher.sCollator.compare(labelA, labelB);
      }
   };

   /**
    * Lists every launcher activity; tapping one hands its activityInfo to the outer setApplication
    * and closes the list.
    */
   private class ApplicationDialog extends Dialog implements AdapterView.OnItemClickListener
   {
      private AppsListAdapter mAdapter;
      private ListView mListView;
      private ArrayList<ResolveInfo> apps;
      private NameComparator mNameComparator = new NameComparator();
      /**
       * Checked by updatePackages and reset to false at the end of each reload.
       */
      private boolean isLoading = false;

      public ApplicationDialog(Context context)
      {
         super(context);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         Window window = getWindow();
         window.setBackgroundDrawable(mResources.getDrawable(R.drawable.portal_container_holo));
         setContentView(R.layout.applications_dialog);
         mListView = (ListView) findViewById(R.id.appslist);
         
         // In a new instance mAdapter is always null, so the backing list and adapter are made
         // once per ApplicationDialog. The adapter wraps the same apps list, so edits to apps show
         // up once the adapter is notified.
         if(mAdapter == null)
         {
            apps = new ArrayList<ResolveInfo>();
            mAdapter = new AppsListAdapter(mContext, 0, apps);
         }

         mListView.setAdapter(mAdapter);
         mListView.setOnItemClickListener(this);
         
         // Three quarters of the screen height, computed the same way as the edit dialog's width.
         int height = (mDisplayMetrics.heightPixels / 4) * 3;
         WindowManager.LayoutParams lp = window.getAttributes();
         lp.height = height;
         window.setAttributes(lp);
         
         Button cancel = (Button) findViewById(R.id.btn_cancel);
         
         
         cancel.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               dismiss();
            }
         });
      }
      
      public void updatePackages()
      {
         if(!isLoading)
         {
            // Posting to the list view's queue makes the reload run later on the UI thread, after
            // the caller's show() has returned.
            mListView.post(new Runnable() {

               public void run() {
                  // Emptying and notifying first keeps the list from showing stale entries while
                  // it reloads.
                  apps.clear();
                  mAdapter.notifyDataSetChanged();
                  
                  final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                  mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                  List<ResolveInfo> newApps = pm.queryIntentActivities(mainIntent, 0);

                  for(int i = 0; i < newApps.size(); i++)
                  {
                     apps.add(newApps.get(i));

                     // The list is sorted after each add, so it stays in order throughout; n
                     // activities cost n sorts.
                     Collections.sort(apps, mNameComparator);
                     mAdapter.notifyDataSetChanged();
                  }
                  isLoading = false;
               }
            });
         }
      }

      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
      {
         // The ResolveInfo comes from the row's tag set in getView, not from the position
         // argument.
         ResolveInfo info = (ResolveInfo) view.getTag();
         setApplication(info.activityInfo);
         
         dismiss();
      }

      private class AppsListAdapter extends ArrayAdapter<ResolveInfo> {
         public AppsListAdapter(Context context, int resourceId,
               ArrayList<ResolveInfo> objects) {
            super(context, resourceId, objects);
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled rows are reused, and a new row is inflated only when convertView is null.
            if (v == null) {
               LayoutInflater vi = (LayoutInflater) mContext
                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.appdialog_item, null);
            }

            ResolveInfo info = apps.get(position);

            if (info != null) {
               ImageView image = (ImageView) v.findViewById(R.id.app_icon);
               if (image != null) {
                  image.setImageDrawable(info.loadIcon(pm));
               }

               TextView label = (TextView) v.findViewById(R.id.app_label);
               if (label != null) {
                  label.setText(info.loadLabel(pm));
               }
                  // The tag links this row to its ResolveInfo for onItemClick.
                  v.setTag(info);
            } else {
               Log.e(getClass().toString(), "WTF, ResolveInfo is null!");
            }

            return v;
         }
      }
   }
}
