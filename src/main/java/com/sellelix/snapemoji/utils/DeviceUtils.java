/*
 * Static queries about the device, each reading a system service or the resources through the
 * Context passed in. They cover a hashed form of the Android ID, whether any network or a wifi or
 * mobile one is connected, the CPU count, screen density and size in dp, dp-to-pixel conversion,
 * and the low-memory flag. The wifi and mobile checks share isNetworkTypeConnected, which uses the
 * per-type lookup below API 21 and a scan of all networks from API 21 on. Nothing is cached, so
 * each call reflects the state at that moment.
 */
package com.sellelix.snapemoji.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Hashes the ANDROID_ID bytes with SHA-1 and writes the 20-byte digest as a base-36 number.
     * The digest is read as a signed BigInteger and abs drops the sign; leading zeros vanish, so
     * the length of the result varies. When no ID is available, a fixed string is returned instead
     * of a hash. If hashing throws, the raw ID is returned.
     */
    public static String getHashedAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "12356789";
        } else {
            try {
                byte[] bytes = androidId.getBytes();
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(bytes);
                byte[] hashBytes = digest.digest();
                BigInteger bigNumber = new BigInteger(hashBytes);
                bigNumber = bigNumber.abs();
                androidId = bigNumber.toString(36);
            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }
        return androidId;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active default network is checked here.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        isConnected = info != null && info.isConnected();

        return isConnected;
    }

    public static boolean isWifiConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns true when any network of the given ConnectivityManager type is connected.
     */
    private static boolean isNetworkTypeConnected(Context context,
                                                  int networkType) {
        boolean isConnected = false;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getAllNetworks exists only from API 21, so older releases fall back to the per-type
            // getNetworkInfo(int).
            if (Build.VERSION.SDK_INT < 21) {
                NetworkInfo info = connectivityManager
                        .getNetworkInfo(networkType);
                isConnected = info != null && info.isConnected();
            } else {
                isConnected =
                        hasConnectedNetworkOfType(connectivityManager,
                                networkType);
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and reported as connected.
            isConnected = true;
            Log.e("MyDeviceUtils", "isConnected: ", e);
        }

        return isConnected;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasConnectedNetworkOfType(
            ConnectivityManager connectivityManager, int networkType) {
        boolean hasConnectedNetworkType = false;

        Network[] networks = connectivityManager.getAllNetworks();
        // Stops at the first connected network of the requested type.
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == networkType
                    && info.isConnected()) {
                hasConnectedNetworkType = true;
                break;
            }
        }

        return hasConnectedNetworkType;
    }

    public static String getNetworkType(Context context) {
        String result = "no network";
        // Wifi is checked first, so when both wifi and mobile are connected the result is "wifi".
        if (isWifiConnected(context)) {
            result = "wifi";
        } else if (isMobileConnected(context)) {
            result = "mobile";
        }
        return result;
    }

    public static int getCpuCount() {
        // From API 17 the runtime is asked; older releases count the CPU entries in sysfs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Runtime.getRuntime().availableProcessors();
        return getCpuCountFromFiles();
    }

    private static int getCpuCountFromFiles() {
        class CpuDirFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Only entries named cpu followed by digits count, so names such as cpufreq are
                // excluded.
                return Pattern.matches("cpu[0-9]+",
                        pathname.getName());
            }
        }
        try {
            // listFiles returns null when the directory cannot be read; the resulting exception is
            // caught and one CPU is assumed.
            return new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static float getScreenDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 3dp at
        // density 1.5 is 4.5 + 0.5, which gives 5 px.
        return (int) (dp * density + 0.5f);
    }

    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns the display size in dp, not pixels: 1080x1920 px at density 3.0 gives 360x640. If
     * reading the metrics fails, (0, 0) is returned.
     */
    public static Point getScreenSize(Context context) {
        float dpWidth = 0.0f;
        float dpHeight = 0.0f;

        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            dpHeight = displayMetrics.heightPixels / density;
            dpWidth = displayMetrics.widthPixels / density;
        } catch (Exception e){
            e.printStackTrace();
        }

        return new Point((int)dpWidth, (int)dpHeight);
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // lowMemory is set when the system considers itself to be in a low-memory situation.
        return mi.lowMemory;
    }
}
