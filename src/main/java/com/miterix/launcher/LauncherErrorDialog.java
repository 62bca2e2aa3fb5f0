/*
 * Shows a fixed error layout in a dialog with no title, a custom window background and a width of
 * 250 dp; its OK button closes it.
 */
package com.miterix.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class LauncherErrorDialog extends Dialog {
    private static Context mContext;
    private static DisplayMetrics mDisplayMetrics;
    private static Resources mResources;

    public LauncherErrorDialog(Context context) {
        super(context);
        mContext = context;
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launcher_error_dialog);
        mResources = mContext.getResources();
        mDisplayMetrics = mResources.getDisplayMetrics();
        Window window = getWindow();
        // Replacing the window background makes the dialog's frame come from this drawable rather
        // than from the theme.
        window.setBackgroundDrawable(mResources.getDrawable(R.drawable.portal_container_holo));
        // The width is 250 dp converted to pixels.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0f, mDisplayMetrics);
        // getAttributes returns the window's current parameters, and the new width takes effect
        // only once setAttributes passes them back.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
        Button dialogOk = (Button) findViewById(R.id.btn_ok);
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LauncherErrorDialog.this.dismiss();
            }
        });
    }
}
