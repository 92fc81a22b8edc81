/*
 * Builds a ProgressDialog for an activity through a small fluent builder that has a default title
 * and icon. The dialog is only created, not shown. The caller shows and dismisses it.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.tortavan.yt_express.R;

public class LoadingDialog {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private Activity activity;
        private String title = "云淘闪递";
        /**
         * This defaults to false, so the dialog cannot be cancelled by the user unless
         * cancelable(true) is called.
         */
        private boolean cancelable;
        private int icon = R.drawable.push;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new dialog. An icon of 0 or less, or a null title, leaves that part of
         * the dialog unset.
         */
        public ProgressDialog build() {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            if (icon > 0) {
                progressDialog.setIcon(icon);
            }
            if (title != null) {
                progressDialog.setTitle(title);
            }
            progressDialog.setCancelable(cancelable);
            return progressDialog;
        }
    }
}
