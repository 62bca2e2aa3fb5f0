/*
 * A title-less dialog used as a vertical drop-down menu of text rows. Callers add rows with
 * addAction, set a listener, then call show(anchor), which places the window so its right edge
 * lines up with the anchor's right edge. Tapping a row dismisses the dialog and passes that row's
 * id to the listener. Context, listener, padding and display metrics are static, so the menu built
 * last sets them for all.
 */
package com.miterix.launcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class PopupMenu extends Dialog implements OnClickListener {
	private LinearLayout layout;
	private static Context mContext;
	private static OnMenuItemClickListener mOnMenuItemClickListener;
	private View mAnchor;
	private static int mPadding;
	private static DisplayMetrics mDisplayMetrics;
	
	public interface OnMenuItemClickListener {
		public void onMenuItemClick(int action_id);
	}
	
	public PopupMenu(Context context) {
		super(context);
		mContext = context;
		
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		// Padding is 25 px on high-density screens and 10 px otherwise.
		mPadding = (mDisplayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) ? 25 : 10;
		layout = new LinearLayout(mContext);
		// Width is screen width minus a third of the dpi minus 50; at 480 px and 240 dpi that
		// gives 480 - 80 - 50 = 350 px.
		layout.setLayoutParams(new LayoutParams(mDisplayMetrics.widthPixels - (mDisplayMetrics.densityDpi / 3) - 50, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#222222"));
		setContentView(layout);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
	
	public void addAction(CharSequence title, int id) {
		TextView view = new TextView(mContext);
		view.setText(title);
		view.setTextColor(Color.WHITE);
		view.setTextSize(16f);
		view.setClickable(true);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		view.setLayoutParams(params);
		view.setPadding(mPadding, mPadding, mPadding, mPadding);
		view.setBackgroundResource(R.drawable.selectable_item);
		view.setOnClickListener(this);
		// The id travels in the view's tag so onClick can recover it from the tapped view alone.
		MenuItem item = new MenuItem();
		item.item_id = id;
		view.setTag(item);
		// A spacer goes before every row but the first, so separators sit only between rows.
		if (layout.getChildCount() > 0) addSpacer();
		layout.addView(view);
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}
	
	public void show(View anchor) {
		mAnchor = anchor;
		int width = mDisplayMetrics.widthPixels - (mDisplayMetrics.densityDpi / 3) - 50;
		int x, y;
		int[] loc = new int[2];
		mAnchor.getLocationOnScreen(loc);
		// With the anchor at x 400, 80 px wide, and a 350 px menu, x = 400 + 80 - 350 = 130.
		x = loc[0] + mAnchor.getWidth() - width;
		y = mAnchor.getBottom();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = x;
		lp.y = y;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.width = width;
		// Clearing the window background leaves only the layout's dark color visible.
		window.setBackgroundDrawable(null);
		window.setAttributes(lp);
		show();
	}
	
	private void addSpacer() {
		View spacer = new View(mContext);
		spacer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 1, 1f));
		spacer.setBackgroundColor(Color.DKGRAY);
		layout.addView(spacer);
	}
	
	@Override
	public void onClick(View v) {
		MenuItem item = (MenuItem)v.getTag();
		// The dialog closes before the listener runs.
		dismiss();
		if (mOnMenuItemClickListener != null) mOnMenuItemClickListener.onMenuItemClick(item.item_id);
	}
	
	private class MenuItem {
		public int item_id;
	}

}
