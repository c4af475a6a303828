/*
 * Tells a fresh install from an updated one by comparing the package's first-install and
 * last-update timestamps, and on the first launch where the marker key is still empty it removes
 * the stored "hash" preference and then sets the marker. It reads the package info through the app
 * context but takes the package name from the passed context.
 */
package nl.brabetor.app.service.update;

import android.content.Context;
import android.content.pm.PackageManager;

import nl.brabetor.app.application.App;
import nl.brabetor.app.helper.SharedPreferencesHelper;

public class UpdateAppManager {

    public static boolean isFirstInstall(Context context) {
        try {
            // Equal timestamps mean no update has happened since install.
            return App.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
                    == App.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the app is treated as a first install.
            return true;
        }
    }

    public static boolean isInstallFromUpdate(Context context) {
        try {
            return App.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
                    != App.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the app is treated as not updated.
            return false;
        }
    }

    public static void prepareForUpdate(Context context) {
        // Setting the marker right after removing "hash" makes the removal happen only once per
        // install, so the next translation request goes out without the old hash.
        if (SharedPreferencesHelper.getString(context, "NotFirstLunchAfterUpdateTo_1.3.3").isEmpty()) {
            SharedPreferencesHelper.removeData(context, "hash");
            SharedPreferencesHelper.putString(context, "NotFirstLunchAfterUpdateTo_1.3.3", String.valueOf(true));
        }
    }
}
