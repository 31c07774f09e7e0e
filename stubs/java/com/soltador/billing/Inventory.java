package com.soltador.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for Google Play in-app billing (see IabHelper): what one inventory query
 * found, the details of the SKUs asked for and the purchases not consumed yet.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }
}
