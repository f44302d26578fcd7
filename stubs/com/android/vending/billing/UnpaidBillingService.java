/*
 * Stand-in for the Play Store's in-app billing service, a host that is not here. It answers as for
 * a user who has paid for nothing: prices come from the listing it is given, no purchase is owned,
 * its buy screen ends without a purchase, and consuming is refused.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    /** The Play Store's response codes used here. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    /** The Play Store's buy screen, which answers RESULT_USER_CANCELED here. */
    public static final String BUY_SCREEN = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> prices;

    public UnpaidBillingService(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (!prices.containsKey(sku)) continue;
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", prices.get(sku)).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
        Intent buyScreen = new Intent(BUY_SCREEN).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle reply = response(RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
