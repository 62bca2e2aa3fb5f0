package com.miterix.launcher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A horizontal strip of text tabs, each optionally tied to a content view whose visibility follows
 * the selected tab.
 */
public class TabView extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private TextView mCurrent;
	private ArrayList<View> mTabs;
	private PopupMenu mPopupMenu;

	public TabView(Context context) {
		this(context, null);
	}

	public TabView(Context context, AttributeSet attr) {
		super(context, attr);

		// Set the context
		mContext = context;

		// Allocate the tab views
		mTabs = new ArrayList<View>();
		mCurrent = null;

		// Set the orientation
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundResource(R.drawable.activity_title_bg);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 60));
	}

	/*
	 * Store a reference to the PopupMenu
	 */
	public void setPopupMenu(PopupMenu menu) {
		mPopupMenu = menu;
	}

	public void addTab(View view, String title) {
		// Hide the view from sight
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		TextView tr = new TextView(mContext);
		tr.setText(title);
		tr.setPadding(24, 0, 24, 0);
		tr.setTextSize(15);
		tr.setClickable(true);
		tr.setBackgroundResource(R.drawable.selectable_title);
		tr.setGravity(Gravity.CENTER);
		tr.setTextColor(Color.WHITE);
		// The tag holds the content view the tab shows; it may be null for a tab with no content.
		tr.setTag(view);

		// Every tab after the first is preceded by a separator
		if (mTabs.size() > 0) {
			// Add tab separator
			View split = new View(mContext);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					1, LinearLayout.LayoutParams.MATCH_PARENT);
			params2.bottomMargin = 7;
			params2.topMargin = 7;
			split.setLayoutParams(params2);
			split.setBackgroundColor(Color.parseColor("#333333"));
			this.addView(split);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// Set the layout gravity
		params.gravity = Gravity.BOTTOM;
		// Set the separation margin
		params.bottomMargin = 1;

		// Enable the drawing cache for the tab
		tr.setDrawingCacheEnabled(true);

		this.addView(tr, params);
		tr.setOnClickListener(this);
		mTabs.add(tr);

		// Once the second tab is in place, show the overflow menu on the right
		if (this.getChildCount() == 3) {
			ImageView imgView = (ImageView) new ImageView(mContext);

			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_menu_overflow));
			imgView.setBackgroundResource(R.drawable.selectable_item);
			LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			iParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			iParams.rightMargin = 10;
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Weight 1 lets the overflow holder take the leftover width, pushing the button to the
			// right edge.
			params3.weight = 1;

			// Create the layout to hold it
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			layout.addView(imgView, iParams);
			this.addView(layout, params3);

			// Set the event listener for the view
			imgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					mPopupMenu.show(clickedView);
				}
			});
		}
	}

	public void setCurrent(int tab) {
		// Loop through each tab and update style
		for (int i = 0; i < mTabs.size(); i++) {
			TextView tr = (TextView) mTabs.get(i);
			tr.setSelected(false);

			// If this tab has a tag
			View tmp = (View) tr.getTag();
			if (tmp != null) {
				// Hide the view from sight
				tmp.setVisibility(View.GONE);
			}
		}

		TextView tmp;
		// An index past the last tab clears the selection, leaving every content view hidden.
		if (mTabs.size() > tab) {
			tmp = (TextView) mTabs.get(tab);
		} else {
			tmp = null;
		}
		mCurrent = tmp;

		if (mCurrent != null) {
			// Set the selected state of the new tab
			mCurrent.setSelected(true);

			// Show the tab view if there is one
			View v = (View) tmp.getTag();
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Clicking the tab already selected does nothing.
		if (mCurrent != view) {
			// Toggle state of current tab
			if (mCurrent != null) {
				// Set the selected state false
				mCurrent.setSelected(false);

				// Hide the current view from sight if there is one
				View v1 = (View) mCurrent.getTag();
				if (v1 != null) {
					v1.setVisibility(View.GONE);
				}
			}

			view.setSelected(true);
			mCurrent = (TextView) view;

			// Now show the current view if there is one
			View v2 = null;
			if (mCurrent != null) {
				v2 = (View) mCurrent.getTag();
			}
			if (v2 != null) {
				v2.setVisibility(View.VISIBLE);
			}
		}
	}
}
