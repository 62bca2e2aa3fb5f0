package com.miterix.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FolderView extends LinearLayout{
	/**
	 * Title written in when the user leaves the box blank; onFocusChange compares against it to
	 * decide whether to select all.
	 */
	public static final String NO_TEXT = "Unnamed Folder";
	private EditText mEditText;
	private FolderViewSmall smallView;
	private GridItemView itemView;
	private Context mContext;
	private String mText;
	private OnTextChangeListener mOnTextChangeListener;
	/**
	 * Static, so every FolderView shares the last launcher set; onFinishInflate passes whatever is
	 * set at inflate time to its children.
	 */
	private static Launcher mLauncher;
	private static Resources res;
	
	public FolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWillNotDraw(false);
		res = getResources();
	}

	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}
	
	/**
	 * Child lookups need the inflated layout, so this runs after the XML children exist;
	 * setLauncher must be called before inflation finishes for the children to get a non-null
	 * launcher.
	 */
	public void onFinishInflate(){
		super.onFinishInflate();
		itemView = (GridItemView) findViewById(R.id.foldergrid);
		smallView = (FolderViewSmall) findViewById(R.id.folderviewsmall);
		itemView.setLauncher(mLauncher);
		smallView.setLauncher(mLauncher);
		mEditText = (EditText) findViewById(R.id.edittext);
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View edit, boolean focus) {
				// Losing focus greys the title; gaining focus turns it blue and, if it still holds
				// the default title, selects it so the first keystroke replaces it.
				if(!focus)
				{
					mEditText.setTextColor(res.getColor(R.color.holo_light_gray));
				}else{
					mEditText.setTextColor(res.getColor(R.color.holo_light_blue));
					if(mEditText.getText().toString().trim().equals(NO_TEXT))
					{
						mEditText.selectAll();
					}
				}
			}
		});
	}
	
	/**Sets text of folder to String*/
	public void setText(String text){
		mText = text;
        mEditText.setText(mText);
	}
	/**Sets method to be called on text change*/
	public void setOnTextChangeListener(OnTextChangeListener listener){
		mOnTextChangeListener =listener;
	}
	
	/**
	 * Focus goes to the hidden layout each time the folder opens, so the EditText gets no focus
	 * and the keyboard stays closed.
	 */
	public void setVisibility(int visibility) {
		  super.setVisibility(visibility);
		  if(visibility == VISIBLE)
		  {
			  //Make sure EditText doesnt get focus on startup
			  LinearLayout hidden = (LinearLayout) findViewById(R.id.hiddenlayout);
			  hidden.requestFocus();
		  }
	}
	
	/**This method handles text changes. It checks if title box is empty, and adds default text. It also stores the trimmed text
	 * and calls the listener 
	 * */
	private void handleTextChange()
	{
        // A blank or whitespace-only title becomes NO_TEXT, so listeners never receive an empty
        // title.
        if(mEditText.getText().toString().trim().isEmpty())
        {
        	mEditText.setText(NO_TEXT);
        }
        // Stored title is trimmed; the EditText keeps any surrounding spaces the user typed.
        mText = mEditText.getText().toString().trim();
        if(mOnTextChangeListener!=null)
        {
        	mOnTextChangeListener.onTextChange(this,mText);
        }
	}
	
	/**When keyboard is hidden, clear cursor from EditText, handle text changes and get rid of the keyboard*/
	public void onKeyboardHidden()
	{
		// Focus is cleared before handleTextChange so the focus listener greys the text, then
		// moved to the hidden layout so the EditText does not take focus back.
		mEditText.clearFocus();
		handleTextChange();
		LinearLayout hidden = (LinearLayout) findViewById(R.id.hiddenlayout);
		hidden.requestFocus();
		InputMethodManager imm =(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
	
	public void setItems(ArrayList<GridItem> items){
		// Views are looked up again here so this works even if called before onFinishInflate has
		// stored them.
		itemView = (GridItemView) findViewById(R.id.foldergrid);
		smallView = (FolderViewSmall) findViewById(R.id.folderviewsmall);
		itemView.setLauncher(mLauncher);
		smallView.setLauncher(mLauncher);
		mEditText = (EditText) findViewById(R.id.edittext);
		
		// More than four items use the GridView in mode 1; four or fewer use FolderViewSmall,
		// which makes one view per item with no recycling.
		if(items.size()>4)
		{
			if(itemView!=null && items.size()>0)
			{
				smallView.setVisibility(GONE);
				itemView.setItems(items);
				// one-column mode
				itemView.setMode(1);
				itemView.setVisibility(VISIBLE);
			}
		}else{
			if(itemView!=null)itemView.setVisibility(GONE);
			if(smallView!=null)
			{
				smallView.setVisibility(VISIBLE);
				smallView.setItems(items);
			}
		}
	}
	
    public interface OnTextChangeListener {
        void onTextChange(FolderView source, String newTitle);
    }
}
