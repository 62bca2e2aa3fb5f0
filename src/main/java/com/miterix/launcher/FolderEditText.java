package com.miterix.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Folder name field that hides the keyboard on the Done action or the back key and tells its
 * parent folder view.
 */
public class FolderEditText extends EditText {

    private Context mContext;

    public FolderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Only the Done action is consumed; other editor actions fall through to default handling.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    result = true;
                }
                return result;
            }
        });
    }

     @Override
     public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // consume the back key so that it only hides the keyboard
        boolean result = false;
        // Every other key, and so every other pre-IME event, is left to the normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key's down and up are both consumed; the keyboard is hidden once, on the down.
            if (event.getAction() == KeyEvent.ACTION_DOWN) hideKeyboard();
            result = true;
        }
        return result;
    }

     /**
      * Requires the direct parent to be a FolderView; any other parent throws ClassCastException.
      */
     private void hideKeyboard() {        
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);   

        // Notify the parent folder view
        FolderView parent = (FolderView) getParent();
        parent.onKeyboardHidden();
    }
}
