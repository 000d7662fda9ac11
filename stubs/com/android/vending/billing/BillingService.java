/*
 * Unlike Play's service, which puts RESPONSE_CODE in every returned bundle, these bundles omit it;
 * Bundle.getInt then gives 0.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's billing service, unpaid: nothing is owned; consuming answers 8, item not owned.
 */
public class BillingService extends IInAppBillingService.Stub {
    private final Context mContext;

    public BillingService(Context context) {
        mContext = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return new Bundle();
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}
