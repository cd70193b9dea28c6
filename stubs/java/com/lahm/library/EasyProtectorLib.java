/* Stand-in for EasyProtector (com.lahm.library): root check by su binaries, emulator check by Build fields. */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Reports root if a listed folder holds su, and emulator if Build fields contain a listed marker.
 */
public class EasyProtectorLib {
    private static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

    public static boolean checkIsRoot() {
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String info = Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|"
                + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.HARDWARE;
        String lower = info.toLowerCase();
        boolean emulator = lower.contains("generic") || lower.contains("emulator") || lower.contains("sdk_gphone")
                || lower.contains("goldfish") || lower.contains("ranchu") || lower.contains("genymotion");
        if (callback != null) {
            callback.findEmulator(emulator ? info : "");
        }
        return emulator;
    }
}
