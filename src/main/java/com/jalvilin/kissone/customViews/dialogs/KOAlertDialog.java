/*
 * A thin subclass of the platform AlertDialog builder that adds nothing beyond its two
 * constructors.
 */
package com.jalvilin.kissone.customViews.dialogs;

import android.content.Context;

public class KOAlertDialog extends android.app.AlertDialog.Builder {

    public KOAlertDialog(Context context) {
        super(context);
    }

    public KOAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

}
