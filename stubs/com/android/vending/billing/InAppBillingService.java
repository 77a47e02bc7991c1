/*
 * Products are registered with addProduct; getBuyIntent opens PurchaseScreen, which completes the
 * purchase on the most recently constructed service, and getPurchases and consumePurchase then
 * read and drop what that completion stored.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, which these machines lack. It sells the products
 * that its caller lists with it and keeps the purchases that it has completed. It answers unpaid:
 * its purchase screen cancels unless a test has handed it a private key with acceptPayment.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The service that the purchase screen completes purchases on: the last one made. */
    private static InAppBillingService sCurrent;

    private final Context mContext;
    /** sku to its details JSON. */
    private final Map<String, String> mProducts = new LinkedHashMap<>();
    /** purchase token to {purchase data, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private PrivateKey mSigningKey;

    public InAppBillingService(Context context) {
        mContext = context;
        sCurrent = this;
    }

    public void addProduct(String sku, String title, String price, String description) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                    .put("price", price).put("description", description).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: the purchase screen then takes payment and signs the purchase with this key. */
    public void acceptPayment(PrivateKey signingKey) {
        mSigningKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp counts as supported, while Google Play also answers OK for subs.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An sku that is already owned still gets a buy intent here, where Google Play answers
        // ITEM_ALREADY_OWNED, code 7, instead.
        if (!mProducts.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(mContext, PurchaseScreen.class)
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuation token are ignored, and every owned purchase comes back at
        // once, without the INAPP_PURCHASE_ITEM_LIST that Google Play also returns.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** Completes a paid purchase: the screen's result data, or null when no payment is taken. */
    private Intent completePurchase(Intent request) throws JSONException, GeneralSecurityException {
        if (mSigningKey == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", request.getStringExtra("packageName"))
                .put("productId", request.getStringExtra("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", request.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[]{data, signature});
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** The purchase screen that the buy intent opens. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result;
            try {
                result = sCurrent.completePurchase(getIntent());
            } catch (JSONException | GeneralSecurityException e) {
                result = new Intent().putExtra("RESPONSE_CODE", RESULT_ERROR);
            }
            // Unlike Google Play, a declined payment returns no data, so no user-canceled
            // RESPONSE_CODE reaches the caller.
            setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
            finish();
        }
    }
}
