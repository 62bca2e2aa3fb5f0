/*
 * An ImageView for one hotseat slot that holds a launch Intent and keeps the slot's chosen app in
 * the LauncherProvider hotseat table, keyed by the slot position. loadFromDatabase reads the row
 * for the current position and builds a launcher Intent from its package and class name, falling
 * back to loadDefault when no row exists. validateIntent then resolves that Intent, and when no
 * activity can handle it, resetIntent deletes the row and restores the built-in default. setIntent
 * writes a new choice back, inserting a row while the slot is on its default and updating the row
 * afterwards. Because every read and write is keyed by position, setPosition has to run before any
 * of them.
 */
package com.miterix.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class HotseatButton extends ImageView
{
   public static int HOTSEAT_TYPE_HOME;
   public static int HOTSEAT_TYPE_APPLICATION;
   /**
    * Columns requested from the hotseat table; loadFromDatabase looks columns up by name, so their
    * order here does not matter for reads.
    */
   private static final String [] PROJECTION = new String [] {
      "_object_id", // 0
      "_object_name", // 1
      "_object_package", // 2
      "_object_position" // 3
   };
   
   /**
    * Static, so it is shared by every button and refreshed on each updateLayout call.
    */
   private static DisplayMetrics mDisplayMetrics;
   
   private int mType = HOTSEAT_TYPE_APPLICATION;
   private Context mContext;
   /**
    * Slot number, stored as _object_position; loadDefault has defaults only for 1, 2, 4 and 5.
    */
   private int position = 1;
   /**
    * True while the slot shows its built-in default and is assumed to have no stored row;
    * setIntent uses it to choose insert or update.
    */
   private boolean isDefault = true;
   private Intent intent;
   private OnResetListener mOnResetListener;
   

   public HotseatButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      
      mContext = context;
      intent = null;
   }

   public void setOnResetListener(OnResetListener listener)
   {
      mOnResetListener = listener;
   }
   
   public void setType(int type)
   {
      mType = type;
   }

   public int getType()
   {
      return mType;
   }
   
   /**
    * newIntent must carry an explicit component, since its package name is read from
    * getComponent(). If that package is not installed, the lookup fails silently and nothing is
    * stored, but the in-memory intent is still replaced.
    */
   public void setIntent(Intent newIntent, String name)
   {
      PackageManager pm = mContext.getPackageManager();
      ApplicationInfo info = null;
      
      try {
         info = pm.getApplicationInfo(newIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA);
      }
      catch(PackageManager.NameNotFoundException e) { }
      
      if(info != null)
      {
         // The first choice for a default slot inserts a row; later choices update the row whose
         // _object_position matches this slot.
         if(isDefault)
         {
            ContentValues values = new ContentValues();
            values.put("_object_position", position);
            values.put("_object_package", info.packageName);
            // The name is used later as the class name of a ComponentName in loadFromDatabase, so
            // callers pass the activity class name here.
            values.put("_object_name", name);
            
            mContext.getContentResolver().insert(LauncherProvider.HOTSEAT_URI, values);
            isDefault = false;
         }
         else
         {
            ContentValues values = new ContentValues();
            values.put("_object_package", info.packageName);
            values.put("_object_name", name);

            mContext.getContentResolver().update(LauncherProvider.HOTSEAT_URI, values, "_object_position=?", new String [] { String.valueOf(position) });
         }
         
      }
      
      intent = newIntent;
   }
   
   public Intent getIntent()
   {
      return intent;
   }
   
   public void setPosition(int pos)
   {
      position = pos;
   }
   
   public int getPosition()
   {
      return position;
   }
   
   public boolean isDefault()
   {
      return isDefault;
   }
   
   /**
    * Returns the first activity that matches with MATCH_DEFAULT_ONLY, or null when the intent is
    * null. When nothing matches, the slot is reset and null is returned even though a default
    * intent is now loaded.
    */
   public ResolveInfo validateIntent()
   {
      ResolveInfo info = null;
      
      if(intent != null)
      {
         PackageManager pm = mContext.getPackageManager();
         List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
         
         if(resolveInfo.size() == 0)
            resetIntent();
         else
            info = resolveInfo.get(0);
      }
      
      return info;
   }
   
   /**
    * Deletes the stored row before loading defaults, so the listener is told only after the slot
    * has already reverted.
    */
   public void resetIntent()
   {
      mContext.getContentResolver().delete(LauncherProvider.HOTSEAT_URI, "_object_position=?", new String [] { String.valueOf(position) });
      loadDefault();
      
      if(mOnResetListener != null)
         mOnResetListener.onReset();
      
   }
   
   /**
    * Sets width and height to the Utils icon size for the low, medium, high or extra-high density
    * bucket; other densities leave the params unchanged. The parent must supply
    * LinearLayout.LayoutParams for the cast to succeed.
    */
   public void updateLayout()
   {
      mDisplayMetrics = getContext().getResources().getDisplayMetrics();
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
      
      switch(mDisplayMetrics.densityDpi)
      {
         case DisplayMetrics.DENSITY_HIGH: // 240dpi
            lp.width = Utils.ICONSIZE_HDPI;
            lp.height = Utils.ICONSIZE_HDPI;
            setLayoutParams(lp);
            break;
         case DisplayMetrics.DENSITY_LOW: // 120dpi
            lp.width = Utils.ICONSIZE_LDPI;
            lp.height = Utils.ICONSIZE_LDPI;
            setLayoutParams(lp);
            break;
         case DisplayMetrics.DENSITY_MEDIUM: // 160dpi
            lp.width = Utils.ICONSIZE_MDPI;
            lp.height = Utils.ICONSIZE_MDPI;
            setLayoutParams(lp);
            break;
         case DisplayMetrics.DENSITY_XHIGH: // 320dpi
            lp.width = Utils.ICONSIZE_XHDPI;
            lp.height = Utils.ICONSIZE_XHDPI;
            setLayoutParams(lp);
            break;
      }
   }

   /**
    * The built-in defaults leave position 3 without an intent. The launch flags are the same
    * for every hotseat intent in this package.
    */
   private void loadDefault()
   {
      // Clearing first leaves the intent null for any position without a case. isDefault set to
      // true makes the next setIntent insert a new row.
      intent = null;
      isDefault = true;
      
      switch(position)
      {
         case 1:
            intent = new Intent(Intent.ACTION_DIAL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            break;
            
         case 2:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            break;
            
         // Targets a fixed component by class name, so it resolves only when that activity exists;
         // otherwise validateIntent finds no match.
         case 4:
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.mms", "com.android.mms.ui.ConversationList");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            break;
            
         case 5:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            break;
      }
   }
   
   /**
    * Only the first matching row is read. When no row is found, defaults are loaded and the
    * drawable is left unchanged.
    */
   public void loadFromDatabase()
   {
      Cursor cursor = mContext.getContentResolver().query(LauncherProvider.HOTSEAT_URI, PROJECTION, "_object_position=?", new String [] { String.valueOf(position) }, null);
      
      if(cursor == null || cursor.getCount() <= 0)
      {
         if(cursor != null) cursor.close();
         loadDefault();
         return;
      }
      
      int package_field = cursor.getColumnIndex("_object_package");
      int name_field = cursor.getColumnIndex("_object_name");
      
      // Moves the cursor from before the first row onto the first row.
      cursor.moveToNext();
      String packageName = cursor.getString(package_field);
      String name = cursor.getString(name_field);
      cursor.close();
      
      intent =  new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_FORWARD_RESULT
              | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
              | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      ComponentName cn = new ComponentName(packageName, name);
      intent.setComponent(cn);
      
      // Set before validation; if no activity resolves, resetIntent deletes the row and
      // loadDefault sets the flag back to true.
      isDefault = false;
      ResolveInfo info = validateIntent();
      
      // The icon and size are applied only for a resolvable intent, so a reset slot keeps whatever
      // drawable it had.
      if(info != null)
      {
         setImageDrawable(info.loadIcon(mContext.getPackageManager()));
         updateLayout();
      }

   }
   
   public interface OnResetListener
   {
      public void onReset();
   }
}
