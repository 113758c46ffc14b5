/*
 * Checks a runtime permission, returning true only when it is granted. Otherwise it asks for the
 * permission and returns false. The user's answer arrives later in the Activity's
 * permission-result callback, so callers must check again.
 */
package com.camera.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionTools {
    public static boolean checkPermission(Context context, String permission) {
        int checkSelfPermission = checkSelfPermission(context, permission);
        LogUtils.i("checkSelPermission result : " + checkSelfPermission);
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission) {
            return true;
        } else {
            getCameraPermission(context,permission);
        }
        return false;
    }

    /**
     * Only an Activity can show the request, so other contexts get no request; the result callback
     * receives request code 1.
     */
    private static void getCameraPermission(Context context,String permission) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]
                            {permission},
                    1);
        }
    }

    private static int checkSelfPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission);
    }
}
