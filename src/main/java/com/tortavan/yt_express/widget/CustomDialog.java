/*
 * Dialog built from a layout or view that hides the soft keyboard before closing, and tolerates
 * being dismissed when it is not showing.
 */
package com.tortavan.yt_express.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int layoutRes, int style) {
        super(context, style);
        setContentView(layoutRes);
    }

    public CustomDialog(Context context, View contentView, int style) {
        super(context, style);
        setContentView(contentView);
    }

    @Override
    public void dismiss() {
        Window window = getWindow();
        if (window != null) {
            // The decor view's token closes the keyboard whichever field inside the dialog had
            // focus.
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
        // Exceptions from the platform dismiss are printed and swallowed, not thrown to the
        // caller.
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
