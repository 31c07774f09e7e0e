package com.soltador.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for Google Play in-app billing (see IabHelper): the store's details of one
 * SKU, from its JSON ({"productId", "price", ...}).
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mPrice = new JSONObject(jsonSkuDetails).optString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
