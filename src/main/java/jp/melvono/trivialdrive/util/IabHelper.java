/*
 * Wraps the in-app billing service's remote interface for one-time in-app products. startSetup
 * binds the service and stores its interface in mService, which queryInventory, launchPurchaseFlow
 * and consumeAsync all call through, so setup must have reached onServiceConnected before any of
 * them runs. A purchase happens in two steps: launchPurchaseFlow records the request code and
 * listener, and the activity's result must then be passed to handleActivityResult, which clears
 * them and reports. Purchase data, from the inventory or from a purchase result, is kept only when
 * verifyPurchase accepts its signature. The async methods make their remote call on a new thread
 * and report through mMainHandler.
 */
package jp.melvono.trivialdrive.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for in-app products: setup,
 * inventory, purchase flow and consumption. Purchases are kept only when their signature verifies
 * against the app's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Passed as the first argument of every service call; isBillingSupported checks that the
     * service offers this version for in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Every call passes this product type, so subscriptions are never queried, bought or consumed
     * here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // The billing service's responses
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when bindService fails, so a service that can't be bound looks
     * the same to callers as the service's own "billing unavailable".
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own responses
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative, so they stay apart from the service's codes 0 to 8 that getResponseDesc names.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // Keys of the billing service's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper; the async methods post their listener calls here, so listeners run
     * on the main thread whichever thread did the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until setup has
     * connected, and every remote call goes through it.
     */
    private IInAppBillingService mService;
    /**
     * mRequestCode and mPurchaseListener describe the one pending purchase; a second
     * launchPurchaseFlow overwrites both, and handleActivityResult clears the listener once the
     * result is handled.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's public key from the store's console: base64 of an X.509 RSA key
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the binding and the package name don't depend on the
        // activity that created the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and asks it whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection callbacks come later on the main thread, so setup's result reaches the
        // listener from onServiceConnected, not from startSetup itself.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A zero response means this package can use version 3 for in-app items; any
                    // other code is passed to the listener unchanged, with the failure message.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Dropped when the service goes away; nothing here binds it again.
                mService = null;
            }
        };
        // The intent names the store's package explicitly, because newer Android versions refuse
        // to bind a service from an implicit intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // bindService returns false when nothing can be bound; no connection callback will follow
        // then, so the failure is reported at once with code 3.
        if (!mContext.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "The billing service can't be bound."));
        }
    }

    /**
     * The owned in-app purchases whose signature verifies and, when querySkuDetails is true, the
     * details of moreSkus (null for none).
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        logDebug("Querying inventory.");
        Inventory inventory = new Inventory();
        try {
            // The last argument is the continuation token; null asks for the first page, and no
            // later page is requested here.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            // A non-zero code ends the query with an IabException carrying that code, before the
            // lists are read.
            checkResponse(owned.getInt(RESPONSE_CODE), "Error querying owned items.");
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists are parallel, entry i of the signatures belonging to entry i of the
            // data. A purchase that fails verification is only logged, so the inventory simply
            // lacks that sku.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    logDebug("Purchase signature verification failed, skipped: " + data.get(i));
                }
            }
            // Details are fetched only when asked for and there are skus; null or empty moreSkus
            // leaves the details map empty.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                // Copied because Bundle.putStringArrayList takes an ArrayList, not any List.
                query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(moreSkus));
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details.getInt(RESPONSE_CODE), "Error querying sku details.");
                // Each entry is one product's JSON; a malformed entry throws JSONException, which
                // discards the whole inventory as IABHELPER_BAD_RESPONSE.
                for (String json : details.getStringArrayList(DETAILS_LIST)) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures both become IabException, so callers handle one checked
            // exception and never get a partly filled inventory.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad JSON while querying inventory.", e);
        }
        logDebug("Inventory query finished.");
        return inventory;
    }

    /** queryInventory on a worker thread; the listener is called on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // A new thread per call keeps queryInventory's blocking remote calls off the main thread.
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result on failure, when the
                // listener then gets a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Copied into final locals because the posted Runnable can capture only final or
                // effectively final variables.
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the billing service's purchase screen for sku, with extraData as the developer payload.
     * The result comes back through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching the purchase flow for " + sku + ".");
        IabResult failure;
        try {
            // extraData goes to the service as the developer payload and comes back in the
            // purchase JSON's developerPayload, which the tests use to tell purchases apart.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            // A refused buy intent, such as code 4 for an unsold sku, is reported at once and
            // leaves the pending purchase untouched.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
            // Stored before the intent is sent, because the result arrives later through the
            // activity and handleActivityResult matches it by these two fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in intent and zero flags send the pending intent exactly as the
            // service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Success returns without calling the listener; it is called later from
            // handleActivityResult.
            return;
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        // A SendIntentException can come after the listener was stored, so it is cleared to keep
        // handleActivityResult from reporting a second result for the same launch.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the purchase screen's result to the pending purchase's listener.
     *
     * @return false when requestCode isn't the pending purchase's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code or when nothing is pending, so the caller can
        // pass every activity result here and handle the rest itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener may launch another purchase without
        // its new state being wiped afterwards.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        String json = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
        // A missing intent or missing code counts as OK, so the checks below fail on the missing
        // data instead. Example: RESULT_OK with null data gives response 0, json null, and so
        // IABHELPER_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // The checks run in this order, cancellation, service code, missing data, signature; the
        // first that fails decides the result, and purchase stays null.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed.");
        } else if (json == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
        } else if (!verifyPurchase(json, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
        } else {
            try {
                // Only JSON whose signature has already verified is parsed into a Purchase.
                purchase = new Purchase(json, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        logDebug(result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes purchase by its token on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase is consumed by the token that Purchase read from its
                    // purchaseToken field.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The service's code is passed through; success and failure differ only in the
                    // code and the message's first word.
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The listener gets the same purchase object it was given, whatever the
                        // outcome.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** The response's code and name, such as "3:Billing Unavailable". */
    public static String getResponseDesc(int code) {
        String desc;
        // Codes 1 and 4 to 8 are the service's other responses, named here without constants; any
        // code not listed, such as 2, becomes "Unknown". Example: -1003 gives "-1003:Verification
        // Failed".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
            case 1: desc = "User Canceled"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
            case 4: desc = "Item Unavailable"; break;
            case 5: desc = "Developer Error"; break;
            case 6: desc = "Error"; break;
            case 7: desc = "Item Already Owned"; break;
            case 8: desc = "Item Not Owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote Exception"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad Response"; break;
            case IABHELPER_VERIFICATION_FAILED: desc = "Verification Failed"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send Intent Failed"; break;
            case IABHELPER_USER_CANCELLED: desc = "User Cancelled"; break;
            default: desc = "Unknown"; break;
        }
        return code + ":" + desc;
    }

    /**
     * Lets queryInventory leave early on any non-zero service code, with that code in the thrown
     * IabException.
     */
    private void checkResponse(int response, String message) throws IabException {
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /** Whether signature is a SHA1withRSA signature of signedData by the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is rebuilt from the stored base64 on every call; a key that can't be decoded
            // or parsed makes every purchase fail verification instead of throwing.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
            // checked as received, before any parsing.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature verification error: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
