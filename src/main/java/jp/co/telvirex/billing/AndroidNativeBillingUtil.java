/*
 * Bridges Unity to in-app billing through one static IabHelper and reports outcomes to Unity with
 * UnitySendMessage on the game object named at init, except getItemInformation, which returns its
 * JSON directly. passUnityActivity must run first, because init builds the helper on
 * currentActivity and itemPurchase starts AndroidNativeBilling from it. init must then succeed
 * before the query, purchase and consume calls can do more than report an empty string. Sku lists
 * arrive as JSON string arrays, and results leave as JSON built by JsonSerialize from whichever of
 * result, inventory and purchase are non-null, using a static resultJson that each method resets
 * on entry.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.melvono.trivialdrive.util.IabException;
import jp.melvono.trivialdrive.util.IabHelper;
import jp.melvono.trivialdrive.util.IabResult;
import jp.melvono.trivialdrive.util.Inventory;
import jp.melvono.trivialdrive.util.Purchase;

/**
 * Android Native アイテム購入クラス
 */
public class AndroidNativeBillingUtil {
    private static final String CONSUME_ASYNC_UNITY_METHOD = "onConsumeAsyncResult";
    private static final String GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD = "onGetItemInformationAsyncResult";
    private static final String INIT_UNITY_METHOD = "onInitResult";
    public static final String TAG = "AndroidNativeBilling";

    public final static String SERVICEID = "serviceId";
    public final static String UNIQUECHARA = "uniqueChara";

    /**
     * Static, so the billing activity and the listeners reach the same Unity activity and helper
     * without holding a reference to an instance of this class.
     */
    public static Activity currentActivity;
    public static boolean mIsDebug;
    private static String resultJson;
    private static String gameObjectName;
    /**
     * Per instance, unlike the other state; getInventory fills it, and consumeAsync reads it right
     * after that call.
     */
    private Inventory mInventory;

    /**
     * Created by init, checked for null at the start of each entry point, and read directly by
     * AndroidNativeBilling.
     */
    public static IabHelper iabHelper;

    /**
     * デバッグモードの設定
     *
     * @param isDebug デバッグモード
     */
    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    /**
     * Unity内Activityの引き渡し
     *
     * @param activity Unity内Activity
     */
    public void passUnityActivity(Activity activity) {
        Log.e(TAG, "passUnityActivity");
        // Must be set before init and itemPurchase, which use it as the helper's context and as
        // the activity that launches the purchase screen.
        currentActivity = activity;
        Log.e(TAG, "passUnityActivity actvity: " + currentActivity.getLocalClassName());
    }

