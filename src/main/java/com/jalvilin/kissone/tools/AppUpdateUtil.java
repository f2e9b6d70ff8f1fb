package com.jalvilin.kissone.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to the app's page in the Tencent app store (Yingyongbao) to update. The store
 * is an outside app; when it is missing, any store that handles market:// links is used.
 */
public class AppUpdateUtil {
    private static final String TENCENT_STORE_PACKAGE = "com.tencent.android.qqdownloader";

    private final Activity activity;

    public AppUpdateUtil(Activity activity) {
        this.activity = activity;
    }

    public void tencentUpdateCheck() {
        openStore(activity);
    }

    public static void gotoTencentUpdateCheck() {
        openStore(ContextVal.getContext());
    }

    private static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setPackage(TENCENT_STORE_PACKAGE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
