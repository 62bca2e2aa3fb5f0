/*
 * Lays out a folder's items as a plain row of inflated app cells instead of a grid, and launches
 * the tapped item. The constructor derives a fixed cell width and an icon size from the display.
 * setItems rebuilds every child view from the given list and attaches a click handler that closes
 * open folders and then starts the item's app or shortcut intent. setLauncher must be called
 * before any cell is tapped, because the handler calls the launcher directly.
 */
package com.miterix.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**Small Folder View that does not use GridView*/
public class FolderViewSmall extends LinearLayout{
	/**
	 * Static, so every instance shares the launcher from the most recent setLauncher call.
	 */
	private static Launcher mLauncher;
	private Context mContext;
    private List<GridItem> itemList;
	/**
	 * Static and recomputed by each constructor; for example, a 480 px wide screen gives (480 -
	 * 40) / 4 - 10 = 100 px per cell.
	 */
	private static int maxCellWidth;
	private static int iconSize;
	public FolderViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		itemList = new ArrayList<GridItem>();
        Resources r = mContext.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        final int n = 4;
        int density = dm.densityDpi;
        switch(density)
        {
        case DisplayMetrics.DENSITY_LOW:
        	iconSize = Utils.ICONSIZE_LDPI; 
        	break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	iconSize = Utils.ICONSIZE_MDPI; 
        	break;
        case DisplayMetrics.DENSITY_HIGH:
        	iconSize = Utils.ICONSIZE_HDPI; 
        	break; 
        case DisplayMetrics.DENSITY_XHIGH:
        	iconSize = Utils.ICONSIZE_XHDPI; 
        	break;
        default:
        	iconSize = Utils.ICONSIZE_MDPI;
        }
        iconSize -=10;
        // The icon size applied to each cell is this icon_size dimension resolved to pixels.
        iconSize = r.getDimensionPixelSize(R.dimen.icon_size);
        int width = dm.widthPixels-40;
        maxCellWidth = (width / n)-10;
	}
    public void setLauncher(Launcher launcher){
    	mLauncher = launcher;
    }
    public void setItems(ArrayList<GridItem> items){
    	// Copies the items into the field list and drops all old child views, so repeated calls
    	// replace the contents rather than appending to them.
    	itemList.clear();
    	itemList.addAll(items);
    	removeAllViews();
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    	for(int i=0; i<itemList.size();i++)
    	{
    		View rowView = inflater.inflate(R.layout.appitem, this, false);
    		 LayoutParams param = (LinearLayout.LayoutParams) rowView.getLayoutParams();
             param.width = maxCellWidth;
             param.height = LayoutParams.WRAP_CONTENT;
             param.bottomMargin = 5;
             rowView.setLayoutParams(param);
    		TextView textView = (TextView) rowView.findViewById(R.id.label);
    		if (textView != null) {
                textView.setText(itemList.get(i).getLabel());
            }
    		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            if (imageView != null) {
            	LinearLayout.LayoutParams pc = (LayoutParams) imageView.getLayoutParams();
            	pc.width = iconSize;
            	pc.height = iconSize;
            	imageView.setLayoutParams(pc);
                imageView.setImageDrawable(itemList.get(i).getIcon());
            }
            // The item is stored as the tag so the shared click handler can recover which entry
            // was tapped.
            rowView.setTag(itemList.get(i));
            rowView.setBackgroundResource(R.drawable.selectable_item);
            addView(rowView);
            //Handle Item onClicks
            rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Folders close before the launch, whether or not the start then succeeds.
					mLauncher.closeFolders();
					Intent intent;
					GridItem info = (GridItem) v.getTag();
					// Application items are launched by explicit component, built from their
					// package and activity names; every other type uses its stored intent.
					if (info.getItemType() == GridItem.ITEM_TYPE_APPLICATION) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_FORWARD_RESULT
								| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setComponent(new ComponentName(
								info.getPackageName(),
								info.getName()));
					} else {
						// Shortcuts
						intent = info.getIntent();
						// The source bounds are those of this whole folder view on screen, not
						// those of the tapped cell.
						Rect r = new Rect();
						getGlobalVisibleRect(r);
						intent.setSourceBounds(r);
					}
					// A missing target activity is reported with the launcher's error dialog
					// instead of propagating.
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						new LauncherErrorDialog(mContext).show();
					}
				}
			});
    	}
    	requestLayout();
    }
}