    /**
     * 初期化
     *
     * @param base64PublicKey unity側から与えられたbase64PublicKey
     */
    public void init(String base64PublicKey, String gameObject) {
        resultJson = "";
        // Stored before the early return, so later callbacks target this object even when the
        // helper already exists.
        gameObjectName = gameObject;

        // A repeated init keeps the existing helper and reports "" rather than a serialized
        // result. It still replaces gameObjectName.
        if (iabHelper != null) {
            Log.d(TAG, "IabHelper is existed");
            call(INIT_UNITY_METHOD, resultJson);
            return;
        }
        // Setup is asynchronous, so Unity receives onInitResult only when the listener below
        // fires.
        iabHelper = new IabHelper(currentActivity, base64PublicKey);
        iabHelper.enableDebugLogging(mIsDebug);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // セットアップ完了時
            public void onIabSetupFinished(IabResult result) {
                //result をJSON化
                resultJson = JsonSerialize(result, null, null);

                // The missing-helper, failure and success branches all send the same JSON; only
                // the log line differs.
                if (iabHelper == null) {
                    Log.d(TAG, "IabHelper is null");
                    call(INIT_UNITY_METHOD, resultJson);
                    return;
                }
                if (!result.isSuccess()) {
                    Log.d(TAG, "Setup failure");
                    call(INIT_UNITY_METHOD, resultJson);
                    return;
                }
                Log.d(TAG, "Setup success");
                call(INIT_UNITY_METHOD, resultJson);
            }
        });
    }

    /**
     * 購入済みアイテムの情報取得
     *
     * @param itemIds 購入済みアイテムのsku
     */
    public String getItemInformation(String itemIds) {
        resultJson = "";
        // Parses a JSON string array such as ["a","b"] into a two-element sku list.
        ArrayList myItemList = JsonDeserialize(itemIds);
        // This variant returns its result to the caller instead of calling Unity, so an empty
        // string here means there is no helper.
        if (iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            return resultJson;
        }
        try {
            // 同期で購入済み商品一覧を取得する
            Inventory inventory = iabHelper.queryInventory(true, myItemList);
            //inventory をJSON化
            resultJson = JsonSerialize(null, inventory, null);
            //コンソール出力
            for (int i = 0; myItemList.size() > i; i++) {
                // For each requested sku that has a purchase in the inventory, logs its order id;
                // skus without a purchase are skipped.
                Purchase itemPurchase = inventory.getPurchase((String) myItemList.get(i));
                if (itemPurchase != null) {
                    Log.d(TAG, itemPurchase.getOrderId() + ":Products Purchased");
                }
            }
            Log.d(TAG, "Purchased items confirmation success");
            return resultJson;
        } catch (IabException e) {
            // resultJson is only filled after the query succeeds, so a failed query returns the
            // empty string set on entry.
            Log.d(TAG, "Purchased items confirmation failure");
            return resultJson;
        } catch (NullPointerException e) {
            // IabHelper内のqueryInventoryAsync（内部)で出力されたNullPointerExceptionのキャッチ
            Log.d(TAG, "error occurred in IabHelper");
            return resultJson;
        }
    }

    /**
     * アイテム購入
     *
     * @param itemId アイテムのsku
     */
    public void itemPurchase(String itemId, String uniqueChara) {
        // Only builds and sends the intent; the purchase result reaches Unity later from
        // AndroidNativeBilling under onItemPurchaseResult.
        Intent myIntent = new Intent(currentActivity, AndroidNativeBilling.class);
        myIntent.putExtra(AndroidNativeBillingUtil.SERVICEID, itemId);
        myIntent.putExtra(AndroidNativeBillingUtil.UNIQUECHARA, uniqueChara);
        currentActivity.startActivity(myIntent);
    }

    /**
     * 購入済みアイテムの情報取得
     *
     * @param itemIds 購入済みアイテムのsku
     */
    public void getItemInformationAsync(String itemIds) {
        resultJson = "";
        final ArrayList myItemList = JsonDeserialize(itemIds);
        if (iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
            return;
        }
        IabHelper.QueryInventoryFinishedListener getInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                //result, inventory をJSON化
                resultJson = JsonSerialize(result, inventory, null);

                if (iabHelper == null) {
                    Log.d(TAG, "IabHelper is null");
                    call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }
                if (result.isFailure()) {
                    Log.d(TAG, "Purchased items of acquisition failure");
                    call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }
                Log.d(TAG, "success of queryInventory");
                call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
            }
        };
        // 非同期で購入済み商品一覧を取得する
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The query starts on the UI thread, and myItemList and the listener are final so
                // the Runnable can capture them.
                iabHelper.queryInventoryAsync(true, myItemList, getInventoryListener);
            }
        });
    }

    /**
     * アイテムを消費
     *
     * @param sku 購入した商品のsku
     */
    public void consumeAsync(String sku) {
        resultJson = "";
        // A one-element list, so the blocking query below covers only this sku.
        final List skuList = Collections.singletonList(sku);
        if (iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            return;
        }
        // getInventory runs a blocking query and stores the inventory in mInventory, which the
        // next step reads; if the query fails, Unity gets an empty string.
        if (!getInventory(skuList)) {
            Log.d(TAG, "Not Inventory");
            call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            return;
        }
        final Purchase purchase = mInventory.getPurchase(sku);
        // No purchase means there is nothing to consume, so the JSON holds only the inventory, for
        // example {"inventory":{...}}.
        if (purchase == null) {
            resultJson = JsonSerialize(null, mInventory, purchase);
            Log.d(TAG, "item is already in use");
            call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            return;
        }
        IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            // The purchase parameter shadows the captured one, and the parameter is the one that
            // gets serialized.
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                //result、purchase をJSON化
                resultJson = JsonSerialize(result, null, purchase);
                //購入商品の消費成否
                if (iabHelper == null) {
                    Log.d(TAG, "IabHelper is null");
                    call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }
                if (result.isFailure()) {
                    Log.d(TAG, "consume failure");
                    call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }
                Log.d(TAG, "consume success");
                call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            }
        };
        // 購入した商品を消費する（遷移しない）
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }
        });
    }

    /**
     * Returns false only on IabException; any other exception from the query propagates to the
     * caller of consumeAsync.
     */
    private Boolean getInventory(List<String> skuList) {
        try {
            // 同期で購入済み商品一覧を取得する
            mInventory = iabHelper.queryInventory(true, skuList);
            return true;
        } catch (IabException e) {
            return false;
        }
    }

    /**
     * Unityのメソッドを呼び出す
     *
     * @param methodName    メソッド名
     * @param resultString  JSON結果文字列
     */
    @JavascriptInterface
    public static void call(String methodName, String resultString) {
        // Every Unity callback passes through here and targets the object name stored by the most
        // recent init.
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, resultString);
    }

    /**
     * 結果のJSON化
     *
     * @param result    result値
     * @param inventory inventory値
     * @param purchase  purchase値
     * @return result,inventory,purchaseの順
     */
    public static String JsonSerialize(IabResult result, Inventory inventory, Purchase purchase) {
        // Builds one JSON object in result, inventory, purchase order: the first non-null part
        // opens the brace and each later part adds a comma. For a result plus a purchase the
        // output is {"result":...,"purchase":...}.
        StringBuilder jsonStr = new StringBuilder();

        Gson gson = new Gson();

        if (result != null) {
            jsonStr.append("{\"result\":").append(gson.toJson(result));       //resultをjson化して追記
        }

        if (inventory != null) {
            // The builder's length shows whether an earlier part was written, which decides
            // between opening the object and adding a comma.
            if (jsonStr.length() != 0) {
                jsonStr.append(",\"inventory\":");
            } else {
                jsonStr.append("{\"inventory\":");
            }
            jsonStr.append(gson.toJson(inventory));            //inventoryをjson化して追記
        }

        if (purchase != null) {
            if (jsonStr.length() != 0) {
                jsonStr.append(",\"purchase\":");
            } else {
                jsonStr.append("{\"purchase\":");
            }
            jsonStr.append(gson.toJson(purchase));             //purchaseをjson化して追記
        }

        // The closing brace is appended no matter which parts were present.
        jsonStr.append("}");

        return jsonStr.toString();
    }

    private ArrayList JsonDeserialize(String jsonStr) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<String> element type that erasure would
        // otherwise drop, so Gson produces strings.
        return gson.fromJson(jsonStr, new TypeToken<List<String>>() {
        }.getType());
    }
}
