// Stand-in for the maker's ad, billing, consent and crash-log SDK, which is not served anywhere.
// No ad network or store is behind it: billing answers unpaid until a test's own call to
// completePurchase, and it starts no flow whose activity result it would consume.
package org.zalrovan.awesome;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

public class AwesomeSDK {
    private static final String TAG = "AwesomeSDK";
    private FirstClassMediaActivity activity;
    private String noAdsSku;
    private boolean noAdsPurchased;

    public static void CrashlyticsLog(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void init(FirstClassMediaActivity activity, String packageName, String versionName, int versionCode) {
        this.activity = activity;
        Log.i(TAG, "init " + packageName + " " + versionName + " (" + versionCode + ")");
    }

    public void initBilling(FirstClassMediaActivity activity, String licenseKey, String noAdsSku, String merchantId) {
        this.noAdsSku = noAdsSku;
        Log.i(TAG, "initBilling " + noAdsSku);
    }

    public String getMetaData(String name) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void prepareConsent(boolean force) {
        Log.i(TAG, "prepareConsent " + force);
    }

    public void setDeviceParams(boolean enabled) {
        Log.i(TAG, "setDeviceParams " + enabled);
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    /** Consumes only the result of a flow it started, and it starts none. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleActivityResult " + requestCode + " " + resultCode);
        return false;
    }

    public boolean isNoAdsVersion() {
        return noAdsPurchased;
    }

    /** Only a test's own call completes a purchase; there is no store behind this stand-in. */
    public void completePurchase(String sku) {
        noAdsPurchased |= sku.equals(noAdsSku);
        activity.onProductPurchased(sku);
    }

    public String getIapPrice() {
        return "";
    }

    public String getName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public void nativeMethod(JSONObject message) {
        Log.i(TAG, "nativeMethod " + message);
    }
}
