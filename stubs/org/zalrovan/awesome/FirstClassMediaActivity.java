// Stand-in for the ad/billing/consent SDK's base activity, which is not served anywhere; it holds
// only what CharlieActivity reads, writes or overrides, and does the engine activity's part of
// setting up Cocos2dxHelper.
package org.zalrovan.awesome;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class FirstClassMediaActivity extends Activity {
    protected String mVersionName;
    protected int mVersionCode;
    protected boolean mIsDebug;
    protected String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    public abstract void adNetworksReady();

    public abstract void onProductPurchased(String sku);

    public abstract void onRewardReceived();

    public abstract int getDefaultBannersGravity();
}
