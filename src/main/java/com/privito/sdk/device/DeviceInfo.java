/*
 * Gathers device and environment facts through static helpers that each take a Context and query a
 * system service, settings or resources: connection type, orientation, carrier codes, last known
 * location, screen size, locale, app version and the WebView user agent. Helpers that need a
 * permission check it first through hasPermission and return UNKNOWN or null when it is not
 * granted. The user agent is the only shared state: fetchUserAgent stores it in a static field
 * written on the main thread and read by the calling thread.
 */
package com.privito.sdk.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.VisitorLocation;
import com.privito.sdk.network.MccMnc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceInfo {
    /**
     * Starts empty and is overwritten by each successful fetch; a timed-out or failed fetch
     * returns whatever value is already here.
     */
    private static String userAgent = "";

    public enum ConnectionType {
        WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, UNKNOWN
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT, UNKNOWN
    }

    private DeviceInfo() {
    }

    private static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission counts the permission as granted if either an IPC caller or
        // this app itself holds it.
        int res = context.checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * @return - get WebView - userAgents for caching it and it use in request
     */
    static String fetchUserAgent(final Context context) {
        // The latch lets the calling thread block until the main-thread task has run, whether that
        // task succeeded or threw.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        // The WebView is created on the main thread, so its construction is posted to the main
        // looper instead of running on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    userAgent = new WebView(context).getSettings().getUserAgentString();
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                } finally {
                    // Counted down in finally so a WebView failure releases the waiting caller at
                    // once instead of holding it for the full timeout.
                    countDownLatch.countDown();
                }
            }
        });
        try {
            // Waits at most 3 seconds and ignores the await result, so on timeout the current
            // field value is returned and the posted task may still store a user agent afterwards.
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.error(e.getMessage(), e);
        }
        return userAgent;
    }

    public static ConnectionType getConnectionType(Context context) {
        if (!hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            return ConnectionType.UNKNOWN;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, as in airplane mode, the result is UNKNOWN.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return ConnectionType.UNKNOWN;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile data is refined by radio technology into 2G, 3G or 4G.
            return getMobileNetworkType(context);
        } else {
            return ConnectionType.UNKNOWN;
        }
    }

    private static ConnectionType getMobileNetworkType(Context context) {
        TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // LTE maps to 4G; GPRS, EDGE, CDMA, 1xRTT and eHRPD map to 2G; the EVDO revisions, HSPA
        // variants and UMTS map to 3G; iDEN, the unknown code and any code not listed fall to
        // UNKNOWN.
        switch (teleMgr.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return ConnectionType.UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return ConnectionType.MOBILE_3G;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    public static Orientation getOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Any value other than landscape or portrait, including undefined, returns UNKNOWN.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Orientation.PORTRAIT;
        }
        return Orientation.UNKNOWN;
    }

    public static MccMnc getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator returns the MCC followed by the MNC as digits, so "310260" splits
        // into "310" and "260". An empty string, as when no operator is registered, returns null.
        String networkOperator = telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator)) {
            return null;
        }
        try {
            return new MccMnc(networkOperator.substring(0, 3), networkOperator.substring(3));
        } catch (IllegalArgumentException e) {
            Logger.error("In carrier field got wrong params", e);
        }
        return null;
    }

    public static VisitorLocation getVisitorLocation(Context context) {
        // Always returns an object; when no location is available its coordinates keep their
        // initial values.
        VisitorLocation visitorDetectedLocation = new VisitorLocation();
        Location visitorlocation = getLastKnownLocation(context);
        if (visitorlocation != null) {
            visitorDetectedLocation.latitude = visitorlocation.getLatitude();
            visitorDetectedLocation.longitude = visitorlocation.getLongitude();
        }
        return visitorDetectedLocation;
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        // Either permission is enough to go on; with neither, no location service is queried.
        boolean isAccessFineLocation = hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isAccessCoarseLocation = hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!isAccessFineLocation && !isAccessCoarseLocation) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // GPS is preferred and needs the fine permission; the network provider is tried only
            // when GPS was not used and the coarse permission is held. Either branch can still
            // return null if the provider has no cached fix.
            if (isAccessFineLocation && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (isAccessCoarseLocation && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return null;
    }

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // API 17 and above report the full physical size including system bars; API 13 to 16
        // report the size available to apps, which leaves out decorations; older releases use the
        // deprecated width and height getters.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getRealDisplaySize(display)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                ? getDisplaySizeApi13(display)
                : getDisplaySizeLegacy(display);
    }

    @SuppressWarnings("deprecation")
    private static Point getDisplaySizeLegacy(Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySizeApi13(Display display) {
        Point size;
        size = new Point();
        display.getSize(size);
        return size;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getRealDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    static DeviceLocale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // A missing configuration or locale yields a DeviceLocale with both fields null; codes
        // that are not exactly two letters are also turned into null by DeviceLocale.
        if (configuration != null && configuration.locale != null) {
            return new DeviceLocale(configuration.locale.getCountry(), configuration.locale.getLanguage());
        }
        return new DeviceLocale(null, null);
    }


    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        try {
            // Flags of 0 request only basic package info; versionName can still be null when the
            // manifest sets none.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                return pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }
}
