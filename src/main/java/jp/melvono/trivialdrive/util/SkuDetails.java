/*
 * Reads a product's JSON details with optional reads, so missing fields become empty strings;
 * productId is the sku Inventory keys details by, and text that isn't a JSON object throws
 * JSONException.
 */
package jp.melvono.trivialdrive.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them.
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mPrice;
    String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
}
