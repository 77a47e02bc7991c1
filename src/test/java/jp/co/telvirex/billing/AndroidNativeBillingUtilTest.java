/*
 * Checks AndroidNativeBillingUtil against the InAppBillingService store through its
 * UnitySendMessage results, JSON whose fields carry the helper objects' names such as mResponse,
 * mPurchaseMap, mSkuMap and mDeveloperPayload. Each test binds a fresh store and generates a key
 * pair: the public half goes to init, and the private half is handed to store.acceptPayment before
 * a purchase is meant to succeed. The helpers init, buy and inventory wrap the asynchronous calls
 * with awaitMessage and the shared runPurchaseScreen.
 */
package jp.co.telvirex.billing;

import static example.UnityHostExample.awaitMessage;
import static example.UnityHostExample.runPurchaseScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import example.UnityHostExample;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.melvono.trivialdrive.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBillingUtilTest {
    private static final String ITEMS = "[\"gem_pack\",\"coin_pack\"]";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidNativeBillingUtil billing = new AndroidNativeBillingUtil();
    private InAppBillingService store;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // The field is static, so it is cleared before each test to keep the previous test's
        // helper from carrying over.
        AndroidNativeBillingUtil.iabHelper = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        billing.passUnityActivity(UnityPlayer.currentActivity);
        store = UnityHostExample.bindBillingService(app);
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private JSONObject init() throws Exception {
        billing.init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), UnityHostExample.GAME_OBJECT);
        // Only the "result" object of the init message is returned.
        return new JSONObject(awaitMessage("onInitResult")).getJSONObject("result");
    }

    private JSONObject buy(String sku, String uniqueChara) throws Exception {
        // The log is cleared first, so awaitMessage can't pick up an earlier onItemPurchaseResult.
        ShadowLog.clear();
        billing.itemPurchase(sku, uniqueChara);
        runPurchaseScreen();
        return new JSONObject(awaitMessage("onItemPurchaseResult"));
    }

    private JSONObject inventory() throws Exception {
        return new JSONObject(billing.getItemInformation(ITEMS)).getJSONObject("inventory");
    }

    @Test
    public void initReportsSetupSuccessOrNoService() throws Exception {
        // Code 0 means the store was bound and supports in-app billing.
        assertEquals(0, init().getInt("mResponse"));

        // Helper and log are reset and the bind action made unbindable, so bindService returns
        // false and startSetup reports code 3 without any connection.
        AndroidNativeBillingUtil.iabHelper = null;
        ShadowLog.clear();
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals(3, init().getInt("mResponse"));
    }

    @Test
    public void getItemInformationReturnsPaidPurchaseAndDetails() throws Exception {
        // Before init the test expects an empty string instead of JSON.
        assertEquals("", billing.getItemInformation(ITEMS));
        init();
        // Signing with the private half of init's key lets the purchase pass verifyPurchase, so it
        // appears among owned items with its payload.
        store.acceptPayment(keys.getPrivate());
        buy("gem_pack", "chara-1");

        JSONObject inventory = inventory();
        assertEquals("chara-1", inventory.getJSONObject("mPurchaseMap").getJSONObject("gem_pack").getString("mDeveloperPayload"));
        assertEquals("Gem pack", inventory.getJSONObject("mSkuMap").getJSONObject("gem_pack").getString("mTitle"));
        // coin_pack's details appear though it isn't owned, because the detail query covers every
        // sku in ITEMS.
        assertEquals("¥240", inventory.getJSONObject("mSkuMap").getJSONObject("coin_pack").getString("mPrice"));
    }

    @Test
    public void itemPurchaseCancelsUnpaidAndSucceedsPaid() throws Exception {
        init();
        // Without acceptPayment the purchase comes back as IABHELPER_USER_CANCELLED.
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, buy("gem_pack", "chara-1").getJSONObject("result").getInt("mResponse"));

        store.acceptPayment(keys.getPrivate());
        JSONObject paid = buy("gem_pack", "chara-2");
        assertEquals(0, paid.getJSONObject("result").getInt("mResponse"));
        assertEquals("gem_pack", paid.getJSONObject("purchase").getString("mSku"));
        assertEquals("chara-2", paid.getJSONObject("purchase").getString("mDeveloperPayload"));
    }

    @Test
    public void itemPurchaseFailsForAnotherKeyUnsoldSkuOrMissingData() throws Exception {
        init();
        // Signed with a key other than init's, the purchase fails verifyPurchase: the result is
        // IABHELPER_VERIFICATION_FAILED, the message carries no purchase, and queryInventory drops
        // it too, leaving no owned item.
        store.acceptPayment(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        JSONObject forged = buy("gem_pack", "chara-1");
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, forged.getJSONObject("result").getInt("mResponse"));
        assertFalse(forged.has("purchase"));
        assertEquals(0, inventory().getJSONObject("mPurchaseMap").length());

        // An unsold sku is refused at getBuyIntent with 4, "Item Unavailable", before any screen
        // opens.
        assertEquals(4, buy("no_such_sku", "chara-1").getJSONObject("result").getInt("mResponse"));

        ShadowLog.clear();
        billing.itemPurchase("gem_pack", "chara-1");
        ShadowActivity billingActivity = shadowOf(Robolectric.buildActivity(AndroidNativeBilling.class,
                shadowOf(app).getNextStartedActivity()).setup().get());
        int requestCode = billingActivity.getLastIntentSenderRequest().requestCode;
        // A result under another request code is ignored by handleActivityResult, so no message is
        // sent.
        billingActivity.callOnActivityResult(requestCode + 1, Activity.RESULT_OK, null);
        assertTrue(UnityHostExample.unityMessages().isEmpty());
        // The matching code with null data counts as OK but lacks purchase data, giving
        // IABHELPER_BAD_RESPONSE.
        billingActivity.callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE,
                new JSONObject(awaitMessage("onItemPurchaseResult")).getJSONObject("result").getInt("mResponse"));
    }

    @Test
    public void getItemInformationAsyncReportsResultAndInventory() throws Exception {
        init();
        store.acceptPayment(keys.getPrivate());
        buy("coin_pack", "chara-1");
        billing.getItemInformationAsync(ITEMS);

        JSONObject json = new JSONObject(awaitMessage("onGetItemInformationAsyncResult"));
        assertEquals(0, json.getJSONObject("result").getInt("mResponse"));
        // The bought coin_pack is among the owned items the asynchronous query reports.
        assertTrue(json.getJSONObject("inventory").getJSONObject("mPurchaseMap").has("coin_pack"));
    }

    @Test
    public void consumeAsyncConsumesOwnedSkuOrReportsInventory() throws Exception {
        init();
        store.acceptPayment(keys.getPrivate());
        buy("gem_pack", "chara-1");
        billing.consumeAsync("gem_pack");
        JSONObject consumed = new JSONObject(awaitMessage("onConsumeAsyncResult"));
        assertEquals(0, consumed.getJSONObject("result").getInt("mResponse"));
        assertEquals("gem_pack", consumed.getJSONObject("purchase").getString("mSku"));
        // After consumption gem_pack is no longer among the owned items.
        assertEquals(0, inventory().getJSONObject("mPurchaseMap").length());

        ShadowLog.clear();
        // Consuming an sku no longer owned is expected to send no result, only the inventory,
        // whose details still list gem_pack.
        billing.consumeAsync("gem_pack");
        JSONObject unowned = new JSONObject(awaitMessage("onConsumeAsyncResult"));
        assertFalse(unowned.has("result"));
        assertTrue(unowned.getJSONObject("inventory").getJSONObject("mSkuMap").has("gem_pack"));
    }
}
