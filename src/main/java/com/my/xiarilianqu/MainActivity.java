/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper, and also offers clipboard
 * copy and a channel-id query that Unity calls by name. onCreate starts billing setup
 * asynchronously, and only a successful setup sets isSuccess, which gates inventory queries. Each
 * new or restored purchase is packed into JSON (payload, original JSON, signature) and sent to the
 * Unity object U3dReceiverObj. onDestroy nulls mHelper, and every listener checks that field so it
 * stops working after disposal.
 */
package com.my.xiarilianqu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.my.xiarilianqu.util.IabHelper;
import com.my.xiarilianqu.util.IabResult;
import com.my.xiarilianqu.util.Inventory;
import com.my.xiarilianqu.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity{

	/**
	 * Static, and reassigned on every Copy call.
	 */
	public static ClipboardManager clipboard = null;
	/**
	 * These key strings are what the Unity receiver reads from the purchase JSON, so both sides
	 * must use the same spelling.
	 */
	static final String KEY_GOOGLE_ORDER_ID="GooglePurchaaseOrderId";
	static final String KEY_GOOGLE_PURCHASE_DATA="GooglePurchaaseData";
	static final String KEY_GOOGLE_PURCHASE_SIGNATURE="GooglePurchaaseSignature";

	//渠道号
	static final String ChannelId = "Android_Google";

	// 支付相关
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Whether in-app billing setup finished successfully
	private boolean isSuccess = false;

	/**
	 * Holds purchases already reported to Unity and waiting to be consumed. Entries are added by
	 * the purchase listener, looked up by payload in UnitySendConsumeAsync, and removed by the
	 * consume listener.
	 */
	List<Purchase> PurchaseLst = new ArrayList<Purchase>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Create the helper, passing it our context and the public key to verify signatures with
		//base64EncodedPublicKey 公钥
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // mHelper is declared at the bottom of the class and is first assigned here.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(BuildConfig.DEBUG);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure isSuccess stays false, so QueryInventoryAsync later does nothing.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null){
                    return;
                }

                // IAB is fully set up.
                isSuccess = true;
            }
        });
		
		Log.e("facebook ", FacebookSdk.getSdkVersion());
	}
	
	//复制到剪切板
	public void Copy(String copyStr) throws Exception
    {
		//得到剪贴板管理器
		clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

		// 创建ClipData对象
		ClipData clipData = ClipData.newPlainText("data", copyStr);

		//添加ClipData对象到剪切板中
		clipboard.setPrimaryClip(clipData);
		// The toast only tells the user the copy happened; Unity gets no reply.
		Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
    }
	
	public void getChannelId(){
		// The method-name string must match the receiving method on the Unity object exactly.
		UnityPlayer.UnitySendMessage("U3dReceiverObj", "getChannleId",ChannelId);
	}
	
	public void QueryInventoryAsync() {
        // If setup is unfinished or failed, the call returns silently and Unity is never called
        // back.
        if (isSuccess){
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }


    //有购买记录、并回调到U3D
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // Every owned purchase in the inventory is treated as unconsumed: each is consumed and
            // reported in the same pass.
            List<Purchase> purchaseLst = inventory.getAllPurchases();
            System.out.println("处理未消耗的订单  ，purchaseLst = " + purchaseLst.size());

            for (Purchase p: purchaseLst){
                if(p != null){
                    // These purchases are never added to PurchaseLst, so the consume callback's
                    // remove finds nothing for them.
                    mHelper.consumeAsync(p, mConsumeFinishedListener);
                    JSONObject googlePurchase=new JSONObject();
                    try {
                        // If a put throws, the partly filled object is still sent to Unity.
                        googlePurchase.put(KEY_GOOGLE_ORDER_ID, p.getDeveloperPayload());
                        googlePurchase.put(KEY_GOOGLE_PURCHASE_DATA, p.getOriginalJson());
                        googlePurchase.put(KEY_GOOGLE_PURCHASE_SIGNATURE, p.getSignature());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage("U3dReceiverObj","ReceiveGooglePurchase",googlePurchase.toString());
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                // Unity gets the same empty failure message in three cases: the helper was
                // disposed, the result failed, or the purchase is null.
                UnityPlayer.UnitySendMessage("U3dReceiverObj","ReceivePurchaseFail","");
                return;

            }

            if (result.isFailure()){
                UnityPlayer.UnitySendMessage("U3dReceiverObj","ReceivePurchaseFail","");
                return;

            }
            else if(purchase != null){
                // The purchase stays in the list until Unity confirms its payload through
                // UnitySendConsumeAsync.
                PurchaseLst.add(purchase);
                // An empty payload leaves no order id to match later, so the purchase is consumed
                // at once. A non-empty one waits for Unity.
                if (purchase.getDeveloperPayload().isEmpty()){
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }

                JSONObject googlePurchase = new JSONObject();
                try {
                    googlePurchase.put(KEY_GOOGLE_ORDER_ID, purchase.getDeveloperPayload());
                    googlePurchase.put(KEY_GOOGLE_PURCHASE_DATA, purchase.getOriginalJson());
                    googlePurchase.put(KEY_GOOGLE_PURCHASE_SIGNATURE, purchase.getSignature());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage("U3dReceiverObj","ReceiveGooglePurchase",googlePurchase.toString());

            }else{
                UnityPlayer.UnitySendMessage("U3dReceiverObj","ReceivePurchaseFail","");
            }

        }
    };

    //消费回调
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The result is not inspected, so the purchase leaves PurchaseLst whether consumption
        // succeeded or not.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            System.out.println("订单消耗成功！！！！！！");
            if (purchase !=null)
                PurchaseLst.remove(purchase);

        }
    };

	/**
	 * The game's orderId travels as the developer payload. It later fills the order-id JSON field
	 * and is the key UnitySendConsumeAsync matches on. The outcome returns through
	 * onActivityResult under RC_REQUEST.
	 */
	public void BuyItem(String orderId, String productId) {
        mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, orderId);

    }

    public void UnitySendConsumeAsync(String developerPayload) {
        System.out.println("订单消耗开始！！！！！！"+developerPayload);
        // Only the first purchase whose payload matches is consumed. With no match, nothing
        // happens and Unity is not told.
        for (Purchase purchase : PurchaseLst) {
            if (purchase.getDeveloperPayload().equals(developerPayload) ) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                break;
            }
        }
    }
    
    @Override
    protected void onActivityResult( int request, int response, Intent data )
    {
        if( BuildConfig.DEBUG )
            android.util.Log.d("Magic", "onActivityResult("+request+","+response+","+data);

        // Pass on the activity result to the helper for handling
        if (mHelper==null)
            return;

        // handleActivityResult returns false for requests the helper did not start, and those go
        // on to the superclass.
        if (!mHelper.handleActivityResult(request, response, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(request, response, data);
        }
        else {
            if( BuildConfig.DEBUG )
                android.util.Log.d("Magic", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null)
        {
            mHelper.dispose();
        	// Nulling the field is what lets pending billing callbacks detect disposal and return
        	// early.
        	mHelper = null;
        }
    }

    // The helper object
    IabHelper mHelper;
	
}
