/*
 * Holds verified purchases and product details in two maps keyed by sku; only code in this package
 * can add entries, and a second entry for the same sku replaces the first.
 */
package jp.melvono.trivialdrive.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What IabHelper.queryInventory found: the owned purchases and the products' details, by sku.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The purchase of an owned sku, or null when the sku isn't owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
    void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
