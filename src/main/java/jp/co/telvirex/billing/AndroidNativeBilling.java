/*
 * Runs one purchase as a transparent activity that receives a product id and an extra string in
 * its intent. onCreate reads both extras and calls itemPurchase, which asks the shared IabHelper
 * held by AndroidNativeBillingUtil to launch the purchase flow. Its listener serializes the
 * outcome to JSON and sends it to Unity under onItemPurchaseResult. onActivityResult hands the
 * returned result to that helper and then finishes the activity, so the helper must already have
 * been created by AndroidNativeBillingUtil.init before a purchase is started.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.melvono.trivialdrive.util.IabHelper;
import jp.melvono.trivialdrive.util.IabResult;
import jp.melvono.trivialdrive.util.Purchase;

/**
 * アイテム購入用アクティビティ
 */
public class AndroidNativeBilling extends Activity {
    private static final String TAG = "AndroidNativeBilling";
    private static final String ITEM_PURCHASE_UNITY_METHOD = "onItemPurchaseResult";

    /**
     * Static and reset to an empty string at the start of each purchase, so the null-helper and
     * exception paths report an empty string, while the listener replaces it with serialized JSON.
     */
    private static String resultJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "### AndroidNativeBilling onCreate");

        Window myWindow = getWindow();
        // A dim amount of zero together with the transparent background below leaves this activity
        // invisible, so the caller's screen stays visible while the purchase UI runs.
        myWindow.setDimAmount(0f);
        myWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        myWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // These extras keys are the same constants that AndroidNativeBillingUtil.itemPurchase uses
        // when it builds the intent.
        String serviceId = getIntent().getStringExtra(AndroidNativeBillingUtil.SERVICEID);
        String uniqueChara = getIntent().getStringExtra(AndroidNativeBillingUtil.UNIQUECHARA);
        Log.d(TAG, "### AndroidNativeBilling onCreate serviceId: " + serviceId + ", uniqueChara: " + uniqueChara);
        itemPurchase(serviceId, uniqueChara);
    }

    // アイテム購入
    private void itemPurchase(String serviceId, String uniqueChara) {
        // メンバ変数のJSON文字列を初期化しておく
        resultJson = "";

        // IabHelperがnullの場合
        if (AndroidNativeBillingUtil.iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            // Unity still gets a callback on the missing-helper path, with an empty string as the
            // payload.
            AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
            return;
        }

        // 購入処理完了時のイベントリスナ
        IabHelper.OnIabPurchaseFinishedListener myPurchaseListener
                = new IabHelper.OnIabPurchaseFinishedListener() {
            // 購入処理完了時
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                //result, purchase をJSON化
                resultJson = AndroidNativeBillingUtil.JsonSerialize(result, null, purchase);

                // All three branches send the same JSON to Unity and differ only in logging, so
                // the receiver must read a cancel or failure from the result field of the payload.
                if (IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
                    Log.d(TAG, "Purchase canceled");
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                } else if (result.isFailure()) {
                    Log.d(TAG, "Item purchase failure");
                    Log.d(TAG, result.getMessage());
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                } else {
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                }
            }
        };

        // アイテム購入画面に遷移する
        try {
            // 10001 is the request code handed to the helper along with this activity, and the
            // uniqueChara string is passed as the last argument.
            AndroidNativeBillingUtil.iabHelper.launchPurchaseFlow(this, serviceId, 10001, myPurchaseListener, uniqueChara);
        } catch (NullPointerException e) {
            // IabHelper内のOnIabPurchaseFinishedListener（内部)で出力されたNullPointerExceptionのキャッチ
            Log.d(TAG, "error occurred in IabHelper");
            // At this point resultJson is still the empty string set on entry unless the listener
            // already ran before the exception.
            AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
        }
    }

    // 結果受け取り
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "###onActivityResult Start");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "###onActivityResult requestCode = " + String.valueOf(requestCode) + ", resultCode = " + String.valueOf(resultCode));
        if (data == null) Log.d(TAG, "###onActivityResult Intent data = null");

        //ハンドリングテスト
        if (AndroidNativeBillingUtil.iabHelper == null) {
            Log.d(TAG, "###onActivityResult iabHelper == null");
            // Without a helper there is nothing to forward the result to, so the activity only
            // closes.
            AndroidNativeBilling.this.finish();
            return;
        }
        // handleActivityResult reports whether the helper claimed this result, and the activity
        // finishes below in either case.
        if (!AndroidNativeBillingUtil.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult");
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        Log.d(TAG, "###onActivityResult End");
        AndroidNativeBilling.this.finish();
    }
}
