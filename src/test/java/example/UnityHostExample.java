/*
 * Drives AndroidNativeBillingUtil and NativeNotificationManager end to end inside Robolectric: it
 * binds the InAppBillingService store, initialises billing, tries to buy and then consume
 * gem_pack, schedules two notifications and cancels one, then prints the UnitySendMessage calls
 * and the posted notification. Its static helpers are shared by the tests, which import them. The
 * calls must keep this order, since each await step runs the main looper until the previous
 * asynchronous step has sent its message.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvirex.billing.AndroidNativeBilling;
import jp.co.telvirex.billing.AndroidNativeBillingUtil;
import telvirex.co.jp.notification.NativeNotificationManager;

/**
 * The start: does the game's part under Robolectric, as its C# scripts would in Unity (which these
 * machines lack), and prints what the game receives. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Messages are matched on this name: awaitMessage looks for the prefix "GameManager.<method>:
     * ".
     */
    public static final String GAME_OBJECT = "GameManager";
    /**
     * A JSON array of skus, given to both item-information calls.
     */
    static final String ITEMS = "[\"gem_pack\",\"coin_pack\"]";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built before UnityPlayer.currentActivity is read below.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The field is static, so it is cleared here to keep a helper from an earlier test in the
        // same process out of this run.
        AndroidNativeBillingUtil.iabHelper = null;
        // Must come before init, whose bind request is answered by the store registered here.
        bindBillingService(app);

        AndroidNativeBillingUtil billing = new AndroidNativeBillingUtil();
        billing.setDebug(true);
        billing.passUnityActivity(UnityPlayer.currentActivity);
        billing.init(newPublicKey(), GAME_OBJECT);
        // init reports asynchronously, so nothing else may be called until onInitResult has
        // arrived.
        awaitMessage("onInitResult");
        System.out.println("getItemInformation returned: " + billing.getItemInformation(ITEMS));
        // The second argument comes back as the purchase's developer payload, as the tests check.
        billing.itemPurchase("gem_pack", "chara-0001");
        // No acceptPayment was called, so, as the tests show, this purchase comes back cancelled
        // and gem_pack stays unowned.
        runPurchaseScreen();
        billing.getItemInformationAsync(ITEMS);
        awaitMessage("onGetItemInformationAsyncResult");
        // With gem_pack unowned, the tests expect this to report the inventory rather than a
        // consume result.
        billing.consumeAsync("gem_pack");
        awaitMessage("onConsumeAsyncResult");

        // Set before scheduling so both alarms are one-shot.
        NativeNotificationManager.SetRepeat(0);
        // Id 1 is due after 60000 ms and id 2 after 120000 ms, both with interval 0.
        NativeNotificationManager.SetNotification(1, 60000, 0, Color.BLUE, "Stamina", "Stamina full",
                "Your stamina is full.", "app_icon", "app_icon", "default", 1, 1, 1);
        NativeNotificationManager.SetNotification(2, 120000, 0, Color.RED, "Event", "Event starts",
                "The event starts now.", "app_icon", "app_icon", "default", 0, 0, 0);
        // Cancelling id 2 leaves only id 1's alarm for fireNextAlarm.
        NativeNotificationManager.CancelNotification(2);
        fireNextAlarm();

        for (String message : unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Notification 1: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Binds a billing service stand-in that sells two products as the billing service. */
    public static InAppBillingService bindBillingService(Context context) {
        // The store sells two products; the tests query both and buy either.
        InAppBillingService store = new InAppBillingService(context);
        store.addProduct("gem_pack", "Gem pack", "¥120", "100 gems");
        store.addProduct("coin_pack", "Coin pack", "¥240", "1000 coins");
        // Registers the store as the binder Robolectric returns from bindService, so
        // IabHelper.startSetup connects to it.
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(null, store);
        return store;
    }

    /** A game's public key, as its store console gives it: base64 of an X.509 RSA key. */
    static String newPublicKey() throws Exception {
        // NO_WRAP keeps the base64 on one line; the private half is discarded, so nothing here can
        // sign a purchase for this key.
        return Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Android's part of itemPurchase: starts the AndroidNativeBilling activity that it asked for,
     * opens the purchase screen that the billing service's buy intent names, and hands the screen's
     * result back to the activity.
     */
    public static void runPurchaseScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records started activities instead of launching them, so the intent
        // itemPurchase started is fetched and built here.
        Intent billingIntent = shadowOf(app).getNextStartedActivity();
        ShadowActivity billing = shadowOf(Robolectric.buildActivity(AndroidNativeBilling.class, billingIntent).setup().get());
        ShadowActivity.IntentSenderRequest request = billing.getLastIntentSenderRequest();
        // No intent-sender request means no purchase screen was launched, as when getBuyIntent
        // refuses an unsold sku; the result was already reported.
        if (request == null) {
            return;
        }
        // Sending it starts the purchase screen's activity, which Robolectric again only records.
        request.send();
        Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Hands the screen's result back under the request code IabHelper stored, as Android would
        // when the screen finishes.
        billing.callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until UnitySendMessage has called the game's method, for 5 seconds at most. */
    public static String awaitMessage(String method) throws InterruptedException {
        // 500 rounds of an idle main looper and a 10 ms sleep give worker threads up to about 5
        // seconds to post back. Example: for "GameManager.onInitResult: {...}" the prefix is 11 +
        // 12 + 3 = 26 characters, and the rest is returned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : unityMessages()) {
                // Every logged message is scanned each round, so an older message for the same
                // method would match; the tests clear the log before repeating a method.
                if (message.startsWith(GAME_OBJECT + "." + method + ": ")) {
                    return message.substring(GAME_OBJECT.length() + method.length() + 3);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method);
    }

    /** Each message that UnitySendMessage got, as "gameObject.method: message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages are read from Robolectric's log under UnityPlayer.TAG, so ShadowLog.clear()
        // also forgets them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Fires the alarm that is due next, as AlarmManager does, and lets the receiver run. */
    public static void fireNextAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm from the schedule, so two calls fire two
        // different alarms; its PendingIntent is sent directly, without moving the clock, and
        // idling the main looper lets the receiver run.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
