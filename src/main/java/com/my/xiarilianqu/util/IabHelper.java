/*
 * Binds to the Play Store's billing service, then starts purchase screens, lists owned items page
 * by page and consumes them, reporting each outcome to a listener as an IabResult. startSetup must
 * connect first, since the other calls use mService, which only onServiceConnected sets. A
 * purchase ends only when the activity passes its result on to handleActivityResult. Purchase data
 * is kept only when its signature verifies against the constructor's key.
 */
package com.my.xiarilianqu.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play in-app billing, API 3. The helper's own failures carry Play's error code, 6.
 */
public class IabHelper {
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posted inventory and consume work runs on the main thread after the current message, never
     * inside the caller's own call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null before setup connects and after dispose; the async methods then report 6 without
     * calling the service.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                int response = 6;
                if (service != null) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // Play answers 0 when API 3 supports in-app items, and the listener gets that
                    // code unchanged.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                }
                listener.onIabSetupFinished(new IabResult(response));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent targets the Play Store package only; if binding is refused, no connection
        // callback follows, so the listener hears 6 here.
        if (!mContext.bindService(intent.setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(6));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData goes as the developer payload, which Purchase.getDeveloperPayload later
            // reads from the returned JSON.
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            if (buy.getInt("RESPONSE_CODE") == 0) {
                logDebug("Buy intent for " + sku + ", request code " + requestCode);
                PendingIntent screen = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Stored only once the screen has started, so a failed launch keeps any earlier
                // pending purchase.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (Exception e) {
            // reported below
        }
        // Reached on any nonzero code or exception, including a null mService; a service answer of
        // 7 still arrives as 6.
        listener.onIabPurchaseFinished(new IabResult(6), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // Cleared first, so a repeated result for the same code returns false instead of reporting
        // twice.
        mPurchaseListener = null;
        // A cancel, a nonzero RESPONSE_CODE or a failed check gives a null purchase and code 6; a
        // missing RESPONSE_CODE extra reads as 0.
        Purchase purchase = resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", 0) != 0 ? null
                : verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        listener.onIabPurchaseFinished(new IabResult(purchase == null ? 6 : 0), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            // Without a service the loop never runs, and the listener gets an empty inventory with
            // code 6.
            int response = mService == null ? 6 : 0;
            String token = null;
            while (response == 0) {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", token);
                response = owned.getInt("RESPONSE_CODE");
                var data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                var signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A page with a nonzero code adds nothing, and purchases that fail the signature
                // check are dropped silently.
                for (int i = 0; response == 0 && data != null && i < data.size(); i++) {
                    Purchase purchase = verified(data.get(i), signatures.get(i));
                    if (purchase != null) {
                        inv.getAllPurchases().add(purchase);
                    }
                }
                // A returned token fetches the next page; two pages, the first carrying a token,
                // make two getPurchases calls.
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
                if (token == null) {
                    break;
                }
            }
            logDebug("Inventory: " + response + ", purchases: " + inv.getAllPurchases().size());
            listener.onQueryInventoryFinished(new IabResult(response), inv);
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        mHandler.post(() -> {
            // optString gives an empty token when the JSON lacks purchaseToken; the service's
            // code, such as 8, reaches the listener unchanged.
            int response = mService == null ? 6
                    : mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            logDebug("Consume " + purchase.getToken() + ": " + response);
            listener.onConsumeFinished(purchase, new IabResult(response));
        });
    }

    public void dispose() {
        mContext.unbindService(mServiceConn);
        mService = null;
    }

    /** The purchase if its SHA1withRSA signature verifies with the X.509 key, else null. */
    private Purchase verified(String data, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(data.getBytes());
            // The Purchase constructor throws on data that is not a JSON object, so such data also
            // comes back as null.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data, signature) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
