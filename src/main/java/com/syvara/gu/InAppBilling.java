/*
 * Connects an Android activity to the Play Store in-app billing service and relays product and
 * purchase data to native code. The constructor binds the service. Once it connects, getProducts
 * runs on a new thread, looks up prices for the SKUs in the shared productSKUs list, and passes
 * each product and then each owned purchase to native callbacks. The static sPurchase and sConsume
 * forward to the most recently constructed instance, so one must exist first. Failures are shown
 * through showErrorAlert, which also reports the five binding counters.
 */
package com.syvara.gu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class InAppBilling {
    /**
     * Set by every constructor call; the static entry points use it without a null check.
     */
    private static InAppBilling instance = null;

    Activity activity;

    /**
     * Static, so the list outlives any one instance. It must be filled before the service connects
     * for getProducts to query those SKUs.
     */
    public static ArrayList<String> productSKUs = null;

    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    
    /**
     * Builds a string of the given length from a 36-character alphabet, using a fresh Random each
     * call. A length of 20 gives 20 characters; zero or a negative length gives an empty string.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    ServiceConnection mServiceConn;
    public void bindServiceConnection()
    {
        // onServiceDisconnected clears mService, so a later purchase call sees null and starts a
        // new bind.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                ++bindResDbg1;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService != null) {
                    ++bindResDbg2;
                    // The product and purchase queries are remote calls, so they run on their own
                    // thread rather than in the connection callback.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getProducts();
                        }
                    });
                    t.start();
                } else ++bindResDbg3;
            }
        };
        
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindResDbg4 counts bind requests that were accepted and bindResDbg5 those that were
        // refused. A refused bind leaves mService null.
        if (activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) ++bindResDbg4; else ++bindResDbg5;
    }
    
    IInAppBillingService mService;
    public InAppBilling(Activity activityIn) {
        instance = this;
        activity = activityIn;
        if (productSKUs == null) productSKUs = new ArrayList<String>();
        bindServiceConnection();
    }

    static int sPurchase(String sku, String dpl)
    {
        return instance.purchase(sku, dpl);
    }

    static int sConsume(String purchaseToken)
    {
        return instance.consumePurchase(purchaseToken);
    }

    /**
     * Binding outcome counters: 1 counts disconnects, 2 non-null connections, 3 null binders, and
     * 4 and 5 bindService returning true or false.
     */
    static int bindResDbg1 = 0;
    static int bindResDbg2 = 0;
    static int bindResDbg3 = 0;
    static int bindResDbg4 = 0;
    static int bindResDbg5 = 0;

    public int consumePurchase(String token)
    {
        // 9999 is returned whenever the call throws, including when mService is still null.
        int res = 9999;
        try
        {
            res = mService.consumePurchase(3, activity.getPackageName(), token);
        }
        catch(Exception e)
        {
            Log.d("inappbill", "exception in consumePurchase " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return res;
    }

    public void getProducts()
    {
        // Copies the shared list so the Bundle holds its own snapshot of the SKUs.
        ArrayList<String> skuList = new ArrayList<String> (productSKUs);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try
        {
            Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Prices are forwarded only on a zero response code; the owned-purchase query below
            // runs either way.
            if(response == 0)
            {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                Log.d("inappbill", "skucnt:" + Integer.toString(responseList.size()));

                for (String thisResponse : responseList)
                {
                    JSONObject json = new JSONObject(thisResponse);
                    receivedIAPData(json.getString("productId"), json.getString("price"));
                }
            }

            String continuationToken = null;

            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(),
                    "inapp", continuationToken);
            response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are read by the same index, so each purchase data string is
                // passed with its matching signature.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature    = signatureList.get(i);
                    String sku          = ownedSkus.get(i);
                    piap(purchaseData, signature);
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Implemented in native code and called once for each returned product with its id and price
     * string.
     */
    public static native int receivedIAPData(String prodname, String price);

    public native static void piap(String pd, String sig);

    public void showErrorAlert(final String msg)
    {
        // Dialogs must be built on the UI thread, and this method can be called from the worker
        // thread started on connect.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity).setTitle("Error")
                        .setMessage(msg).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert);
                adb.show();
            }
        });
        // report the error together with the service binding counters
        try {
            // For example, one accepted bind followed by one successful connection gives
            // "0-1-0-1-0".
            String resString = Integer.toString(bindResDbg1) + "-"
                    + Integer.toString(bindResDbg2) + "-"
                    + Integer.toString(bindResDbg3) + "-"
                    + Integer.toString(bindResDbg4) + "-"
                    + Integer.toString(bindResDbg5);
            // The message is URL-encoded; a null message is sent as the literal text null.
            if (msg != null) {
                String reportMsg = URLEncoder.encode(msg, "UTF-8");
                Network.startDownload("http://reports.example/ge?ak=" + AppInfo.AppName + "&s=" + reportMsg + "&s2=" + resString, -1);
            } else Network.startDownload("http://reports.example/ge?ak=" + AppInfo.AppName + "&s=null&s2=" + resString, -1);
        } catch(Exception e)
        {
        }

    }

    public int purchase(String skuId, String developerPayload)
    {
        Log.d("iab", "purchase: " + skuId);

        int res = -1;
        try {
            String packageName = activity.getPackageName();

            // Without a connection, a new bind is started so a later attempt can succeed, and this
            // attempt returns -1.
            if (mService == null) {
                bindServiceConnection();

                showErrorAlert("Could not connect to Play Store. Try again later, or if you think this is a problem with the app let the developer know.");
                return -1;
            }

            // Only an empty payload is replaced, by 20 random characters; a null payload is passed
            // on unchanged.
            if ("".equals(developerPayload)) developerPayload = getRandomString(20);

            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName,
                    skuId, "inapp", developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0)
            {
                showErrorAlert("Play Store replied with error code " + Integer.toString(response));
                return -1;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(
                    "BUY_INTENT");
            // The outcome arrives in the activity's onActivityResult with request code 1001. A
            // result of 0 here means only that the purchase flow was launched, not that it
            // finished.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
            res = 0;
        } catch(RemoteException e)
        {
            showErrorAlert(e.getLocalizedMessage());
        } catch (IntentSender.SendIntentException e) {
            showErrorAlert(e.getLocalizedMessage());
        }
        return res;
    }


    public void close()
    {
        // Skipped while mService is null, which includes after a disconnect has cleared it.
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
    }
}
