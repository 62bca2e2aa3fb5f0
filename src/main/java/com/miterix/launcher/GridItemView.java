/*
 * Shows a list of launcher items in a four-column grid, backed by an array adapter over a field
 * list; every add, remove and set method changes that list and then notifies the adapter. The
 * adapter builds each cell either as icon plus label or, when text is disabled, as a fixed-size
 * icon only, and it also handles taps and long presses. A tap closes folders and launches an
 * application or shortcut. A long press closes the apps panel and either starts a copy drag onto
 * the current workspace or adds a widget. setLauncher, and for dragging setDragController, must be
 * called before the user interacts.
 */
package com.miterix.launcher;

import android.appwidget.AppWidgetProviderInfo;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GridItemView extends GridView implements DragSource{
	private GridItemAdapter mAdapter;
	private List<GridItem> itemList;
	/**
	 * Static, like iconSize and mLauncher, so all instances share the value from the last
	 * constructor or setter call.
	 */
	private static int maxCellWidth;
	private boolean textDisabled = false;
	private Context mContext;
	private static int iconSize;
	private static Launcher mLauncher;
	private DragController mDragController;
	private OnItemSelectListener mOnItemSelectListener;
	private int mMode;

	public GridItemView(Context context, AttributeSet attrs) {
		super(context,attrs,0);
		mContext = context;
		itemList = new ArrayList<GridItem>();
		// The adapter wraps itemList itself, so changes to the list show only after
		// notifyDataSetChanged.
		mAdapter = new GridItemAdapter(mContext,R.layout.appitem,0,itemList);
		Resources r = mContext.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        final int n = 4;
        int density = dm.densityDpi;
        // Only the icon-only layout uses this size.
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
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,0,1);
		setLayoutParams(param);
		setNumColumns(n);
		setAdapter(mAdapter);
		setOnItemClickListener(mAdapter);
		setOnItemLongClickListener(mAdapter);
        int width = dm.widthPixels-40;
        // On a 720 px wide screen, for instance, cells get (720 - 40) / 4 - 10 = 160 px.
        maxCellWidth = (width / n)-10;
        // Mode 0 leaves cells at the width the layout gives them; only mode 1 forces maxCellWidth.
        mMode = 0;
        setFocusable(false);
	}
	@Override
	public void setDragController(DragController dragger) {
		mDragController = dragger;
	}
	/**Set Static Launcher reference*/
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}
	/**Disable text and display Image Icons Only*/
	public void setTextDisabled(boolean value)
	{
		textDisabled = value;
	}
	/**Set listener for item selection*/
	public void setOnItemSelectListener(OnItemSelectListener listener)
	{
		mOnItemSelectListener = listener;
	}
	@Override
	public void onDropCompleted(View target, boolean success) {
		
	}
	private class GridItemAdapter extends ArrayAdapter<GridItem> implements
	OnItemClickListener, OnItemLongClickListener {

		public GridItemAdapter(Context context, int resource,
				int textViewResourceId, List<GridItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
			GridItem info = itemList.get(position);
			View rowView;
			// The textDisabled flag chooses between the labelled appitem layout and the icon-only
			// imageicon layout. A recycled view is reused instead of inflating a new one.
			if(!textDisabled){
				if(convertView == null){
					rowView = inflater.inflate(R.layout.appitem, parent, false);
				}
				else
				{
					rowView = convertView;
				}
				// one-column mode
				if(mMode == 1){
			        AbsListView.LayoutParams param = (AbsListView.LayoutParams) rowView.getLayoutParams();
			        param.width = maxCellWidth;
			        rowView.setLayoutParams(param);
				}
				TextView textView = (TextView) rowView.findViewById(R.id.label);
	            if (textView != null) {
	                textView.setText(info.getLabel());
	            }

	            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	            if (imageView != null) {
	                imageView.setImageDrawable(info.getIcon());
	            }
	            // The tag carries the item so the view alone identifies it; the icon-only branch
	            // sets no tag.
	            rowView.setTag(info);
				}else{
	           if(convertView == null){
	        	   rowView = inflater.inflate(R.layout.imageicon, parent,false);
	           }
	           else
	           {
	        	   rowView = convertView;
	           }
	            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	           if(imageView!=null){
	        	   LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) imageView.getLayoutParams();
	        	   p.width = iconSize;
	        	   p.height = iconSize;
	        	   imageView.setLayoutParams(p);
	        	   imageView.setImageDrawable(info.getIcon());
	           }
			}
			rowView.setDrawingCacheEnabled(true);
			return rowView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Folders close on every tap. Only application and shortcut items are then launched,
			// and folders, widgets and folder items do nothing more.
			mLauncher.closeFolders();
			GridItem item = (GridItem) parent.getItemAtPosition(position);
			if(item.getItemType().equals(GridItem.ITEM_TYPE_APPLICATION)){
			    Intent intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_LAUNCHER);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
	                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
	                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	            intent.setComponent(new ComponentName(
	                    item.getPackageName(),
	                    item.getName()));
	            
	            try {
	                mContext.startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                new LauncherErrorDialog(mContext).show();
	            }
			}else if(item.getItemType().equals(GridItem.ITEM_TYPE_SHORTCUT)){
				Intent intent = item.getIntent();
				Rect r = new Rect();
                getGlobalVisibleRect(r);
                intent.setSourceBounds(r);

				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					new LauncherErrorDialog(mContext).show();
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			GridItem item = (GridItem) parent.getItemAtPosition(position);
			// The apps panel closes even when no drag controller is set.
			mLauncher.closeAppsPanel();
            if (mDragController != null) {
                // Application and shortcut items are dragged as copies, and the current workspace
                // is added as a drop target first so it can accept the drop. Any other item is
                // handled as a widget and handed to the launcher.
                if (item.getItemType()== GridItem.ITEM_TYPE_APPLICATION ||
                		item.getItemType()== GridItem.ITEM_TYPE_SHORTCUT) {
                	mDragController.addDropTarget(mLauncher.getCurrentWorkspace());
                	mDragController.startDrag(view, GridItemView.this, item, DragController.DRAG_ACTION_COPY);
                } else {
                    AppWidgetProviderInfo info = item.getAppWidgetProviderInfo();
                    mLauncher.addApplicationWidget(info);

                }
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
		}
		
	}
	
	public interface OnItemSelectListener{
		void onItemSelect(GridItem item, int position, int id);
	}
	
	/**
	 * Returns the live backing list. A caller that changes it must get the adapter notified, for
	 * instance through one of the methods below.
	 */
	public List<GridItem> getItems() {
		return itemList;
	}
	
	public void removeItem(GridItem item) {
		itemList.remove(item);
		mAdapter.notifyDataSetChanged();
	}
	/**Remove all items*/
	public void removeItems(){
		itemList.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	public void addItem(GridItem item) {
		itemList.add(item);
		mAdapter.notifyDataSetChanged();
	}
	public void addItems(List<GridItem> items){
		itemList.addAll(items);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Replaces the contents in place, keeping the same list object the adapter holds.
	 */
	public void setItems(List<GridItem> items) {
		itemList.clear();
		itemList.addAll(items);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * The mode is read only when getView next builds cells, such as after the pending refresh from
	 * setItems.
	 */
	public void setMode(int mode){
		mMode = mode;
	}
}
