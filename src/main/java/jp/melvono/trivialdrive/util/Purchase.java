/*
 * Parses one purchase's JSON with optional reads, so absent fields become empty strings or zero
 * instead of errors, while text that isn't a JSON object throws JSONException. The raw JSON and
 * signature are kept unchanged beside the parsed fields.
 */
package jp.melvono.trivialdrive.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, made from the purchase data that the billing service returns and its
 * signature, both kept as given.
 */
public class Purchase {
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // productId becomes the sku that Inventory keys purchases by and that consumeAsync names
        // in its message.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is what IabHelper.consumeAsync sends to the service; a missing field leaves it
        // empty.
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}
