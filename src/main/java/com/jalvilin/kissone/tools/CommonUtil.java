package com.jalvilin.kissone.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.jalvilin.kissone.managers.AppManager;

import java.util.Random;

public class CommonUtil {
    private static final Random random = new Random();

    /**
     * Opens this app's page in the system settings, where the user can grant a denied permission.
     */
    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Exits the app by finishing every activity on the stack.
     */
    public static void exitApp(Context context) {
        for (Activity activity : AppManager.getAppManager().getAllActivity()) {
            activity.finish();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Whether WeChat (com.tencent.mm) is installed.
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A random int from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
